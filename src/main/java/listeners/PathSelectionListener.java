/*
 * One callback that reports the file chooser's outcome: the folder path, or none.
 */
package listeners;

/**
 * Hears the folder picked in the file chooser: selected is false, with a null path, when none was.
 */
public interface PathSelectionListener {
    void onPathSelected(boolean selected, String path);
}
