/*
 * Answers OPTIONS with a fixed header set and no body, advertising WebDAV classes 1 and 2 and the
 * methods served.
 */
package mobi.callavex.discover.httpd;

public class WebDavOptionsHandler extends BaseUriHandler {

	@Override
	public void makeResponse() {
		mResponseStatus = "200 OK";
		mResponseMimeType = "text/html; charset=utf-8";
		mResponseBody = null;
		// The arguments alternate between key and value, so each pair below becomes one response
		// header.
		mResponseHeaders = makeMapWithKeysAndValues(
				"X-Whoami", "name=TMobile G1;brand=Discover Server;platform=G1;version=1.0;owner=tester",
				"X-Support", "simple-protocol;",
				"Dav", "1,2",
				"Allow", "OPTIONS,PROPFIND,PROPPATCH,GET,PUT,DELETE,COPY,MOVE,MKCOL,LOCK,UNLOCK",
				"X-Allow", "DOWNLOAD,VIEW",
				"MS-Author-Via", "DAV"
				);
	}

	@Override
	public boolean match(HttpRequest request) {
		return "OPTIONS".equals(request.getMethod());
	}

}
