/*
 * Answers any request with a fixed 404 HTML page and needs no password, because match accepts
 * everything.
 */
package mobi.callavex.discover.httpd;

import java.io.ByteArrayInputStream;

public class UnknownUriHandler extends BaseUriHandler {

    @Override
    public boolean isPasswordProtected() {
        return false;
    }

    @Override
    public boolean match(HttpRequest request) {
        return true;
    }

    @Override
    public void makeResponse() {
        mResponseMimeType = "text/html; charset=utf-8";
        mResponseStatus = "404 Not Found";
        // Content-Length is the byte length of the page in the platform default charset.
        byte[] data = "<html><body>404 Not Found</body></html>".getBytes();
        mResponseHeaders = makeMapWithKeysAndValues(
                "Content-Length", String.valueOf(data.length));
        mResponseBody = new ByteArrayInputStream(data);
    }
}
