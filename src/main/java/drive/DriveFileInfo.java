/*
 * An immutable pair of a Drive id and a name, built by DriveClient from each file or folder it
 * lists or creates.
 */
package drive;

/**
 * A file or folder on Drive as the backup screens use it: its id and its name.
 */
public class DriveFileInfo {
    private final String id;
    private final String name;

    public DriveFileInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
