/*
 * A plain holder: name and date are fixed at construction, while the id is set later and may
 * change.
 */
package model;

/**
 * A backup as the lists show it: its name, its date text and its id on the storage that keeps it.
 * It is also the entry type of FileAdapter; BackupFile and BackupFolder are its two kinds.
 */
public class BackupItem {
    private final String name;
    private final String date;
    /**
     * Null until setId; VcfFile's three-argument constructor sets it to the Drive file id.
     */
    private String id;

    public BackupItem(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
