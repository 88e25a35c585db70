/*
 * Thin static helpers: showSnackBar passes straight through to BackupPaths, and sendEmail hands a
 * backup file to another app through a content URI.
 */
package app.ObroVik.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ObroVik.R;

import java.io.File;

import app.backup2.BackupPaths;

/**
 * Small screen helpers shared by the backup tabs.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static void showSnackBar(Activity activity, String message) {
        BackupPaths.showSnackbar(activity, message);
    }

    /** Sends the file to another app (mail, chat, cloud) through an ACTION_SEND chooser. */
    public static void sendEmail(Activity activity, File file) {
        // FileProvider turns the file into a content URI, and throws IllegalArgumentException when
        // the file lies outside the paths configured for that authority.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".com.ultimatesoft-il.com.share", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/x-vcard");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Without this grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_file)));
    }
}
