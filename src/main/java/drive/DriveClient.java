/*
 * Wraps a Drive v3 service built by createService. Each public method hands one or two blocking
 * REST calls to a shared thread pool and returns a Task that completes with the result or fails
 * with the thrown exception. Listing goes through list, which asks only for id and name and maps
 * each file to a DriveFileInfo, so callers only ever see those two fields. Folder ids from
 * createFolder or searchFolders feed listFiles and uploadFile.
 */
package drive;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import prefs.PreferenceStore;

/**
 * The Drive v3 calls of the backup screens. Each runs off the main thread and answers through a
 * Task, whose listeners run on the main thread.
 */
public class DriveClient {
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * Threads are made on demand and reused while idle; as daemons, they never keep the process
     * alive.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "drive");
        thread.setDaemon(true);
        return thread;
    });

    private final Drive service;

    public DriveClient(Drive service) {
        this.service = service;
    }

    /**
     * The service talks to the address in the "drive_root_url" setting, or to Drive itself when
     * that is empty. The account is the signed-in one; the sign-in here is a stand-in that hands
     * out no access token, so requests carry none.
     */
    public static Drive createService(Context context, GoogleSignInAccount account, String appName) {
        String rootUrl = PreferenceStore.getInstance(context, PreferenceStore.PrefKind.APP_DATA_PREF)
                .getString("drive_root_url");
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(rootUrl.isEmpty() ? Drive.DEFAULT_ROOT_URL : rootUrl)
                .setApplicationName(appName)
                .build();
    }

    /** The folders of that exact name. */
    public Task<List<DriveFileInfo>> searchFolders(String name) {
        // The query names no parent, so matching folders anywhere in the Drive are returned.
        return Tasks.call(EXECUTOR, () -> list(folderQuery(name)));
    }

    /** The files in the folder of that id. */
    public Task<List<DriveFileInfo>> listFiles(String folderId) {
        // Example: id "abc" gives the query 'abc' in parents and trashed=false, so trashed files
        // are left out.
        return Tasks.call(EXECUTOR, () -> list("'" + folderId + "' in parents and trashed=false"));
    }

    /**
     * The first folder of that name if there is one, so that every upload lands in the folder the
     * lists read; else a new one in the parent (the top folder when null).
     */
    public Task<DriveFileInfo> createFolder(String name, @Nullable String parentId) {
        return Tasks.call(EXECUTOR, () -> {
            List<DriveFileInfo> found = list(folderQuery(name));
            if (!found.isEmpty()) {
                return found.get(0);
            }
            File metadata = new File().setName(name).setMimeType(FOLDER_TYPE)
                    .setParents(Collections.singletonList(parentId == null ? "root" : parentId));
            return toInfo(service.files().create(metadata).setFields("id, name").execute());
        });
    }

    /** Uploads the file under its own name into the folder of that id. */
    public Task<DriveFileInfo> uploadFile(java.io.File file, String mimeType, String folderId) {
        return Tasks.call(EXECUTOR, () -> {
            File metadata = new File().setName(file.getName())
                    .setParents(Collections.singletonList(folderId));
            // FileContent streams the file from disk with the given MIME type; the fields "id,
            // name" keep the reply to what toInfo reads.
            return toInfo(service.files().create(metadata, new FileContent(mimeType, file))
                    .setFields("id, name").execute());
        });
    }

    /** Writes the content of the Drive file of that id into target. */
    public Task<Void> downloadFile(java.io.File target, String fileId) {
        return Tasks.call(EXECUTOR, () -> {
            // The stream is closed before the Task completes, so a listener can read target at
            // once.
            try (OutputStream out = new FileOutputStream(target)) {
                service.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(EXECUTOR, () -> {
            // A Drive v3 delete removes the file outright, without passing through the trash.
            service.files().delete(fileId).execute();
            return null;
        });
    }

    private static String folderQuery(String name) {
        // Example: "Backups" gives mimeType='application/vnd.google-apps.folder' and
        // name='Backups' and trashed=false.
        return "mimeType='" + FOLDER_TYPE + "' and name='" + name + "' and trashed=false";
    }

    private List<DriveFileInfo> list(String query) throws IOException {
        List<DriveFileInfo> found = new ArrayList<>();
        // Only the first page is read, up to 1000 entries; the "drive" space leaves out the app
        // data folder.
        for (File file : service.files().list().setQ(query).setSpaces("drive")
                .setFields("files(id, name)").setPageSize(1000).execute().getFiles()) {
            found.add(toInfo(file));
        }
        return found;
    }

    /**
     * Only id and name were requested, so those are the only fields filled in here.
     */
    private static DriveFileInfo toInfo(File file) {
        return new DriveFileInfo(file.getId(), file.getName());
    }
}
