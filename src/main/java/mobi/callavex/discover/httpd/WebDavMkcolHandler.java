/*
 * Creates a directory under Constants.ROOT for a WebDAV MKCOL request and maps each outcome to a
 * status. The statuses are 403 outside the root, 405 if it exists, 409 if the parent is missing,
 * 201 on success and 507 when mkdirs fails, always with an empty body. On success, a broadcast
 * with the absolute path announces the new folder.
 */
package mobi.callavex.discover.httpd;

import android.content.Intent;

import java.io.File;

import mobi.callavex.discover.Constants;

public class WebDavMkcolHandler extends BaseUriHandler {

	@Override
	public void makeResponse() {
		File dir = new File(Constants.ROOT, mRequest.getPath());
		if (!isUnderRoot(dir)) {
			mResponseBody = null;
			mResponseHeaders = null;
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseStatus = "403 Forbidden";
		} else if (dir.exists()) {
			mResponseBody = null;
			mResponseHeaders = null;
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseStatus = "405 Method Not Allowed";
		} else {
			File parent = dir.getParentFile();
			// The parent check means mkdirs only ever adds the last level, so a request for a/b/c
			// without a/b gets 409 instead of several new directories.
			if (!parent.exists()) {
				mResponseBody = null;
			 	mResponseHeaders = null;
				mResponseMimeType = "text/xml; charset=utf-8";
				mResponseStatus = "409 Conflict";
			} else {
				if (dir.mkdirs()) {
					mResponseBody = null;
					mResponseHeaders = null;
					mResponseMimeType = "text/xml; charset=utf-8";
					mResponseStatus = "201 Created";

					// broadcast the new directory
					Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.created");
					intent.putExtra("full_path", dir.getAbsolutePath());
					mContext.sendBroadcast(intent);
				} else {
					mResponseBody = null;
					mResponseHeaders = null;
					mResponseMimeType = "text/xml; charset=utf-8";
					mResponseStatus = "507 Insufficient Storage";
				}
			}
		}
	}
	
	@Override
	public boolean match(HttpRequest request) {
		return "MKCOL".equals(request.getMethod());
	}	
}
