/*
 * Adapts BackupItem to this package's tabs: the Drive file id is kept in BackupItem's id, so
 * getDrivefileid and getId always read the same value.
 */
package app.ObroVik.model;

import model.BackupItem;

/**
 * A backup file as this version's tabs list it: the name and date parts of "name_date.vcf", and
 * its Drive file id when it lies on Google Drive.
 */
public class VcfFile extends BackupItem {

    public VcfFile(String name, String date) {
        super(name, date);
    }

    public VcfFile(String name, String date, String drivefileid) {
        super(name, date);
        setId(drivefileid);
    }

    public String getDrivefileid() {
        return getId();
    }
}
