/*
 * Creates a Dropbox client whose requests are authorised by a DropboxCredential. The public
 * constructors wrap an access token in a credential and pass a CredentialSession to the base
 * class, where it becomes the shared RawClient. That session rewrites the auth header on each
 * request from the credential's current token. It can also refresh the token through the
 * credential and report the new token's lifetime.
 */
package app.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestUtil;

import app.dropbox.common.RootPath;
import app.dropbox.http.HttpTransport;
import app.dropbox.oauth.DropboxCredential;
import app.dropbox.oauth.TokenResult;
import app.dropbox.request.DropboxHost;
import app.dropbox.request.RequestConfig;

import java.util.List;

public class DropboxClient extends DropboxBase {
    public DropboxClient(RequestConfig requestConfig, String accessToken) {
        this(requestConfig, accessToken, DropboxHost.DEFAULT, null);
    }

    public DropboxClient(RequestConfig requestConfig, String accessToken, DropboxHost host, String userId) {
        this(requestConfig, new DropboxCredential(accessToken), host, userId, (RootPath)null);
    }

    private DropboxClient(RequestConfig requestConfig, DropboxCredential credential, DropboxHost host, String userId, RootPath pathRoot) {
        super(new DropboxClient.CredentialSession(requestConfig, credential, host, userId, pathRoot));
    }

    private static final class CredentialSession extends RawClient {
        private final DropboxCredential credential;

        CredentialSession(RequestConfig requestConfig, DropboxCredential credential, DropboxHost host, String userId, RootPath pathRoot) {
            super(requestConfig, host, userId, pathRoot);
            // The credential is checked after the superclass constructor has already run, so a
            // null credential still fails construction with a NullPointerException named
            // "credential".
            if (credential == null) {
                throw new NullPointerException("credential");
            } else {
                this.credential = credential;
            }
        }

        @Override
        protected void addHeaders(List<HttpTransport.Header> headers) {
            // Any existing auth header is removed first, so after a refresh the new token replaces
            // the old one instead of a second header being sent.
            DbxRequestUtil.removeAuthHeader(headers);
            DbxRequestUtil.addAuthHeader(headers, this.credential.accessToken());
        }

        @Override
        boolean hasAccessToken() {
            // True only when the credential holds a refresh token; shouldRefresh depends on this,
            // so without a refresh token no refresh is ever requested.
            return this.credential.refreshToken() != null;
        }

        @Override
        boolean shouldRefresh() {
            return this.hasAccessToken() && this.credential.needsRefresh();
        }

        @Override
        public TokenResult refreshAccessToken() throws DbxException {
            this.credential.refresh(this.host());
            // Lifetime is the remaining milliseconds divided by 1000 with truncation: an expiry
            // 90,500 ms from now gives 90 seconds.
            return new TokenResult(this.credential.accessToken(), (this.credential.expiresAt() - System.currentTimeMillis()) / 1000L);
        }
    }
}
