/*
 * Writes a collection of vCards on a background thread. On Android 9 and lower the target is the
 * file at folderPath plus fileName; on Android 10 and above it is a document in an "Editor" folder
 * of the stored SAF tree, and a same-named document is replaced. The returned message is
 * save_success, allow_perm_detail when no document was made, or the message of an exception.
 * onPostExecute passes that message with savedUri and folderPath to the callback while the host is
 * alive.
 */
package app.backup;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ObroVik.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import app.vcard.VcfImportActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

import androidx.documentfile.provider.DocumentFile;
import logging.Logger;
import prefs.PreferenceStore;

public class SaveVCardTask extends AsyncTask<Void, Void, String> {
    private WeakReference<VcfImportActivity> activityRef;
    Collection<VCard> cards;
    private String folderPath;
    private VcfImportActivity host;
    private SaveCallback callback;
    private String fileName;
    /**
     * Set only on Android 10 and above once a document exists, so on Android 9 and lower the
     * callback gets a null uri.
     */
    private Uri savedUri;
    public SaveVCardTask(VcfImportActivity host, String fileName,  String folderPath, Collection<VCard> cards) {
        this.activityRef = new WeakReference<>(host);
        this.folderPath = folderPath;
        this.host = activityRef.get();
        this.cards = cards;
        this.fileName = fileName;
    }

    public interface SaveCallback {
        void onSaved(String message, Uri uri,String folderPath);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The default message, replaced below on failure.
        String result = host.getString(R.string.save_success);
        try{
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Logger.debug(folderPath + fileName);
                // folderPath and fileName are joined with no separator in between.
                File file = new File(folderPath + fileName);
                // Opening this stream truncates any existing file before Ezvcard writes the new
                // content.
                FileOutputStream truncator = new FileOutputStream(folderPath + fileName);
                truncator.write("".getBytes());
                truncator.close();

                Log.w("fragment", cards.toString());
                Ezvcard.write(cards).go(file.toPath());
            }
            //Android 10 and above: save to the SAF Editor folder.
            else {
                PreferenceStore prefs = PreferenceStore.getInstance(this.host, PreferenceStore.PrefKind.APP_DATA_PREF);
                String safFolderUri = prefs.getString("saf_folder_uri");
                // With no stored SAF folder, or no file created, nothing is written and a failure
                // message is returned with a null uri.
                if (!safFolderUri.isEmpty()) {
                    DocumentFile editorFolder = DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).findFile("Editor");
                    if(editorFolder == null || !editorFolder.isDirectory())
                        editorFolder = DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).createDirectory("Editor");


                    boolean fileExists = false;
                    // Finding the name again decides between creating a new document and deleting
                    // the old one first.
                    if( DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).findFile("Editor").findFile(fileName) !=null)
                        fileExists = true;
                    DocumentFile vcfFile = null;
                    if (!fileExists) {
                        vcfFile = DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).findFile("Editor").createFile("text/x-vcard", fileName);
                    } else {
                        DocumentFile existingFile = DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).findFile("Editor").findFile(fileName);
                        existingFile.delete();
                        vcfFile = DocumentFile.fromTreeUri(this.host, Uri.parse(safFolderUri)).findFile("Editor").createFile("text/x-vcard", fileName);
                    }
                    if (vcfFile != null) {
                        // Assigned before writing, so if the write then fails, the callback gets
                        // this uri together with the exception message.
                        savedUri = vcfFile.getUri();
                        // try-with-resources closes the stream even if Ezvcard throws.
                        try (OutputStream out =  host.getContentResolver().openOutputStream(vcfFile.getUri())) {
                            Ezvcard.write(cards).go(out);
                        }
                    }
                }
                if (savedUri == null) result = host.getString(R.string.allow_perm_detail);
            }
        } catch (Exception e){
            e.printStackTrace();
            // getMessage may be null, and that null becomes the callback's message.
            result = e.getMessage();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (host != null && !host.isFinishing()) {
            if(callback != null){
                callback.onSaved(result, savedUri,folderPath);
            }
        }
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (host != null) {
            if (host.isFinishing()) {
                return;
            }
        }
    }

}
