/*
 * Reads the device contacts into vCard text lines on a background thread, mirrors progress into
 * the activity's progress bar, and writes the lines to a backup location. On Android 9 and lower
 * that is a file under the backup path; on Android 10 and above it is a document in a "Backups"
 * folder of the stored SAF tree. onPostExecute then asks the user for a second destination,
 * through a directory picker or the DocumentPicker save flow, and writes the same lines there.
 * Only after that second write does finishBackup restore the activity's controls and call the
 * callback. The fields filename, lines, uri and backupPath carry state from the background step to
 * the UI thread.
 */
package app.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import app.ObroVik.activities.BackupActivity;

import com.ObroVik.R;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import app.storage2.DocumentPicker;

import app.backup2.BackupPaths;
import app.backup2.ProgressNotifier;
import app.backup2.VcardBackup;

import androidx.documentfile.provider.DocumentFile;
import prefs.PreferenceStore;

public class BackupTask extends AsyncTask<Integer, Integer, String> {
    
    /**
     * The activity itself, used for system services, the file name, the backup path and contact
     * reading.
     */
    private final Context appContext;
    Uri uri;
    BackupActivity activity;
    int stage = 1;
    // Path of the locally written backup file
    String backupPath;
    private String filename;
    /**
     * Set by doInBackground once contacts are read and reused by onPostExecute for the second
     * copy; it stays null if reading throws.
     */
    List<String> lines;
    private WeakReference<BackupActivity> activityRef;
    
    /**
     * Optional; finishBackup skips the notification when it is null.
     */
    private BackupCallback callback;
    
    /**
     * Other methods read the strong activity field, not the weak reference.
     */
    public BackupTask(BackupActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.activity = this.activityRef.get();
        this.appContext = activity;
    }
    
    /**
     * Lets VcardBackup.readContacts report progress through a method reference; publishProgress
     * delivers each value to onProgressUpdate on the UI thread.
     */
    private void reportProgress(int progress) {
        publishProgress(progress);
    }

    @FunctionalInterface
    public interface BackupCallback {
        /**
         * backupUri is the SAF document created in doInBackground on Android 10 and above and null
         * otherwise; backupPath is the local file on Android 9 and lower and null otherwise.
         */
        void onBackupFinished(String message, Uri backupUri, String backupPath, String backupFileName);
    }
    
    /**
     * Writes backup data to a SAF-selected file (Android 10+).
     */
    private void writeBackupToUri(String result, boolean success, Uri uri){
        // Each line is written as bytes in the platform default charset. Any exception is only
        // printed, and finishBackup still runs from finally so the UI is restored either way.
        try {
            OutputStream os = activity.getContentResolver().openOutputStream(uri);
            for (String l : lines) {
                os.write(l.getBytes());
            }
            os.close();
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            finishBackup(result);
        }
    }

    /**
     * Writes backup data to a folder chosen via the legacy file picker (Android ≤9).
     */
    private void writeBackupToFolder(String filename, List lines, String result, String[] folders) {
        // An empty selection writes nothing but still finishes the backup so the controls come
        // back.
        if(folders.length > 0){
            try {
                // Only the first selected folder is used; opening the stream truncates any
                // existing file of that name.
                FileOutputStream dst = new FileOutputStream(folders[0] + "/" + filename);
                dst.write("".getBytes());
                for (String l : (java.util.List<String>) lines) {
                    dst.write(l.getBytes());
                }
                dst.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                finishBackup(result);
            }
        } else {
            finishBackup(result);
        }
    }

    /**
     * Re-enables UI buttons after backup completes and notifies the callback.
     */
    private void finishBackup(String result) {
        // "Error" is the exact string doInBackground returns on failure, so any other result
        // counts as success. The callback then always gets the backupdone string, not the result
        // itself.
        if(!result.equals("Error")){
            if(callback!=null)
                callback.onBackupFinished(this.activity.getString(R.string.backupdone), uri, backupPath, filename);
        }

        // The controls are enabled whatever the result; the connectivity check below may disable
        // two of them again, so it must stay after these lines.
        activity.uploadButton.setEnabled(true);
                                
        activity.openButton.setVisibility(View.VISIBLE);
        activity.driveButton.setEnabled(true);
        activity.openButton.setEnabled(true);
        activity.driveButton.setVisibility(View.VISIBLE);
        activity.resultView.setVisibility(View.VISIBLE);
        activity.shareButton.setVisibility(View.VISIBLE);
        activity.shareButton.setEnabled(true);
        
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
            
        // With no active network, or one that is neither connected nor connecting, the upload and
        // Drive buttons stay disabled.
        boolean isConnected = ni != null && ni.isConnectedOrConnecting();
        if (!isConnected) {
            activity.uploadButton.setEnabled(false);
            activity.driveButton.setEnabled(false);
        }
        activity.progressBar.setProgress(100, false);
        ProgressNotifier.INSTANCE.onProgress(activity, 100);
    }
    
    @Override
    protected String doInBackground(Integer... integers) {
        // Computed before the try, so onPostExecute has a name even when reading contacts fails.
        filename = BackupPaths.createVcfFileName(appContext);

        try {
            //versions less then android 10
            List<String> lines = VcardBackup.readContacts(appContext,false, this::reportProgress);
            this.lines=lines;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // The file name is appended to the backup path with no separator in between.
                File dst= new File(BackupPaths.getBackupPath(appContext) + filename);
                // backupPath keeps this path for the callback. On Android 10 and above it stays null.
                this.backupPath = dst.getPath();
                FileOutputStream out = new FileOutputStream(this.backupPath);
                out.write("".getBytes());
                for (String l : lines) {
                    out.write(l.getBytes());
                }

                out.close();

            }
            //Android 10 and above: save to the SAF Backups folder.
            else {
                PreferenceStore prefs = PreferenceStore.getInstance(this.activity, PreferenceStore.PrefKind.APP_DATA_PREF);
                String safFolderUri = prefs.getString("saf_folder_uri");
                // An empty value means no SAF folder is stored; then nothing is written, uri stays
                // null, and the success string is still returned.
                if (!safFolderUri.isEmpty()) {
                    DocumentFile backupsFolder = DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).findFile("Backups");
                    if(backupsFolder==null || !backupsFolder.isDirectory())
                        backupsFolder = DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).createDirectory("Backups");

                    boolean fileExists = false;
                    // A same-named file is deleted and created again, so each run replaces the
                    // earlier backup of that name.
                    if( DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).findFile("Backups").findFile(filename) !=null)
                        fileExists = true;
                    DocumentFile backupDoc = null;
                    if (!fileExists) {
                        backupDoc = DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).findFile("Backups").createFile("text/x-vcard", filename);
                    } else {
                        DocumentFile existingFile = DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).findFile("Backups").findFile(filename);
                        existingFile.delete();
                        backupDoc = DocumentFile.fromTreeUri(this.activity, Uri.parse(safFolderUri)).findFile("Backups").createFile("text/x-vcard", filename);
                    }
                    // When createFile returns null nothing is written and uri stays null.
                    if (backupDoc != null) {
                        this.uri = backupDoc.getUri();
                        OutputStream os = this.activity.getContentResolver().openOutputStream(backupDoc.getUri());
                        for (String l : lines) {
                            os.write(l.getBytes());
                        }
                        os.close();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // The sentinel that finishBackup checks to skip the callback.
            return "Error";
        }
        return this.activity.getString(R.string.backupdone);
    }

    /**
     * Shows a legacy directory picker so user can select a download folder (Android ≤9).
     */
    protected void showFolderPicker(Context context, List<String> lines, String filename, String result) {
        // Single directory selection starting at /sdcard, with no extension filter.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        properties.root = new File("");
        properties.offset = new File("/sdcard");
        properties.error_dir = new File("Downloads");
        properties.extensions = null;

        final FilePickerDialog dialog = new FilePickerDialog(context, properties);
        dialog.setTitle(R.string.select_download_folder);
        //set the listener
        dialog.setDialogSelectionListener(folders -> writeBackupToFolder(filename, lines, result, folders));
        dialog.show();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // When the activity is gone or finishing, no second copy is offered, and finishBackup and
        // the callback never run.
        if (activity != null && !activity.isFinishing()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ) {
                showFolderPicker(appContext, lines, filename, s);
            }
            else{
                // The picker's success flag and chosen uri are handed to writeBackupToUri together
                // with the background result.
                DocumentPicker.getInstance().saveToExternalStorage(filename, Environment.DIRECTORY_DOWNLOADS,"text/x-vcard",(success, uri) -> {
                    writeBackupToUri(s, success, uri);
                });
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (activity != null && !activity.isFinishing()) {
        activity.progressBar.setProgress(values[0], false);
        }
    }
    
    /**
     * Must be set before the second write finishes, because finishBackup reads it only at that
     * point.
     */
    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null && !activity.isFinishing()) {
            // Upload stays disabled from here until finishBackup re-enables it.
            activity.progressBar.setProgress(0, false);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.uploadButton.setEnabled(false);
        }
    }
    
}
