/*
 * Parses a Digest Authorization header into nine public string fields, which isAuthenticated reads
 * to check the nonce, nc and response. Each field starts as an empty string, so a missing header
 * or parameter leaves "" rather than null. Keys other than these nine are dropped.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;

import mobi.callavex.discover.utils.DiscoverUtil;

class HttpAuthorizationRequest {
    public String username = "";
    public String realm = "";
    public String nonce = "";
    public String algorithm = "";
    public String qop = "";
    public String uri = "";
    public String cnonce = "";
    public String nc = "";
    public String response = "";

    /**
     * Parses the fields of a Digest "Authorization" header.
     *
     * @param request
     */
    public HttpAuthorizationRequest(HttpRequest request) {
        final String authInfo = request.getHeader("Authorization");
        if (!TextUtils.isEmpty(authInfo)) {
            // The header is split on '|', and only the first piece that starts with "Digest "
            // (case-sensitive) is parsed; the break stops there.
            final String[] values = authInfo.split("\\|");
            for (String value : values) {
                if (value.startsWith("Digest ")) {
                    // Parameters are split on the commas outside quoted values, so a uri may hold one.
                    final String[] params = value.substring("Digest ".length())
                            .split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                    // A comma splits only when an even number of quotes follows it. In
                    // uri="/get?a,b", nc=00000001 the first comma has one quote after it and is
                    // kept, while the second has none and splits.
                    for (String param : params) {
                        // The value is cut at the first '=', so a value containing '=' keeps it;
                        // keys match in any case, a piece with no '=' is skipped, and a repeated
                        // key overwrites the earlier one.
                        final int index = param.indexOf('=');
                        if (index != -1) {
                            final String k = param.substring(0, index).trim();
                            final String v = param.substring(index + 1).trim();
                            if ("realm".equalsIgnoreCase(k)) {
                                realm = DiscoverUtil.trim(v, '"');
                            } else if ("algorithm".equalsIgnoreCase(k)) {
                                algorithm = DiscoverUtil.trim(v, '"');
                            } else if ("username".equalsIgnoreCase(k)) {
                                username = DiscoverUtil.trim(v, '"');
                            } else if ("qop".equalsIgnoreCase(k)) {
                                qop = DiscoverUtil.trim(v, '"');
                            } else if ("uri".equalsIgnoreCase(k)) {
                                uri = DiscoverUtil.trim(v, '"');
                            } else if ("nonce".equalsIgnoreCase(k)) {
                                nonce = DiscoverUtil.trim(v, '"');
                            } else if ("cnonce".equalsIgnoreCase(k)) {
                                cnonce = DiscoverUtil.trim(v, '"');
                            } else if ("nc".equalsIgnoreCase(k)) {
                                nc = DiscoverUtil.trim(v, '"');
                            } else if ("response".equalsIgnoreCase(k)) {
                                response = DiscoverUtil.trim(v, '"');
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
