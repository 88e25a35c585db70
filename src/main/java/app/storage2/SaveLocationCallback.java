/*
 * DocumentPicker calls this after a save-location pick, with false and a null Uri on failure.
 */
package app.storage2;

import android.net.Uri;

public interface SaveLocationCallback {
    void onResult(boolean success, Uri uri);
}
