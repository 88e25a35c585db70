/*
 * Adds nothing to BackupItem; only its type sets it apart from BackupFolder.
 */
package model;

/**
 * A FileAdapter entry that reports a click through onFileClick.
 */
public class BackupFile extends BackupItem {
    public BackupFile(String name, String date) {
        super(name, date);
    }
}
