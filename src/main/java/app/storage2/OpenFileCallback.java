/*
 * DocumentPicker calls this after an open request, with false and a null Uri on failure.
 */
package app.storage2;

import android.net.Uri;

public interface OpenFileCallback {
    void onResult(boolean success, Uri uri);
}
