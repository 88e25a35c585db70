/*
 * Gives the backup and Drive download folders as File objects built from BackupPaths, and runs a
 * two-step save. userPickDownloadFolder starts the system create-document screen, the fragment
 * gets the chosen Uri in onActivityResult under REQUEST_PICK_DOWNLOAD, and
 * copyFileToUserSelectedPath then streams the local file into it.
 */
package app.ObroVik.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.backup2.BackupPaths;

/**
 * The backup and download folders, and the copy of a downloaded file to a place the user picks.
 */
public final class StorageManager {
    /** The request code that the fragments' onActivityResult handles as "folder picked". */
    public static final int REQUEST_PICK_DOWNLOAD = 1;

    private StorageManager() {
    }

    public static File getBackupDirectory(Context context) {
        return new File(BackupPaths.getBackupPath(context));
    }

    public static File getDriveDownloadDirectory(Context context) {
        return new File(BackupPaths.getDownloadsPath());
    }

    /** Asks the user where a copy of the downloaded file named fileName should go. */
    public static void userPickDownloadFolder(Fragment fragment, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/x-vcard");
        // Only the last path element is offered as the suggested name, so "Backups/a.vcf" suggests
        // "a.vcf".
        intent.putExtra(Intent.EXTRA_TITLE, new File(fileName).getName());
        fragment.startActivityForResult(intent, REQUEST_PICK_DOWNLOAD);
    }

    public static void copyFileToUserSelectedPath(Context context, Uri target, File file) {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(target)) {
            // Copies in 8 KB chunks until read returns -1; both streams close when the try ends.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether the copy finished.
            Log.e("StorageManager", "copy failed", e);
        }
    }
}
