package mobi.callavex.discover.httpd;

import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.ServerUtil;

/**
 * The webdav 'UNLOCK' command. The webdav client will send this command to
 * un-lock a locked resource.
 */
public class WebDavUnlockHandler extends BaseUriHandler {

	/**
	 * Get the Lock-Token header's value, then unlock the corresponding lock
	 * data.
	 */
	@Override
	public void makeResponse() {
		// The lock is stored under the bare token, without the angle brackets or the
		// opaquelocktoken: prefix.
		String token = mRequest.getHeader("Lock-Token");
		token = DiscoverUtil.trim(token.trim(), '<');
		token = DiscoverUtil.trim(token, '>');
		String prefix = "opaquelocktoken:";
		int index = token.indexOf(prefix);
		// The prefix is removed only when the token starts with it, so "opaquelocktoken:abc"
		// becomes "abc".
		if (index == 0) {
			token = token.substring(index + prefix.length());
		}
		ServerUtil.getServer().removeLockInfo(token);
		mResponseBody = null;
		mResponseHeaders = null;
		mResponseMimeType = "text/xml; charset=utf-8";
		// 204 is returned whether or not a lock was removed.
		mResponseStatus = "204 No Content";
	}

	/**
	 * Returns true if the request's method is "UNLOCK".
	 */
	@Override
	public boolean match(HttpRequest request) {
		return "UNLOCK".equals(request.getMethod());
	}
}
