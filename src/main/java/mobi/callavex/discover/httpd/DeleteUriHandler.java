/*
 * Handles GET /delete by deleting the file or folder named by the "path" parameter under
 * Constants.ROOT, and broadcasts its full path when the delete succeeds. It then answers 200 with
 * an HTML listing built by DiscoverUtil.listFile from the request's parameters, with "dir"
 * replaced.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class DeleteUriHandler extends BaseUriHandler {
    @Override
    public void makeResponse() {
        final String path = mRequest.getParam("path");
        final File file = new File(Constants.ROOT, path);
        // File.delete removes only files and empty folders and returns false for anything else, so
        // a folder with contents stays in place; no broadcast is sent, but the listing is still
        // returned.
        if (isInside(file, new File(Constants.ROOT, "")) && file.delete()) {
            final Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.deleted");
            intent.putExtra("full_path", file.getAbsolutePath());
            mContext.sendBroadcast(intent);
        }
        // The listing here is built from the parameter map rather than from the request, so "dir"
        // can be set to DiscoverUtil.deleteLastPathComponent of the path before listFile reads it.
        final Map<String, String> params = mRequest.getParams();
        // list the parent directory of the deleted file
        params.put("dir", DiscoverUtil.deleteLastPathComponent(path));
        final byte[] body = DiscoverUtil.listFile(mContext, params);
        mResponseBody = new ByteArrayInputStream(body);
        mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(body.length));
        mResponseMimeType = "text/html; charset=utf-8";
        mResponseStatus = "200 OK";
    }

    @Override
    public boolean match(HttpRequest request) {
        return "GET".equals(request.getMethod()) && "/delete".equals(request.getPath()) && request.hasParam("path");
    }

    /**
     * Both paths are made canonical so "." and ".." cannot step out; if either cannot be resolved,
     * the file is treated as outside.
     */
    private static boolean isInside(File file, File base) {
        try {
            final String basePath = base.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
