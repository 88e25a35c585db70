/*
 * Keeps contact backups in a Google Drive folder named "My contacts backup", using Google Sign-In
 * for the account and a DriveClient for the calls. listBackups and uploadBackup build driveService
 * from the last signed-in account, and a sign-in result also builds it. deleteBackup and
 * downloadBackup use whatever driveService is already set, so one of those must have run first. An
 * upload started without an account launches sign-in with request code 34; the host must pass the
 * result to handleSignInResult and then call resumePendingUpload to repeat it. Results reach the
 * caller through the callback interfaces, mostly posted to the main thread, and one shared
 * progress dialog field covers upload, delete and download.
 */
package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.backup2.BackupPaths;

import com.ObroVik.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import auth.AuthConstants;
import androidx.documentfile.provider.DocumentFile;
import drive.DriveClient;
import drive.DriveFileInfo;
import logging.Logger;
import model.BackupFolder;
import model.BackupItem;
import prefs.PreferenceStore;

/**
 * Manages Google Drive backup operations: sign-in, upload, download,
 * delete, and list backups.
 */
public class DriveManager {
    /**
     * Null until sign-in succeeds or listBackups or uploadBackup runs; deleteBackup and
     * downloadBackup read it without a check.
     */
    private DriveClient driveService;
    /**
     * Set when an upload starts and cleared on upload success or folder-creation failure. While it
     * is set, resumePendingUpload repeats the upload with pendingFile and pendingCallback.
     */
    private boolean pendingUpload = false;
    /**
     * Together with pendingCallback, these are the arguments of the last uploadBackup call, kept
     * so that resumePendingUpload can repeat it.
     */
    private File pendingFile;
    private UploadCallback pendingCallback;

    public interface BackupListCallback {
        void onListed(List<BackupItem> items, boolean success);
    }

    public interface UploadCallback {
        void onResult(String message, boolean success);
    }

    public interface DownloadCallback {
        void onDownloaded(String path, Uri uri, String message, boolean success);
    }

    public interface ActionCallback {
        void onResult(String message, boolean success);
    }

    private Activity activity;
    private GoogleSignInClient signInClient;
    /**
     * Shared by upload, delete and download. Each show replaces the reference, so dismissProgress
     * closes only the most recently shown dialog.
     */
    private ProgressDialog progressDialog;
    public DriveManager(Activity activity) {
        this.activity = activity;
    }

    public boolean isSignedIn(Activity ctx) {
        // Only a cached account is checked; whether the Drive scope was granted is not.
        return GoogleSignIn.getLastSignedInAccount(ctx) != null;
    }

    private GoogleSignInClient buildSignInClient() {
        // Adds the Drive scope from AuthConstants and the email address to the default sign-in
        // options.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(AuthConstants.scope)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(activity, googleSignInOptions);
    }

    public void startSignIn() {
        signInClient = buildSignInClient();
        // The host activity has to route the result for request code 34 to handleSignInResult.
        activity.startActivityForResult(signInClient.getSignInIntent(), 34);
    }

    public void handleSignInResult(Intent data) {
        // A failure is only logged and no callback is told, so a pending upload stays pending.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(this::onSignedIn)
                .addOnFailureListener(DriveManager::logSignInError);
    }

    private void onSignedIn(GoogleSignInAccount account) {
        Logger.debug("Signed in as " + account.getEmail());
        this.driveService = new DriveClient(DriveClient.createService(activity, account, "appName"));
        Logger.debug("handleSignInResult: " + this.driveService);
    }

    private static void logSignInError(Exception e) {
        Logger.error("Unable to sign in. %s", e);
    }

    /**
     * With no signed-in account the callback gets null items and false at once; a failed search or
     * listing gives it the same later.
     */
    public void listBackups(Activity activity, BackupListCallback callback) {
        GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            // Rebuilt on each call from the current account, so a change of account is picked up.
            this.driveService = new DriveClient(
                    DriveClient.createService(activity, account, "appName"));
            this.driveService.searchFolders("My contacts backup")
                    .addOnSuccessListener(files -> handleBackupList(callback, files))
                    .addOnFailureListener(e -> callback.onListed(null, false));
        } else {
            callback.onListed(null, false);
        }
    }

    private void handleBackupList(BackupListCallback callback,
                                  List<DriveFileInfo> files) {
        Log.d("gson", "onSuccess: " + new Gson().toJson(files));
        // Only the first folder with that name is listed. If none is found there are no backups.
        if (files.size() > 0) {
            driveService.listFiles(files.get(0).getId())
                    .addOnSuccessListener(items -> toBackupItems(callback, items))
                    .addOnFailureListener(e -> callback.onListed(null, false));
        } else {
            // No folder gives an empty list with true, unlike the null list with false that
            // reports a failure.
            callback.onListed(new ArrayList<>(), true);
        }
    }

    /**
     * Names are read as "<first> <second>.vcf". For "a_b c_d.vcf", nameParts is ["a_b", "c_d"], the item
     * name is "a_b", the date "b" and the time "c:d".
     */
    private static void toBackupItems(BackupListCallback callback, List<DriveFileInfo> driveFileInfoList) {
        List<BackupItem> items = new ArrayList<>();
        for (int i = 0; i < driveFileInfoList.size(); i++) {
            try {
                // Every ".vcf" in the name is removed before splitting. "backup.vcf" gives
                // ["backup"], which has length 1, so it is skipped without an item. "x y.vcf"
                // gives ["x", "y"]; "x".split("_") has no index 1, so the catch below adds a plain
                // item named "x y.vcf" with an empty date.
                String[] nameParts = driveFileInfoList.get(i).getName().replace(".vcf", "").split(" ");
                if (nameParts.length > 1) {
                    String date = nameParts[0].split("_")[1];
                    String time = nameParts[1].replace("_", ":");
                    BackupItem item = new BackupFolder(nameParts[0], date + " " + time);
                    // The Drive id lets deleteBackup and downloadBackup address the file. Items
                    // added in the catch get no id.
                    item.setId(driveFileInfoList.get(i).getId());
                    items.add(item);
                }
            } catch (Exception e) {
                items.add(new BackupItem(driveFileInfoList.get(i).getName(), ""));
                e.printStackTrace();
            }
        }
        // Reported as a success even when some names fell back to plain items.
        callback.onListed(items, true);
    }
    public void resumePendingUpload() {
        // Repeats only an upload that is still pending and only once an account exists; otherwise
        // it does nothing.
        if (pendingUpload && GoogleSignIn.getLastSignedInAccount(activity) != null) {
            uploadBackup(pendingFile, pendingCallback);
        }
    }
    public void uploadBackup(File file, UploadCallback callback) {
        // Stored before the account check, so an upload that has to start sign-in first can later
        // be repeated by resumePendingUpload.
        pendingUpload = true;
        pendingFile = file;
        pendingCallback = callback;
        GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            startSignIn();
            return;
        }
        driveService = new DriveClient(
                DriveClient.createService(activity, account, "appName"));

        showUploadProgress();
        // The folder step runs on every upload; the returned folder's id becomes the parent of the
        // uploaded file.
        driveService.createFolder("My contacts backup", null)
                .addOnSuccessListener(folder -> uploadFile(file, callback, folder))
                .addOnFailureListener(this::onUploadFailure);
    }
    private void showUploadProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.uploading));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void uploadFile(File file, UploadCallback callback, DriveFileInfo folder) {
        Gson gson = new Gson();
        Logger.debug("onSuccess: " + gson.toJson(folder));
        driveService.uploadFile(file, "text/x-vcard", folder.getId())
                .addOnSuccessListener(uploadedFile -> onUploadSuccess(callback, gson, uploadedFile))
                .addOnFailureListener(ex -> postUploadFailure(callback, ex));
    }

    private void onUploadFailure(Exception e) {
        // A failed folder step clears the pending flag, so resumePendingUpload will not retry it.
        // The error is shown in a snackbar instead of going to the upload callback.
        pendingUpload = false;
        Logger.debug("onFailure: " + e.getMessage());
        new Handler(Looper.getMainLooper()).post(() -> this.onUploadError(e));
    }
    private void postUploadFailure(DriveManager.UploadCallback callback, Exception e) {
        // A failed file upload is handed to the main thread, where notifyUploadFailure runs.
        new Handler(Looper.getMainLooper())
                .post(() -> notifyUploadFailure(callback, e));
    }

    /**
     * Upload failure reports to the callback and closes the dialog but leaves pendingUpload set.
     */
    private void notifyUploadFailure(DriveManager.UploadCallback callback, Exception e) {
        callback.onResult(e.getMessage(), false);
        dismissProgress();
    }

    private void onUploadError(Exception e) {
        dismissProgress();
        BackupPaths.showSnackbar(activity, e.getMessage());
    }
    private void onUploadSuccess(UploadCallback callback, Gson gson, DriveFileInfo uploadedFile) {
        // Clearing the flag stops resumePendingUpload from sending the same file again.
        this.pendingUpload = false;
        if (callback != null) {
            new Handler(Looper.getMainLooper())
                    .post(() -> onUploadComplete(callback));
        }
        Logger.debug("onSuccess: " + gson.toJson(uploadedFile));
    }
    private void onUploadComplete(UploadCallback callback) {
        callback.onResult(activity.getString(R.string.upload_complete), true);
        dismissProgress();
    }
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * The item's id comes from toBackupItems.
     */
    public void deleteBackup(BackupItem item, ActionCallback callback) {
        showDeleteProgress(item);
        driveService.deleteFile(item.getId())
                .addOnSuccessListener(v -> onDeleteSuccess(callback, item, v))
                .addOnFailureListener(e -> onDeleteFailure(callback, e));
    }
    private void showDeleteProgress(BackupItem item) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.deleting)
                + " " + item.getName());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void onDeleteSuccess(ActionCallback callback, BackupItem item, Void v) {
        dismissProgress();
        // The message is the delete_success string, a space and the item name.
        callback.onResult(
                activity.getString(R.string.delete_success)
                        + " " + item.getName(), true);
    }

    private void onDeleteFailure(ActionCallback callback, Exception e) {
        dismissProgress();
        callback.onResult(e.getMessage(), false);
    }
    /**
     * On Android 9 and lower the file goes straight to the downloads path as name, "_", date and
     * ".vcf". On Android 10 and above it goes to a temp file and is later copied into a document
     * named after the item in a "Downloads" folder of the stored SAF tree.
     */
    public void downloadBackup(BackupItem item, DownloadCallback callback) {
        showDownloadProgress(item);
        File localFile = null;
        DocumentFile dst = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String localPath = BackupPaths.getDownloadsPath()
                    + item.getName() + "_" + item.getDate() + ".vcf";
            localFile = new File(localPath);
        } else {
            try {
                localFile = File.createTempFile("temp", ".vcf");
                PreferenceStore sp = PreferenceStore.getInstance(activity, PreferenceStore.PrefKind.APP_DATA_PREF);
                String folderUri = sp.getString("saf_folder_uri");
                // With no stored SAF folder dst stays null, and onDownloadSuccess then reports a
                // failure.
                if (!folderUri.isEmpty()) {
                    DocumentFile backupsFolder = DocumentFile.fromTreeUri(
                            activity, Uri.parse(folderUri)).findFile("Downloads");
                    if (backupsFolder == null || !backupsFolder.isDirectory()) {
                        backupsFolder = DocumentFile.fromTreeUri(activity, Uri.parse(folderUri))
                                .createDirectory("Downloads");
                    }
                    boolean backupExists = false;
                    // A same-named document is deleted and created again, so the download replaces
                    // it.
                    if (DocumentFile.fromTreeUri(activity, Uri.parse(folderUri))
                            .findFile("Downloads").findFile(item.getName()) != null) {
                        backupExists = true;
                    }
                    if (!backupExists) {
                        dst = DocumentFile.fromTreeUri(activity, Uri.parse(folderUri))
                                .findFile("Downloads").createFile("text/x-vcard", item.getName());
                    } else {
                        dst = DocumentFile.fromTreeUri(activity, Uri.parse(folderUri))
                                .findFile("Downloads").findFile(item.getName());
                        dst.delete();
                        dst = DocumentFile.fromTreeUri(activity, Uri.parse(folderUri))
                                .findFile("Downloads").createFile("text/x-vcard", item.getName());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Without the temp file or the target there is nothing to download into.
                if (callback != null) {
                    callback.onDownloaded(null, null, e.getMessage(), false);
                }
                dismissProgress();
                return;
            }
        }
        // Copied into final locals so the listener lambdas can capture them.
        final DocumentFile documentNode = dst;
        final File fileToDownload = localFile;

        driveService.downloadFile(fileToDownload, item.getId())
                .addOnSuccessListener(v -> onDownloadSuccess(documentNode, fileToDownload, callback, fileToDownload, v))
                .addOnFailureListener(e -> onDownloadFailure(callback, fileToDownload, documentNode, e));
    }

    private void showDownloadProgress(BackupItem item) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.downloading)
                + " " + item.getName());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * localFile and localFile1 both receive the same File from downloadBackup.
     */
    private void onDownloadSuccess(DocumentFile documentNode, File localFile, DownloadCallback callback, File localFile1, Void v) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (callback != null) {
                callback.onDownloaded(
                        localFile1.getPath(), null,
                        activity.getString(R.string.success_download)
                                + localFile1.getPath(), true);
            }
            dismissProgress();
        } else {
            try {
                if (documentNode != null) {
                    InputStream fi = new FileInputStream(localFile.getPath());
                    // The whole temp file is read into one buffer sized by available() and written
                    // to the document in a single write.
                    byte[] buffer = new byte[fi.available()];
                    fi.read(buffer);
                    fi.close();
                    try (OutputStream out = activity.getContentResolver().
                            openOutputStream(documentNode.getUri())) {
                        out.write(buffer);
                    }
                    if (callback != null) {
                        // The callback gets both the temp file path and the document uri.
                        callback.onDownloaded(localFile1.getPath(),
                                documentNode.getUri(),
                                activity.getString(R.string.success_download_p), true);
                    }
                    dismissProgress();
                } else {
                    // No folder to copy into: the user has to pick one first.
                    if (callback != null) {
                        callback.onDownloaded(localFile1.getPath(), null,
                                activity.getString(R.string.select_download_folder), false);
                    }
                    dismissProgress();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onDownloaded(localFile1.getPath(), documentNode.getUri(),
                            e.getMessage(), false);
                }
                dismissProgress();
            }
        }
    }

    private void onDownloadFailure(DownloadCallback callback, File localFile, DocumentFile documentNode, Exception e) {
        if (callback != null) {
            // documentNode is null on Android 9 and lower and when no SAF folder is stored, hence
            // the check.
            callback.onDownloaded(
                    localFile.getPath(), documentNode != null ? documentNode.getUri() : null,
                    e.getMessage(), false);
        }
        dismissProgress();
    }
}
