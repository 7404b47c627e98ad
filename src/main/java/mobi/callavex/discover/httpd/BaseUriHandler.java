package mobi.callavex.discover.httpd;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

import org.apache.commons.codec.digest.DigestUtils;

abstract class BaseUriHandler implements UriHandler {
    /**
     * LinkedHashMap keeps insertion order, so the first entry its iterator returns is the oldest
     * nonce. The map is static, so every handler instance shares the same set of issued nonces.
     */
    private static Map<String, Map<String, Integer>> mNonceCache = new LinkedHashMap<String, Map<String, Integer>>();
    protected Context mContext;
    protected HttpRequest mRequest;
    protected InputStream mResponseBody;
    protected Map<String, String> mResponseHeaders;
    protected String mResponseMimeType;
    protected String mResponseStatus;
    /**
     * Returns a random UUID string and records it so isAuthenticated will accept it, with the
     * highest nonce count accepted for each client nonce (cnonce) used with it. At most 50 are
     * kept: the 51st call evicts the first nonce issued, which is then refused.
     */
    public static String generateNonce() {
        final String nonce = UUID.randomUUID().toString();
        synchronized (mNonceCache) {
            mNonceCache.put(nonce, new HashMap<String, Integer>());
            // keep only the most recent nonces, drop the oldest one
            if (mNonceCache.size() > 50) {
                final Iterator<Map.Entry<String, Map<String, Integer>>> i = mNonceCache.entrySet().iterator();
                if (i.hasNext()) {
                    i.next();
                    i.remove();
                }
            }
        }
        return nonce;
    }

    @Override
    public boolean isAuthenticated() {
        // A missing Authorization header leaves username empty. The username must match even when
        // no password is set.
        final HttpAuthorizationRequest auth = new HttpAuthorizationRequest(mRequest);
        if (!PrefUtil.getFileAccessUsername().equals(auth.username)) {
            return false;
        }
        final String password = PrefUtil.getFileAccessPassword();
        if (TextUtils.isEmpty(password)) {
            // password protection is turned off
            return true;
        }
        // Every connection has its own handler, so the highest nc accepted for an issued nonce and
        // a cnonce is kept with the nonce itself, and a request sent again is refused on any
        // connection. A client that starts a new cnonce counts from 1 again.
        synchronized (mNonceCache) {
            final Map<String, Integer> counts = mNonceCache.get(auth.nonce);
            if (counts == null) {
                return false;
            }
            // the highest nc accepted so far; a request must send a larger one
            final int lastNc = counts.containsKey(auth.cnonce) ? counts.get(auth.cnonce) : 0;
            // prevent packet replay
            int nc = DiscoverUtil.getInt(16, auth.nc);
            // nc is read as hex and must strictly increase for each nonce and cnonce. It is stored
            // before the digest is checked, so a request with a wrong response still uses up its nc.
            if (nc <= lastNc) {
                return false;
            }
            counts.put(auth.cnonce, nc);
        }

        final String HA1str = String.format("%1$s:%2$s:%3$s", auth.username, auth.realm, password);
        final String HA2str = String.format("%1$s:%2$s", mRequest.getMethod(), auth.uri);
        /**
         * A1 = unq(username-value) ":" unq(realm-value) ":" passwd
         */
        final String HA1 = DiscoverUtil.bytesToHexStringWithoutSpace(DigestUtils.md5(DiscoverUtil.getUTF8Bytes(HA1str)));
        /**
         * A2 = Method ":" digest-uri-value
         */
        final String HA2 = DiscoverUtil.bytesToHexStringWithoutSpace(DigestUtils.md5(DiscoverUtil.getUTF8Bytes(HA2str)));
        /**
         * response = MD5(HA1 ":" nonce ":" nc ":" cnonce ":" qop ":" HA2)
         */
        final String responseStr = String.format("%1$s:%2$s:%3$s:%4$s:%5$s:%6$s", HA1, auth.nonce, auth.nc, auth.cnonce, auth.qop,
                HA2);
        // The raw nc string is hashed, not the parsed number, so the result matches what the
        // client computed.
        final String response = DiscoverUtil.bytesToHexStringWithoutSpace(DigestUtils.md5(DiscoverUtil.getUTF8Bytes(responseStr)));
        return response.equals(auth.response);
    }

    @Override
    public boolean isPasswordProtected() {
        return true;
    }

    /**
     * Replay tracking is kept in the nonce cache, not in the handler.
     */
    @Override
    public void resetForReuse() {
        mContext = null;
        mRequest = null;
        mResponseBody = null;
        mResponseHeaders = null;
        mResponseMimeType = null;
        mResponseStatus = null;
    }

    @Override
    public void setHttpRequest(HttpRequest request) {
        mRequest = request;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public UriHandler copy() {
        // Makes a fresh instance through the no-arg constructor without copying request state.
        // Returns null if construction fails.
        UriHandler clone = null;
        try {
            clone = (UriHandler) getClass().newInstance();
        } catch (Exception e) {
            // just ignore
        }
        return clone;
    }

    /**
     * The RFC 1123 HTTP-date pattern, in GMT, with English day and month names whatever the
     * device's time zone and locale are.
     */
    protected static SimpleDateFormat newHttpDateFormat() {
        final SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

    /**
     * Whether the file, once "." and ".." are resolved, is the root folder or lies inside it.
     */
    protected static boolean isUnderRoot(File file) {
        try {
            String root = new File(Constants.ROOT, "").getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Arguments are key, value pairs. An odd count throws on the last key, and a repeated key
     * keeps its later value.
     */
    protected Map<String, String> makeMapWithKeysAndValues(String... keysAndValues) {
        final Map<String, String> headers = new HashMap<String, String>();
        for (int i = 0, length = keysAndValues.length; i < length; i += 2) {
            headers.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return headers;
    }

    protected void appendKeysAndValues(Map<String, String> map, String... keysAndValues) {
        for (int i = 0, length = keysAndValues.length; i < length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    public void pushData(byte[] buf, int start, int length) {
        // just ignore
    }

    @Override
    public InputStream getResponseBody() {
        return mResponseBody;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    @Override
    public String getResponseMimeType() {
        return mResponseMimeType;
    }

    @Override
    public String getResponseStatus() {
        return mResponseStatus;
    }
}
