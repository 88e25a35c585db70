/*
 * doInBackground calls deleteV2 on the file's lower-case path and keeps any exception in a field.
 * onPostExecute runs on the main thread and reads that field to choose which callback to call.
 */
package app.ObroVik.async.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

/**
 * Deletes a Dropbox file and tells the callback, on the main thread, whether it was deleted or
 * what went wrong.
 */
public class DeleteFileTask extends AsyncTask<FileMetadata, Void, Boolean> {
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDeleteComplete(boolean deleted);

        void onError(Exception e);
    }

    public DeleteFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(FileMetadata... params) {
        try {
            // True when the reply carries the removed entry's metadata.
            return mDbxClient.files().deleteV2(params[0].getPathLower()).getMetadata() != null;
        } catch (Exception e) {
            mException = e;
            // The false is not reported: onPostExecute finds mException set and calls onError
            // instead of onDeleteComplete.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDeleteComplete(result);
        }
    }
}
