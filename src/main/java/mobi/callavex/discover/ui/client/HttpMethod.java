/*
 * Lets an Apache HttpClient request carry a body under any method name: getMethod returns the
 * given name, and getURI parses the stored URL.
 */
package mobi.callavex.discover.ui.client;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpMethod extends HttpEntityEnclosingRequestBase {
	private String mUrl;
	private String mMethod;

	public HttpMethod(String url, String method) {
		mUrl = url;
		mMethod = method;
	}

	@Override
	public String getMethod() {
		return mMethod;
	}

	@Override
	public URI getURI() {
		// The URL is parsed on every call, and URI.create throws IllegalArgumentException for a
		// malformed string, so a bad URL fails here rather than in the constructor.
		return URI.create(mUrl);
	}
}
