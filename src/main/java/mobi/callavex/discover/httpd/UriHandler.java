/*
 * Contract for one HTTP route: match decides whether a handler takes a request, setContext and
 * setHttpRequest supply its inputs, pushData streams a request body, and makeResponse fills in the
 * status, MIME type, headers and body that the getters return.
 */
package mobi.callavex.discover.httpd;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

public interface UriHandler {
    public boolean isAuthenticated();
    public boolean isPasswordProtected();
    public UriHandler copy();
    public void resetForReuse();
    public void setContext(Context context);
    public void setHttpRequest(HttpRequest request);
    public boolean match(HttpRequest request);
    public void makeResponse();
    public void pushData(byte[] buffer, int offset, int length);
    public String getResponseStatus();
    public String getResponseMimeType();
    public InputStream getResponseBody();
    public Map<String, String> getResponseHeaders();
}
