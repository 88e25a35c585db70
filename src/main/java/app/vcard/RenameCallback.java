/*
 * Receives whether a rename succeeded and the resulting file path.
 */
package app.vcard;

public interface RenameCallback {
    void onRenamed(boolean result, String newPath);
}
