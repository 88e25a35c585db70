/*
 * onCreate wires every button, and the latest backup is kept in one of two fields: a File when the
 * backup went into a folder, a content Uri when it went through the document tree.
 * onBackupCompleted and onBackupFinished fill these, and the share, Drive and Dropbox buttons read
 * them at click time. So those buttons act on whichever backup finished last. The Drive sign-in
 * comes back through onActivityResult, which hands DriveManager the answer and lets it go on with
 * the upload it held.
 */
package app.ObroVik.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ObroVik.R;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import app.ObroVik.async.BackupAsyncTask;
import app.ObroVik.async.dropbox.DropboxClient;
import app.ObroVik.async.dropbox.UploadFileTask;
import app.ObroVik.utils.AppUtils;
import app.backup.DriveManager;
import app.backup.BackupTask;
import app.backup2.VcardBackup;
import app.storage2.DocumentPicker;

/**
 * Backs up the contacts now: the backup button runs BackupAsyncTask into the backup folder, the
 * upload button runs BackupTask (the other version: the Backups folder of the stored document
 * tree, then a copy where the user picks). Both drive these views; then the result can be shared.
 */
public class BackupActivity extends AppCompatActivity {

    public static InterstitialAd mInterstitialAd;

    public ProgressBar progressBar;
    public Button backupButton, uploadButton, driveButton, dropBoxButton, openButton, shareButton;
    public TextView resultView;
    /**
     * The last backup as a local file; null when the last backup was written only through a
     * content uri.
     */
    private File backupFile;
    /**
     * Read by share only when backupFile is null; onBackupCompleted clears it so an older uri
     * result is not shared in place of a newer file.
     */
    private Uri backupUri;
    private DriveManager driveManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        progressBar = findViewById(R.id.progress_bar);
        backupButton = findViewById(R.id.backup);
        uploadButton = findViewById(R.id.upload);
        driveButton = findViewById(R.id.drive);
        dropBoxButton = findViewById(R.id.dropbox);
        openButton = findViewById(R.id.open);
        shareButton = findViewById(R.id.share);
        resultView = findViewById(R.id.result_text);
        mInterstitialAd = new InterstitialAd(this);
        // BackupTask's second copy goes through DocumentPicker, whose launchers must be registered
        // before this activity starts.
        DocumentPicker.getInstance().activity = this;
        DocumentPicker.getInstance().registerLaunchers();

        // A new task is built on each click, since an AsyncTask can be executed only once.
        backupButton.setOnClickListener(v -> {
            BackupAsyncTask task = new BackupAsyncTask(this);
            task.setOnCompleteListener(this::onBackupCompleted);
            task.execute();
        });
        uploadButton.setOnClickListener(v -> {
            BackupTask task = new BackupTask(this);
            task.setCallback(this::onBackupFinished);
            task.execute();
        });
        // Opens a system chooser for browsing only; it is started without a result, so nothing
        // picked comes back here.
        openButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_GET_CONTENT).setType("file/*")));
        shareButton.setOnClickListener(this::share);
        driveManager = new DriveManager(this);
        // backupFile is read when the button is pressed, so the upload takes whichever backup
        // finished last; the result is shown only as a toast.
        driveButton.setOnClickListener(v -> driveManager.uploadBackup(backupFile,
                (message, success) -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show()));
        dropBoxButton.setOnClickListener(v -> uploadToDropbox());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DriveManager's sign-in answers under 34; the upload it held back then goes on.
        if (requestCode == 34) {
            driveManager.handleSignInResult(data);
            driveManager.resumePendingUpload();
        }
    }

    private void onBackupCompleted(File file) {
        backupFile = file;
        // Cleared so that share sends this file and not an earlier uri result.
        backupUri = null;
        resultView.setText(getString(R.string.succesful_backup) + file.getPath());
    }

    private void onBackupFinished(String message, Uri uri, String path, String fileName) {
        // path can be null when the file exists only behind the uri; share then falls back to
        // backupUri.
        backupFile = path != null ? new File(path) : null;
        backupUri = uri;
        resultView.setText(message + ": " + fileName);
    }

    /**
     * Uploads the backup file into the folder the Dropbox tab lists, with the token that tab
     * stores; without one it starts the Dropbox log-in as that tab's log-in button does.
     */
    private void uploadToDropbox() {
        DropboxClient.init(this);
        String accessToken = getSharedPreferences("access", Context.MODE_PRIVATE).getString("ACCESS_KEY", "");
        // An empty token means no log-in was stored. The log-in flow starts, and this click
        // uploads nothing, so the upload needs another press after logging in.
        if (accessToken.equals("")) {
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
            return;
        }
        // Both outcomes end only in a toast; the screen's views are not changed.
        new UploadFileTask(DropboxClient.getClient(accessToken), "", new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                Toast.makeText(BackupActivity.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(BackupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }).execute(backupFile);
    }

    private void share(View view) {
        // The file is preferred over the uri, and with neither set the click does nothing.
        if (backupFile != null)
            AppUtils.sendEmail(this, backupFile);
        else if (backupUri != null)
            VcardBackup.shareFile(null, backupUri, this);
    }
}
