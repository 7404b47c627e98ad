/*
 * Serves bundled web resources over GET: a request to /web with a path parameter loads that
 * resource, and /favicon.ico loads favicon.ico. The bytes come from
 * DiscoverUtil.dataOfWebResource; a null result becomes a 404.
 */
package mobi.callavex.discover.httpd;

import java.io.ByteArrayInputStream;

import mobi.callavex.discover.utils.DiscoverUtil;

/**
 * Serves the static web resources and the favicon.
 */
public class WebResourceUriHandler extends BaseUriHandler {

	@Override
	public boolean isPasswordProtected() {
		// These resources are served without the password check that other handlers may require.
		return false;
	}

	@Override
	public void makeResponse() {
		String path = mRequest.getPath();
		String resourcePath;
		if ("/favicon.ico".equals(path)) {
			resourcePath = "favicon.ico";
		} else {
			// For /web, match has already required the path parameter, so a value is present here.
			resourcePath = mRequest.getParam("path");
		}
		
		byte[] buf = DiscoverUtil.dataOfWebResource(mContext, resourcePath);
		if (buf == null) {
			mResponseBody = null;
			mResponseHeaders = null;
			mResponseMimeType = "text/html; charset=utf-8";
			mResponseStatus = "404 Not Found";
		} else {
			mResponseBody = new ByteArrayInputStream(buf);
			mResponseHeaders = makeMapWithKeysAndValues("Content-Length",
					String.valueOf(buf.length));
			mResponseMimeType = "text/html; charset=utf-8";
			mResponseStatus = "200 OK";
		}
	}

	@Override
	public boolean match(HttpRequest request) {
		if ("GET".equals(request.getMethod())) {
			String path = request.getPath();
			if ("/web".equals(path)) {
				if (request.hasParam("path")) {
					return true;
				}
			} else if ("/favicon.ico".equals(path)) {
				return true;
			}
		}
		return false;
	}

}
