/*
 * Handles WebDAV LOCK requests. pushData collects the request body, and makeResponse parses it as
 * lock info. It then either creates a new lock or refreshes an existing one named by the If
 * header, and answers with a lockdiscovery XML document. Lock state is kept in the server object
 * reached through ServerUtil. resetForReuse drops the buffer so that a reused handler never mixes
 * two request bodies.
 */
package mobi.callavex.discover.httpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import mobi.callavex.discover.httpd.beans.LockInfo;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.ServerUtil;

public class WebDavLockHandler extends BaseUriHandler {

	/**
	 * Raw request body bytes; this stays null when no body arrived, and makeResponse then parses
	 * an empty string.
	 */
	private ByteArrayOutputStream mBuffer;

	@Override
	public void resetForReuse() {
		mBuffer = null;
		super.resetForReuse();
	}
	
	@Override
	public void pushData(byte[] buf, int start, int length) {
		if (mBuffer == null) mBuffer = new ByteArrayOutputStream();
		mBuffer.write(buf, start, length);
	}
	
	@Override
	public void makeResponse() {
		String xml;
		if (mBuffer == null) xml = "";
		else xml = DiscoverUtil.getUTF8String(mBuffer.toByteArray());
		
		LockInfo info = XMLParser.parseLockInfo(xml);
		
		mResponseBody = null;
		mResponseHeaders = null;
		mResponseMimeType = "text/xml; charset=utf-8";
		mResponseStatus = "200 OK";
		
		boolean bRefresh = false;
		
		// With no parsable lock body, the request is treated as a refresh, and the If header must
		// name an existing lock's token or the answer is 412.
		if (info == null) {
			String ifString = mRequest.getHeader("If");
			if (ifString == null) {
				mResponseStatus = "412 Precondition Failed";
			} else {
				// Each wrapping character is trimmed in turn, and the check below accepts the
				// token only if its prefix then starts the string.
				ifString = ifString.trim();
				ifString = DiscoverUtil.trim(ifString, '(');
				ifString = DiscoverUtil.trim(ifString, ')');
				ifString = DiscoverUtil.trim(ifString, '<');
				ifString = DiscoverUtil.trim(ifString, '>');
				String token = "opaquelocktoken:";
				int pos = ifString.indexOf(token);
				// Only a prefix at position 0 counts; the text after it is the token looked up on
				// the server.
				if (pos == 0) {
					bRefresh = true;
					token = ifString.substring(pos + token.length());
					info = ServerUtil.getServer().getLockInfo(token);
				}
				if (info == null) {
					mResponseStatus = "412 Precondition Failed";
				}
			}
		}
		
		// A refresh returns the existing lock as it is, while a new lock gets the path, the depth
		// and a random UUID token, or 423 if the path is already locked.
		if (!bRefresh && info != null) {
			info.path = mRequest.getPath();
			info.infinite = "infinity".equalsIgnoreCase(mRequest.getHeader("Depth"));
			
			if (ServerUtil.getServer().isLocked(info.path)) {
				mResponseStatus = "423 Locked";
			} else {
				info.token = UUID.randomUUID().toString();
				ServerUtil.getServer().addLockInfo(info);
			}
		}

		// This branch is reached only with a non-null info, because every path that leaves info
		// null also sets 412.
		if (mResponseStatus == "200 OK") {
			StringBuilder buf = new StringBuilder();
			buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			buf.append("<D:prop xmlns:D=\"DAV:\">");
			buf.append("<D:lockdiscovery>");
			buf.append("<D:activelock>");
			buf.append("<D:locktype>");
			buf.append(info.write ? "<D:write/>" : "");
			buf.append("</D:locktype>");
			buf.append("<D:lockscope>");
			buf.append(info.exclusive ? "<D:exclusive/>" : "<D:shared/>");
			buf.append("</D:lockscope>");
			buf.append("<D:depth>");
			buf.append(info.infinite ? "Infinity" : "0");
			buf.append("</D:depth>");
			buf.append("<D:owner><D:href>");
			buf.append(info.owner);
			buf.append("</D:href></D:owner>");
			// The timeout is fixed at 604800 seconds, seven days, whatever the request asked for.
			buf.append("<D:timeout>Second-604800</D:timeout>");
			buf.append("<D:locktoken><D:href>opaquelocktoken:");
			buf.append(info.token);
			buf.append("</D:href></D:locktoken>");
			buf.append("</D:activelock>");
			buf.append("</D:lockdiscovery>");
			buf.append("</D:prop>");

			byte[] b = DiscoverUtil.getUTF8Bytes(buf.toString());
			mResponseBody = new ByteArrayInputStream(b);
			mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(b.length));
		}
	}

	@Override
	public boolean match(HttpRequest request) {
		return "LOCK".equals(request.getMethod());
	}

}
