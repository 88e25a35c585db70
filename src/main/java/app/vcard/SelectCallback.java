/*
 * Receives whether a path was picked and the picked path.
 */
package app.vcard;

public interface SelectCallback {
    void onSelected(boolean result, String selectedPath);
}
