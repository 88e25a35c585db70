/*
 * doInBackground streams the download straight into a file named after the Dropbox entry and
 * returns that file. On any failure it deletes the partial file and keeps the exception for
 * onPostExecute, which picks the callback on the main thread. Only the application context is
 * kept, so the task holds no activity.
 */
package app.ObroVik.async.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import app.ObroVik.utils.StorageManager;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the downloads folder under its own name and hands the local file,
 * or the error, to the callback on the main thread.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context.getApplicationContext();
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        // FileOutputStream truncates, so an existing file of the same name is overwritten.
        File file = new File(StorageManager.getDriveDownloadDirectory(mContext), metadata.getName());
        try (OutputStream outputStream = new FileOutputStream(file)) {
            mDbxClient.files().download(metadata.getPathLower()).download(outputStream);
            return file;
        } catch (Exception e) {
            // Removes whatever was partly written. The try block has already closed the stream
            // before this catch runs.
            file.delete();
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }
}
