/*
 * Adds no state to BackupItem; the class alone tells FileAdapter which click callback applies.
 */
package model;

/**
 * A FileAdapter entry that reports a click through onDirectoryClick with its position: the kind
 * that the backup list offers download, restore and delete for.
 */
public class BackupFolder extends BackupItem {
    public BackupFolder(String name, String date) {
        super(name, date);
    }
}
