/*
 * Runs one listFolder call off the main thread. An exception is kept in a field and null is
 * returned; onPostExecute checks that field to choose between onError and onDataLoaded.
 */
package app.ObroVik.async.dropbox;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists the Dropbox folder given to execute ("" is the app folder) and hands the result, or the
 * error, to the callback on the main thread.
 */
public class DropboxListFilesTask extends AsyncTask<String, Void, ListFolderResult> {
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(@NonNull ListFolderResult result);

        void onError(Exception e);
    }

    public DropboxListFilesTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // Returns only the batch from this single call; no listFolderContinue call follows for
            // further entries.
            return mDbxClient.files().listFolder(params[0]);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            // Reached only when no exception was stored, so result here is the non-null value that
            // the callback's annotation asks for.
            mCallback.onDataLoaded(result);
        }
    }
}
