/*
 * DocumentPicker calls this after creating a document, with false and a null Uri on failure.
 */
package app.storage2;

import android.net.Uri;

public interface CreateFileCallback {
    void onResult(boolean success, Uri uri);
}
