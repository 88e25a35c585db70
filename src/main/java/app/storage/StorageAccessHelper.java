/*
 * Gets persistent read and write access to a storage folder through the Storage Access Framework,
 * and remembers it under the preference key "saf_folder_uri". requestFolderAccess answers at once
 * when the API level is below 23 or the stored URI still holds a full grant. Otherwise it opens a
 * tree picker directly if the folder already exists on external storage, or it first launches a
 * create-directory document request. onFolderCreated then always opens the tree picker, starting
 * at the new folder when one was returned. onFolderPicked swaps the persisted grant and reports to
 * the callback. The launchers, callback and requestInProgress are shared across these steps.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.backup2.ProgressNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prefs.PreferenceStore;
import prefs.PreferenceStore.PrefKind;

/**
 * Requests persisted read/write access to a storage folder through the Storage Access Framework.
 * {@link #register} has to be called before {@link #requestFolderAccess}.
 */
public class StorageAccessHelper {

    /**
     * Opens the tree picker, both directly and after folder creation; every result goes to
     * onFolderPicked.
     */
    private ActivityResultLauncher<Intent> folderPickerLauncher;
    /**
     * Launches the create-directory request; its result goes to onFolderCreated.
     */
    private ActivityResultLauncher<Intent> createFolderLauncher;
    /**
     * Requests several runtime permissions at once; the result map goes to onPermissionsResult.
     */
    private ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Callback from the latest requestFolderAccess call, replaced on every call, including calls
     * made while a picker is already open.
     */
    private StorageAccessCallback callback;
    /**
     * Set by onFolderCreated and used as the tree picker's initial location.
     */
    public Uri folderUri = null;
    /**
     * Set on launch and cleared only in onFolderPicked. Both picker paths end there because
     * onFolderCreated always relaunches folderPickerLauncher.
     */
    boolean requestInProgress = false;

    /**
     * Returns true only when one persisted grant matches the string exactly and has both read and
     * write. A read-only grant for the same URI gives false, and a null uriString never matches.
     * Every grant is logged while scanning.
     */
    public static boolean hasPersistedUriPermission(Context context, String uriString) {
        List<UriPermission> grants = context.getContentResolver().getPersistedUriPermissions();

        for (UriPermission grant: grants) {
            String grantedUri =  grant.getUri().toString();
            logging.Logger.log("permissions -> "+grantedUri + " "+grant.isReadPermission() + " "+grant.isWritePermission());
            if (grantedUri.equals(uriString) && grant.isReadPermission() && grant.isWritePermission())
                return true;
        }
        return false;
    }

    /**
     * onGranted fires when access exists or a folder is picked. onCancelled fires on a non-OK
     * result or a missing result intent.
     */
    public interface StorageAccessCallback {
        void onGranted();

        void onCancelled();
    }

    /**
     * The host must be an AppCompatActivity or the cast throws. AndroidX requires this
     * registration before the activity reaches STARTED.
     */
    public void register(ActivityResultCaller host) {
        AppCompatActivity activity = (AppCompatActivity) host;
        folderPickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onFolderPicked(activity, result));
        createFolderLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onFolderCreated(result));

        permissionsLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionsResult(activity, result));
    }

    /**
     * A non-OK result, or RESULT_OK with null data, reports onCancelled. requestInProgress is
     * cleared in every case.
     */
    private void onFolderPicked(AppCompatActivity activity, ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null) {
                    Uri uri = result.getData().getData();
                    logging.Logger.log("save uri for permissions"+uri.toString());
                    PrefKind pk = PrefKind.APP_DATA_PREF;
                    // Reads the previous folder so its grant can be released before the new one is
                    // stored.
                    String oldUri = PreferenceStore.get(activity,pk).getString("saf_folder_uri");
                    if (hasPersistedUriPermission(activity, oldUri)) {
                        // Releases the old grant, so this flow leaves only the newest folder with
                        // a persisted grant.
                        activity.getContentResolver().releasePersistableUriPermission(Uri.parse(oldUri),Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    PreferenceStore.get(activity,pk).putString("saf_folder_uri", uri.toString());
                    // Takes both read and write flags, because hasPersistedUriPermission accepts
                    // only a grant holding both.
                    activity.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    if (callback != null)
                        callback.onGranted();
                } else {
                    if (callback != null)
                        callback.onCancelled();
                }
                // Reached on RESULT_OK whether or not data was present.
                ProgressNotifier.INSTANCE.onExternalActivity();
            } else if (callback != null)
                callback.onCancelled();
        // Cleared on every outcome so the next requestFolderAccess can launch again.
        requestInProgress = false;
    }

    private void onFolderCreated(ActivityResult result) {
        // A plain tree intent is launched even when creation failed or was cancelled. Only a
        // returned URI adds the local-only flag and the initial location.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (result.getResultCode() ==  Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getData() != null) {
                folderUri = data.getData();
                logging.Logger.log("set uri "+ folderUri);
                intent.putExtra("android.content.extra.LOCAL_ONLY", true);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folderUri);
            }
        }
        ProgressNotifier.INSTANCE.onExternalActivity();
        // Always launched, so both picker paths end in onFolderPicked.
        folderPickerLauncher.launch(intent);
    }


    /**
     * Sorts each result into one of three lists. A refused permission whose rationale should be
     * shown is denied. A granted one is granted. A refused one without rationale goes to missing,
     * such as after "don't ask again".
     */
    private static void onPermissionsResult(AppCompatActivity activity, Map<String, Boolean> permissionsWithAction) {
        final List<String> grantedPermissions = new ArrayList<>();
        final List<String> deniedPermissions = new ArrayList<>();
        final List<String> missingPermissions = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : permissionsWithAction.entrySet()) {
            if (activity.shouldShowRequestPermissionRationale(entry.getKey()) && !entry.getValue()) {
                deniedPermissions.add(entry.getKey());
            } else if (entry.getValue()) {
                grantedPermissions.add(entry.getKey());
            } else if (!activity.shouldShowRequestPermissionRationale(entry.getKey()) && !entry.getValue()) {
                missingPermissions.add(entry.getKey());
            }
        }
    }


    public void requestFolderAccess(Context context, String folderName, StorageAccessCallback callback) {
        this.callback = callback;

        // Below API 23 access is reported as granted without any picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }

        // Same key that onFolderPicked writes.
        String oldUri = PreferenceStore.get(context,PrefKind.APP_DATA_PREF).getString("saf_folder_uri");

        if (hasPersistedUriPermission(context,oldUri)) {
            callback.onGranted();
            return;
        }

        // Built up front because both the else branch and the catch fall back to it.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(DocumentsContract.Document.MIME_TYPE_DIR)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, folderName); // Folder name
        // Ignores a second request while a picker is open, though the callback field was already
        // replaced above.
        if (!requestInProgress) {
            requestInProgress = true;
            // Starts the picker at the root of primary external storage.
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:");

            intent.putExtra("android.content.extra.LOCAL_ONLY", true);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            try {
                // For folderName "Backups" this checks the external storage root for "Backups". If
                // it exists, the tree picker opens at primary:Backups instead of creating a
                // folder.
                if (new File(Environment.getExternalStorageDirectory() + File.separator + folderName).exists()) {
                    Intent openTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + folderName);
                    openTreeIntent.putExtra("android.content.extra.LOCAL_ONLY", true);
                    openTreeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    ProgressNotifier.INSTANCE.onExternalActivity();
                    folderPickerLauncher.launch(openTreeIntent);
                } else {
                    ProgressNotifier.INSTANCE.onExternalActivity();
                    createFolderLauncher.launch(intent);
                }
            } catch (Exception e) {
                // Any exception, such as from the existence check, falls back to the create-folder
                // flow.
                e.printStackTrace();
                ProgressNotifier.INSTANCE.onExternalActivity();
                createFolderLauncher.launch(intent);
            }
        }
    }
}
