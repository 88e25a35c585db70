/*
 * Base for uploads returning R, with error type E and exception X: subclasses supply buildRequest,
 * and upload takes a fresh request from it on every call and streams the input through it,
 * reporting progress to the listener.
 */
package app.dropbox;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;

import app.dropbox.request.UploadRequest;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUploader<R, E, X extends DbxApiException> {

    public abstract UploadRequest<R, E, X> buildRequest() throws DbxException;

    /**
     * Builds a new request and uploads the given stream with it.
     */
    public R upload(InputStream input, IOUtil.ProgressListener progressListener) throws X, DbxException, IOException {
        return buildRequest().upload(input, progressListener);
    }

}
