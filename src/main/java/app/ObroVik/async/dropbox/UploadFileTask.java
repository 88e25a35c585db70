/*
 * Runs one Dropbox upload off the main thread and reports back on the main thread. doInBackground
 * opens the first file passed, uploads it to mFolder plus "/" plus its name, and keeps any failure
 * in mException. onPostExecute, which AsyncTask runs after it, picks the callback by mException
 * rather than by the result.
 */
package app.ObroVik.async.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads a local file into the given Dropbox folder ("" is the app folder) under its own name,
 * replacing a file of that name, and hands the uploaded file's metadata, or the error, to the
 * callback on the main thread.
 */
public class UploadFileTask extends AsyncTask<File, Void, FileMetadata> {
    private final DbxClientV2 mDbxClient;
    private final String mFolder;
    private final Callback mCallback;
    /**
     * Set only in doInBackground and read only in onPostExecute, which AsyncTask always runs after
     * it.
     */
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    public UploadFileTask(DbxClientV2 dbxClient, String folder, Callback callback) {
        mDbxClient = dbxClient;
        mFolder = folder;
        mCallback = callback;
    }

    @Override
    protected FileMetadata doInBackground(File... params) {
        // Only the first file is uploaded. A call with no file throws here, before the try, and
        // reaches neither callback.
        File file = params[0];
        try (InputStream inputStream = new FileInputStream(file)) {
            // Example: folder "" and file backup.vcf give "/backup.vcf"; folder "/Backups" gives
            // "/Backups/backup.vcf".
            return mDbxClient.files().uploadBuilder(mFolder + "/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(result);
        }
    }
}
