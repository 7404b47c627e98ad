/*
 * Handles GET /createdir by making a folder named by the "newname" parameter inside the "dir"
 * folder under Constants.ROOT. A folder that is made is announced by broadcast with its full path.
 * The reply is always 200 with an HTML listing from DiscoverUtil.listFile, whether or not a folder
 * was made.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

public class CreateDirUriHandler extends BaseUriHandler {
    @Override
    public void makeResponse() {
        final File parentDir = new File(Constants.ROOT, mRequest.getParam("dir"));
        final File newDir = new File(parentDir, mRequest.getParam("newname"));
        // mkdirs also makes any missing parent folders, and returns false when the folder already
        // exists, so no broadcast is sent then; a name such as "../x" that resolves outside the
        // root is refused before anything is created.
        if (isInside(newDir, new File(Constants.ROOT, "")) && newDir.mkdirs()) {
            final Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.created");
            intent.putExtra("full_path", newDir.getAbsolutePath());
            mContext.sendBroadcast(intent);
        }
        mResponseMimeType = "text/html; charset=utf-8";
        mResponseStatus = "200 OK";
        final byte[] body = DiscoverUtil.listFile(mContext, mRequest);
        mResponseBody = new ByteArrayInputStream(body);
        mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(body.length));
    }

    @Override
    public boolean match(HttpRequest request) {
        return "GET".equals(request.getMethod()) && "/createdir".equals(request.getPath()) && request.hasParam("dir")
                && request.hasParam("newname");
    }

    /**
     * Canonical paths resolve "." and ".."; the base gets a trailing separator, so a sibling such
     * as root2 does not count as inside root.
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
