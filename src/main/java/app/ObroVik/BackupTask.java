/*
 * onStartCommand hands the work to a new thread and returns at once. backup reads the contacts as
 * lines, opens one output stream, either on a new document in the tree or on a plain file, and
 * writes the lines in order. Any exception is printed, and stopSelf runs for that start either
 * way, so the service does not linger after a failure.
 */
package app.ObroVik;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.documentfile.provider.DocumentFile;

import com.ObroVik.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.backup2.BackupPaths;
import app.backup2.VcardBackup;
import prefs.PreferenceStore;

/**
 * The scheduled backup that BackupReciever starts: writes every visible contact into a new .vcf
 * file, with no screen, off the main thread, then stops. From Android 10 on the file goes to the
 * Backups folder of the stored document tree when one is stored, else to BackupPaths' backup path.
 */
public class BackupTask extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A separate thread is needed because a Service's callbacks run on the main thread, where
        // reading contacts and writing files would block the UI.
        new Thread(() -> {
            try {
                backup();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops only for this start id, so a newer start whose work is still running keeps the
            // service alive.
            stopSelf(startId);
        }).start();
        // Not sticky: if the process is killed, the system does not restart the service to repeat
        // the backup.
        return START_NOT_STICKY;
    }

    private void backup() throws Exception {
        // Named as Back up now names its file, so that the Local tab's rows reach it.
        String filename = getString(R.string.file_name) + "_"
                + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(new Date()) + ".vcf";
        List<String> lines = VcardBackup.readContacts(this, false, null);
        String folder = PreferenceStore.get(this, PreferenceStore.PrefKind.APP_DATA_PREF).getString("saf_folder_uri");
        OutputStream os;
        // The tree is used only above Android 9 and only when a folder uri is stored; an empty
        // saf_folder_uri sends the file to the plain backup path instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !folder.isEmpty()) {
            DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(folder));
            DocumentFile backups = tree.findFile("Backups");
            // findFile can return a plain file named Backups, so isDirectory is checked before
            // reusing it, and a directory is created otherwise.
            if (backups == null || !backups.isDirectory())
                backups = tree.createDirectory("Backups");
            os = getContentResolver().openOutputStream(backups.createFile("text/x-vcard", filename).getUri());
        } else {
            os = new FileOutputStream(BackupPaths.getBackupPath(this) + filename);
        }
        for (String line : lines) {
            // getBytes encodes with the platform's default charset, which is UTF-8 on Android.
            os.write(line.getBytes());
        }
        os.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
