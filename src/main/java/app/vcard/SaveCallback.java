/*
 * Receives whether a save succeeded, the saved file's Uri and relative path.
 */
package app.vcard;

import android.net.Uri;

public interface SaveCallback {
    void onSaved(boolean result, Uri newUri, String relativePath);
}
