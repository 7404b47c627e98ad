/*
 * Serves the file-manager web UI and directory listings over HTTP GET. match accepts "/",
 * "/noflash", "/filemanager_help" and "/crossdomain.xml", and accepts "/list" only when it carries
 * a dir parameter. makeResponse then picks a body by path: the page from a web resource, the help
 * page from a raw resource, a fixed cross-domain policy built inline, or DiscoverUtil.listFile for
 * every other matched path. Each branch sets the status, MIME type, a Content-Length header and a
 * byte-array body.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;

import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DiscoverUtil;

public class ListFileUriHandler extends BaseUriHandler {

    @Override
    public boolean isPasswordProtected() {
        // Only the help page and the cross-domain policy are open without a password; "/",
        // "/noflash" and "/list" require it.
        String path = mRequest.getPath();
        return !"/filemanager_help".equals(path) && !"/crossdomain.xml".equals(path);
    }

    @Override
    public void makeResponse() {
        String path = mRequest.getPath();
        if ("/".equals(path)) {
            mResponseMimeType = "text/html; charset=utf-8";
            mResponseStatus = "200 OK";
            byte[] data = DiscoverUtil.dataOfWebResource(mContext, "FileManager.html");
            // If the resource can't be read, the status stays 200 but the headers and body are
            // left null.
            if (null == data) {
                mResponseHeaders = null;
                mResponseBody = null;
            } else {
                mResponseHeaders = makeMapWithKeysAndValues(
                        "Content-Length", String.valueOf(data.length));
                mResponseBody = new ByteArrayInputStream(data);
            }
        } else if ("/filemanager_help".equals(path)) {
            mResponseMimeType = "text/html; charset=utf-8";
            mResponseStatus = "200 OK";
            byte[] data = DiscoverUtil.dataOfRawResource(mContext, R.raw.filemanager_help);
            if (null == data) {
                mResponseHeaders = null;
                mResponseBody = null;
            } else {
                mResponseHeaders = makeMapWithKeysAndValues(
                        "Content-Length", String.valueOf(data.length));
                mResponseBody = new ByteArrayInputStream(data);
            }
        } else if ("/crossdomain.xml".equals(path)) {
            mResponseMimeType = "text/xml; charset=utf-8";
            mResponseStatus = "200 OK";
            String data = "<?xml version=\"1.0\"?><cross-domain-policy></cross-domain-policy>";
            byte[] dataBytes = data.getBytes();
            mResponseHeaders = makeMapWithKeysAndValues("Content-Length",
                    String.valueOf(dataBytes.length));
            mResponseBody = new ByteArrayInputStream(dataBytes);
        } else {
            // Reached by "/list" and also by "/noflash", which has no branch of its own and so
            // gets a listing too. A missing or empty format means html, only "xml" changes the
            // MIME type, and the whole request is handed to listFile.
            String format = mRequest.getParam("format");
            if (TextUtils.isEmpty(format)) {
                format = "html";
            }

            if ("xml".equals(format)) {
                mResponseMimeType = "text/xml; charset=utf-8";
            } else {
                mResponseMimeType = "text/html; charset=utf-8";
            }
            mResponseStatus = "200 OK";
            byte[] result = DiscoverUtil.listFile(mContext, mRequest);
            mResponseBody = new ByteArrayInputStream(result);
            mResponseHeaders = makeMapWithKeysAndValues("Content-Length",
                    String.valueOf(result.length));
        }
    }

    @Override
    public boolean match(HttpRequest request) {
        if ("GET".equals(request.getMethod())) {
            String path = request.getPath();
            // "/list" without a dir parameter falls through to false.
            if ("/list".equals(path)) {
                if (request.hasParam("dir")) {
                    return true;
                }
            } else if ("/".equals(path)
                    || "/noflash".equals(path)
                    || "/filemanager_help".equals(path)
                    || "/crossdomain.xml".equals(path)) {
                return true;
            }
        }
        return false;
    }
}
