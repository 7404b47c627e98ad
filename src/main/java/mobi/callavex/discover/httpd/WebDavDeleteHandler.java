/*
 * Handles WebDAV DELETE for a path under Constants.ROOT and answers with a status only, never a
 * body: 404 when the file is missing or outside the root, 403 when deletion fails, and 200 after a
 * successful delete.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.File;

import mobi.callavex.discover.Constants;

public class WebDavDeleteHandler extends BaseUriHandler {
    @Override
    public void makeResponse() {
        File file = new File(Constants.ROOT, mRequest.getPath());
        if (!file.exists() || !isUnderRoot(file)) {
            mResponseBody = null;
            mResponseHeaders = null;
            mResponseMimeType = "text/xml; charset=utf-8";
            mResponseStatus = "404 Not Found";
        } else {
            // File.delete removes a file or an empty directory; on success, a broadcast carries
            // the deleted file's absolute path.
            if (file.delete()) {
                mResponseBody = null;
                mResponseHeaders = null;
                mResponseMimeType = "text/xml; charset=utf-8";
                mResponseStatus = "200 OK";

                Intent intent = new Intent(
                        "mobi.callavex.discover.broadcast.file.did.deleted");
                intent.putExtra("full_path",
                        file.getAbsolutePath());
                mContext.sendBroadcast(intent);
            } else {
                mResponseBody = null;
                mResponseHeaders = null;
                mResponseMimeType = "text/xml; charset=utf-8";
                mResponseStatus = "403 Forbidden";
            }
        }
    }

    @Override
    public boolean match(HttpRequest request) {
        return "DELETE".equals(request.getMethod());
    }
}
