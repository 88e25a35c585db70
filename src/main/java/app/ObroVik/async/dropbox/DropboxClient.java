/*
 * init copies the setting into a static field that every later getClient call reads, so a changed
 * setting takes effect only after init runs again. Before any init call the field is empty, and
 * clients use the library's default requestor.
 */
package app.ObroVik.async.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import prefs.PreferenceStore;
import standin.DropboxHttpRequestorStandIn;

/**
 * Builds the Dropbox API client for an access token. The "dropbox_server_url" setting, when it is
 * not empty, sends the client's calls to that server instead of Dropbox's.
 */
public class DropboxClient {
    private static String serverUrl = "";

    /** Reads the server setting; the fragment calls it before it builds clients. */
    public static void init(Context context) {
        serverUrl = PreferenceStore.getInstance(context, PreferenceStore.PrefKind.APP_DATA_PREF).getString("dropbox_server_url");
    }

    public static DbxClientV2 getClient(String accessToken) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("ObroVik");
        if (!serverUrl.isEmpty()) {
            config.withHttpRequestor(new DropboxHttpRequestorStandIn(serverUrl));
        }
        // The request config is built fresh on each call, so each client uses the server setting
        // as it stood then.
        return new DbxClientV2(config.build(), accessToken);
    }
}
