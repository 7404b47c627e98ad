/*
 * Answers GET /info, with no password, with a one-line XML element holding a fixed name and the
 * size reported by DiscoverUtil.getExternalStorageAvailableSize.
 */
package mobi.callavex.discover.httpd;

import java.io.ByteArrayInputStream;

import mobi.callavex.discover.utils.DiscoverUtil;

public class InfoUriHandler extends BaseUriHandler {

    @Override
    public boolean isPasswordProtected() {
        return false;
    }

    @Override
    public boolean match(HttpRequest request) {
        return request.getMethod().equals("GET") && request.getPath().equals("/info");
    }

    @Override
    public void makeResponse() {
        mResponseMimeType = HttpConstants.MIME_XML;
        mResponseStatus = HttpConstants.HTTP_OK;

        String xml = String.format("<info "
                + "name=\"T-Mobile G1\" "
                + "available-bytes=\"%1$d\"/>\r\n", DiscoverUtil.getExternalStorageAvailableSize());

        // Content-Length is taken from this encoded byte count, so the whole body is sent.
        byte[] data = xml.getBytes();

        mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(data.length));
        mResponseBody = new ByteArrayInputStream(data);
    }

}
