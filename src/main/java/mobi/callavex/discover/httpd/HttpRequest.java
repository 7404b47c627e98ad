/*
 * Holds one parsed request: its method, its path, headers keyed by lowercase name, and decoded
 * query parameters. A header repeated in one request is joined with "|", and getHeader returns ""
 * rather than null for an absent name.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private String mMethod;

    private String mPath;

    private Map<String, String> mHeaders;
    
    private Map<String, String> mParams;

    public HttpRequest() {
        mHeaders = new HashMap<String, String>();
        mParams = new HashMap<String, String>();
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getHeader(String name) {
        String v = mHeaders.get(name.toLowerCase());
        return v == null ? "" : v;
    }

    public boolean hasHeader(String name) {
        return !TextUtils.isEmpty(getHeader(name.toLowerCase()));
    }
    
    public boolean hasParam(String name) {
        return !TextUtils.isEmpty(getParam(name));        
    }

    /**
     * Returns the map's value, which is null for an absent name; hasParam treats null and empty
     * alike.
     */
    public String getParam(String name) {
        String v = "";
        if (mParams != null)
            v = mParams.get(name);
        return v;
    }

    /**
     * Adding Accept: a and then ACCEPT: b stores "a|b" under the key accept.
     */
    public void addHeader(String name, String value) {
        name = name.toLowerCase();
        String existing = mHeaders.get(name);
        if (existing == null) {
            mHeaders.put(name, value);
        } else {
            mHeaders.put(name, existing + "|" + value);
        }
    }
    
    public void addParam(String name, String value) {
        if (mParams == null)
            mParams = new HashMap<String, String>();
        mParams.put(name, value);
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
