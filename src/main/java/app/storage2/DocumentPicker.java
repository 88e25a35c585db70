/*
 * Runs the Storage Access Framework pickers through one shared instance bound to a host
 * AppCompatActivity. The caller assigns activity, calls registerLaunchers, and then uses
 * openDocument, createDocument or saveToExternalStorage. Each of these stores its callback in a
 * field and launches a system intent, and the matching handler later reports a success flag and
 * the chosen Uri through that stored callback. Creating a document also copies a pending source
 * document into the new one and then deletes the source. The folder handler keeps a persistable
 * read/write grant for the returned Uri and records it under the saf_folder_uri preference.
 */
package app.storage2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.backup2.ProgressNotifier;
import logging.Logger;
import prefs.PreferenceStore;
import app.storage.StorageAccessHelper;

public class DocumentPicker {
    /**
     * Created lazily by getInstance; volatile so that readers of this public field see the fully
     * published instance.
     */
    public static volatile DocumentPicker instance;

    /**
     * Host activity. It must be assigned before registerLaunchers, and it must stay set until
     * results arrive, because the handlers use it for the content resolver and preferences.
     */
    public AppCompatActivity activity;
    /**
     * Null until registerLaunchers runs, so a launch method called before that throws a
     * NullPointerException.
     */
    private ActivityResultLauncher<Intent> openLauncher;
    private ActivityResultLauncher<Intent> createLauncher;

    private ActivityResultLauncher<Intent> saveLauncher;
    private ActivityResultLauncher<Intent> folderLauncher;
    private ActivityResultLauncher<Intent> noopLauncher;

    /**
     * One callback per request kind. A new request overwrites it, so when two requests of the same
     * kind overlap, only the later caller is notified.
     */
    private SaveLocationCallback saveCallback;

    private StorageAccessHelper.StorageAccessCallback permissionCallback;

    private OpenFileCallback openCallback;
    private CreateFileCallback createCallback;

    /**
     * Source document for the next create result. createDocument sets it and handleCreateResult
     * reads it.
     */
    private Uri pendingUri;


    /**
     * The method itself is synchronized, so the check under the class lock never races, and at
     * most one instance is built.
     */
    public static synchronized DocumentPicker getInstance() {
        if (instance == null) {
            synchronized (DocumentPicker.class) {
                if (instance == null) {
                    instance = new DocumentPicker();
                }
            }
        }
        return instance;
    }

    /**
     * Reports (true, uri) only for RESULT_OK with a result Intent. A cancelled picker or a missing
     * Intent gives (false, null). Nothing is called while saveCallback is null.
     */
    private void handleSaveResult(ActivityResult result) {
           if(result.getResultCode() == Activity.RESULT_OK) {
                if(result.getData() != null) {
                    Uri uri = result.getData().getData();
                    Logger.log("load file uri "+uri.toString());
                    if (saveCallback != null) {
                        saveCallback.onResult(true, uri);
                    }
                } else {
                    if (saveCallback != null) {
                        saveCallback.onResult(false,null);
                    }
                }
           } else {
               if (saveCallback != null) {
                   saveCallback.onResult(false,null);
               }
           }

       }

    private static void handleNoopResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            result.getData();
        }

    }

    /**
     * On RESULT_OK with data, this swaps the stored folder grant for the new Uri and calls
     * onGranted. OK without data calls onCancelled, and a non-OK result calls neither.
     */
    private void handleFolderResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            if(result.getData() != null) {
                Uri uri = result.getData().getData();
                Logger.log("save uri for permissions"+uri.toString());
                String curUri = PreferenceStore.get(activity,PreferenceStore.PrefKind.APP_DATA_PREF).getString("saf_folder_uri");
                // Releases the grant on the previously stored Uri first, so only the newest one
                // stays held. This is skipped when the stored value is empty.
                if(!curUri.isEmpty()) {
                    activity.getContentResolver().releasePersistableUriPermission(Uri.parse(curUri),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                PreferenceStore.get(activity,PreferenceStore.PrefKind.APP_DATA_PREF).putString("saf_folder_uri",uri.toString());
                // A persistable grant keeps read/write access to this Uri after the app process
                // restarts.
                activity.getContentResolver().takePersistableUriPermission( uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (permissionCallback != null) {
                    permissionCallback.onGranted();
                }

            } else {
                if (permissionCallback != null) {
                    permissionCallback.onCancelled();
                }
            }
        }
    }


    /**
     * Follows the same outcome rules as handleSaveResult, reported to openCallback.
     */
    private void handleOpenResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            if(result.getData() != null) {
                Uri uri = result.getData().getData();
                Logger.log("load file uri "+uri.toString());
                if (openCallback != null) {
                    openCallback.onResult(true, uri);
                }
            } else {
                if (openCallback != null) {
                    openCallback.onResult(false,null);
                }
            }
        } else {
            if (openCallback != null) {
                openCallback.onResult(false,null);
            }
        }

    }

    /**
     * On RESULT_OK with a result Intent and a registered createCallback, copies the content of
     * pendingUri into the new document and then reports success. A null createCallback skips both
     * the copy and the report.
     */
    private void handleCreateResult(ActivityResult result) {

        if(result.getResultCode() == Activity.RESULT_OK) {
            if(result.getData() != null) {
                Uri uri = result.getData().getData();
                Logger.log("load file uri "+uri.toString());
                if (createCallback != null) {
                    // Copy happens only if DocumentFile.fromSingleUri returns non-null for
                    // pendingUri; otherwise the created document is reported as success untouched.
                    boolean hasSource = DocumentFile.fromSingleUri(activity,pendingUri) != null;
                    try {
                        // copy the pending document into the newly created one
                        if(hasSource) {
                            InputStream is = activity.getContentResolver().openInputStream(pendingUri);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            // Reads the whole source into memory in 8192-byte chunks until read
                            // returns -1. Memory use therefore grows with file size; a 20 MB
                            // source needs a 20 MB buffer.
                            for (int n; (n = is.read(buf)) != -1; ) bytes.write(buf, 0, n);
                            is.close();
                            byte[] data = bytes.toByteArray();

                            OutputStream os = activity.getContentResolver().openOutputStream(uri);
                            os.write(data);

                            os.close();
                            // The source is deleted only after the write and close have succeeded,
                            // so an exception during copying leaves the source in place.
                            DocumentFile.fromSingleUri(activity,pendingUri).delete();
                        }
                        createCallback.onResult(true, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The target document that the picker already created is not removed here.
                        createCallback.onResult(false, null);
                    }
                }
            } else {
                if (createCallback != null) {
                    createCallback.onResult(false,null);
                }
            }
        } else {
            if (createCallback != null) {
                createCallback.onResult(false,null);
            }
        }

    }


    /**
     * Queries the provider for the Uri and reads the first row: DISPLAY_NAME when that column
     * exists, otherwise the last path segment of the Uri. Returns an empty string when the query
     * gives no cursor or no rows. The try-with-resources statement closes the cursor.
     */
    public String getDisplayName(Activity activity, Uri uri) {
        String displayName = "";

        try (android.database.Cursor cursor = activity.getContentResolver().query(
                uri, null, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // Try to get display name
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                } else {
                    // Fallback to last path segment if display name not available
                    displayName = uri.getLastPathSegment();
                }

                Logger.log("Display Name: " + displayName);

                // Also get file size if needed
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    String size = cursor.getString(sizeIndex);
                }
            }
        }

        return displayName;
    }

    /**
     * Stores the callback before launching so that handleOpenResult can report to it.
     * CATEGORY_OPENABLE limits the choices to documents that can be opened as streams.
     */
    public void openDocument(String mime, OpenFileCallback callback) {
        this.openCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        openLauncher.launch(intent);
    }

    /**
     * fileName becomes the suggested file name; sourceUri is the copy source kept in pendingUri.
     */
    public void createDocument(String fileName,Uri sourceUri,String mime, CreateFileCallback callback) {
        // Set before launching because handleCreateResult reads it when the result arrives.
        pendingUri = sourceUri;
        this.createCallback = callback;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        createLauncher.launch(intent);
        // Runs as soon as the picker is launched, not when its result arrives.
        ProgressNotifier.INSTANCE.hide();
    }

    /**
     * Launches a create-document picker whose result handleSaveResult passes to saveCallback. No
     * data is copied here; the caller gets the new Uri to write to.
     */
    public void saveToExternalStorage(String fileName,String relativePath,String mime, SaveLocationCallback callback) {
        this.saveCallback = callback;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Set initial folder
        Uri initialUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + relativePath);
        intent.putExtra("android.content.extra.LOCAL_ONLY", true);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        saveLauncher.launch(intent);
    }

    /**
     * Registers the five launchers, each routing its result to the matching handler. activity must
     * already be set. AndroidX also requires registration before the activity reaches STARTED.
     * Calling this again replaces the launcher fields.
     */
    public void registerLaunchers() {
        saveLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (result) ->  handleSaveResult(result)
        );

        noopLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) ->  handleNoopResult(result)
        );

        folderLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) ->  handleFolderResult(result)
        );


        openLauncher = activity.registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                (result) ->  handleOpenResult(result)
        );

        createLauncher = activity.registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), (result) -> handleCreateResult(result)
        );
    }
}
