// Stand-in for the Dropbox SDK's HTTPS transport when the "dropbox_server_url" setting is set: the
// SDK's StandardHttpRequestor (which pins Dropbox's TLS certificates) with every https://HOST of
// Dropbox's API hosts replaced by that setting's local address (DropboxServerStandIn), over http.
package standin;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DropboxHttpRequestorStandIn extends StandardHttpRequestor {

    private final String serverUrl;

    public DropboxHttpRequestorStandIn(String serverUrl) {
        super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        this.serverUrl = serverUrl;
    }

    @Override
    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
        return super.prepRequest(url.replaceFirst("^https://[^/]+", serverUrl), headers, streaming);
    }
}
