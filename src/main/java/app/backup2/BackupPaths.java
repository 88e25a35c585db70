/*
 * Resolves and creates the app's storage folders, builds time-stamped backup file names and holds
 * shared UI helpers for backup results. The backup folder comes from a user preference that
 * setCustomBackupPath writes, with a fixed external-storage folder as fallback; the other folders
 * are fixed. Snackbars report outcomes, and the open action of the success snackbar leads to a
 * version-dependent file chooser.
 */
package app.backup2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.ColorUtils;

import com.ObroVik.R;
import com.google.android.material.snackbar.Snackbar;

import ea.b_2;

import prefs.PreferenceStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.storage2.DocumentPicker;

public class BackupPaths {

    /**
     * Returns a path ending in a slash. An empty preference gives the default folder; otherwise
     * the stored path gets "/" appended, so "/x/Bk" becomes "/x/Bk/". Either folder is created if
     * absent.
     */
    public static String getBackupPath(Context context)
    {
        String backupPathPref = PreferenceStore.getInstance(context, PreferenceStore.PrefKind.USER_DETAILS_PREF).getString("custom_backup_path");
        try{
            if (backupPathPref.isEmpty()){
                File backupDir = new File(Environment.getExternalStorageDirectory()+"/ContactsBackup/Backups");

                if(!backupDir.exists()) {
                    backupDir.mkdirs();
                }
                // The default already ends in a slash, so this branch returns early instead of
                // reaching the final append.
                backupPathPref = Environment.getExternalStorageDirectory()+"/ContactsBackup/Backups/";

                return backupPathPref;
            } else {
                File backupDir = new File(backupPathPref);

                if(!backupDir.exists()) {
                    backupDir.mkdirs();
                }
            }
        }catch (Exception e){
            // Any failure is only logged, and control falls through to return the stored value
            // with a slash appended.
            e.printStackTrace();
        }

        return backupPathPref+"/";
    }

    public static String getDownloadsPath()
    {
        File downloadsDir = new File(Environment.getExternalStorageDirectory()+"/ContactsBackup/Downloads");
        if(!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        return  Environment.getExternalStorageDirectory()+"/ContactsBackup/Downloads/";
    }

    public static String getEditorPath(Context context)
    {
        String editorPath = "";
        // Only Android 9 and lower get an editor folder. On newer versions the empty string is
        // returned, so callers must check for it before building paths.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File editorDir = new File(Environment.getExternalStorageDirectory()+"/ContactsBackup/Editor/");
            if(!editorDir.exists()) {
                editorDir.mkdirs();
            }
            editorPath = Environment.getExternalStorageDirectory()+"/ContactsBackup/Editor/";
        }
        return  editorPath;
    }

    /**
     * Unlike the external paths, this app-private folder is returned without a trailing slash.
     */
    public static String getInternalPath(Context context)
    {
        File internalDir = new File(context.getFilesDir()+"/sf22");
        if(!internalDir.exists()) {
            internalDir.mkdirs();
        }
        return  context.getFilesDir()+"/sf22";
    }

    /**
     * The name follows recover_dd.MM.yy HH:mm.bin in the default locale and time zone, so it
     * contains a space and a colon. It has minute resolution, so two calls in the same minute give
     * the same name.
     */
    public static String createBinFileName(Context context){
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        return "recover_"+df.format(date)+".bin";
    }

    /**
     * Uses the same timestamp as the .bin name, but with an underscore between hour and minute,
     * prefixed by the localized contacts string.
     */
    public static String createVcfFileName(Context context){
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH_mm", Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        return context.getString(R.string.contacts)+"_"+df.format(date)+".vcf";
    }

    public static String[] requiredPermissions = {Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};

    private static int colorCritical = Color.parseColor("#F44336");
    private static int colorWarning = Color.parseColor("#FFEA00");
    private static int colorInfo = Color.parseColor("#03A9F4");
    private static int colorOk = Color.parseColor("#00E676");

    /**
     * Picks a color in steps of 25: up to 25 gives critical, up to 50 warning, up to 75 info, and
     * anything above gives ok, so 60 gives info. b and c blend that color 80% and 50% toward
     * black.
     */
    public static b_2 progressColorScheme = new b_2() {
        @Override
        public int a(float v) {
            if (v <= 25)
            {
                return colorCritical;
            }else if (v <= 50)
            {
                return colorWarning;
            }else if (v <= 75)
            {
                return colorInfo;
            }else{
                return colorOk;
            }
        }

        @Override
        public int b(float v) {
            return ColorUtils.blendARGB(a(v), Color.BLACK,  0.8f);
        }

        @Override
        public int c(float v) {
            return ColorUtils.blendARGB(a(v), Color.BLACK,  0.5f);
        }
    };

    /**
     * On Android 9 and lower a generic get-content chooser is started and any launch failure is
     * only logged. On newer versions the shared DocumentPicker opens a vCard document.
     */
    private static void openFileChooser(Activity activity, View view){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try{
                Intent intent= new Intent();
                intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
                intent.setType("file/*");
                activity.startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            DocumentPicker.getInstance().openDocument("text/x-vcard", null);
        }
    }

    public static void setCustomBackupPath(Context context, String path){
        PreferenceStore.getInstance(context, PreferenceStore.PrefKind.USER_DETAILS_PREF).putString("custom_backup_path", path);
    }

    /**
     * The path is appended directly after the success text with no separator. The action text
     * takes the primary color.
     */
    public static void showOpenSnackbar(Activity activity, CoordinatorLayout coordinatorLayout, String path){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, activity.getText(R.string.succesful_backup).toString()+path, Snackbar.LENGTH_LONG)
                .setAction(R.string.open, view -> openFileChooser(activity, view));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView = snackbar.getView().findViewById(R.id.snackbar_action);
        textView.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }
    /**
     * Anchors on the activity's root content view, so no coordinator layout is needed.
     */
    public static void showSnackbar(Activity activity, String message){
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
