package app.ObroVik.model;

/**
 * A backup file as listed: the name and date parts of "name_date.vcf", and its Drive file id when
 * it lies on Google Drive.
 */
public class VcfFile {
    private final String name;
    private final String date;
    private final String drivefileid;

    public VcfFile(String name, String date) {
        this(name, date, null);
    }

    public VcfFile(String name, String date, String drivefileid) {
        this.name = name;
        this.date = date;
        this.drivefileid = drivefileid;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getDrivefileid() {
        return drivefileid;
    }
}
