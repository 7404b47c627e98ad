/*
 * Handles PROPPATCH. The buffered body is parsed into properties to set and to remove, and for an
 * existing target under Constants.ROOT a 207 multistatus lists every named property under status
 * 200. Among set properties, only Win32LastModifiedTime in the Microsoft namespace changes
 * anything, namely the file's modification time. The other Win32 handlers do nothing, and remove
 * requests are only echoed back. A missing or out-of-root target gets 404 with no body.
 */
package mobi.callavex.discover.httpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.httpd.beans.PropPatchRequest;
import mobi.callavex.discover.httpd.beans.WebDavProperty;
import mobi.callavex.discover.utils.DiscoverUtil;

public class WebDavProppatchHandler extends BaseUriHandler {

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
		
		PropPatchRequest r = XMLParser.parseProppatchRequest(xml);

		File file = new File(Constants.ROOT, mRequest.getPath());
		if (isUnderRoot(file) && file.exists()) {
			StringBuilder buf = new StringBuilder();
			buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			buf.append("<D:multistatus xmlns:D=\"DAV:\" xmlns:ns0=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:ns1=\"urn:schemas-microsoft-com:\">");
			buf.append("<D:response>");
			buf.append("<D:href>");
			buf.append(DiscoverUtil.getEncodedLocalUrl(mContext, mRequest.getPath(), file.isDirectory()));
			buf.append("</D:href>");
			buf.append("<D:propstat>");
			buf.append("<D:prop>");
			
			for (WebDavProperty p : r.setProperties) {
                // Creation and access times match their names case-insensitively, while
                // last-modified time and file attribute must match exactly.
                if ("urn:schemas-microsoft-com:".equals(p.ns)) {
                    if ("Win32CreationTime".equalsIgnoreCase(p.name))
                        handleWin32CreationTime(file, p, true);
                    else if ("Win32LastAccessTime".equalsIgnoreCase(p.name))
                        handleWin32LastAccessTime(file, p, true);
                    else if ("Win32LastModifiedTime".equals(p.name))
                        handleWin32LastModifiedTime(file, p, true);
                    else if ("Win32FileAttribute".equals(p.name))
                        handleWin32FileAttributes(file, p, true);
                }
                

                // Every set property is echoed, applied or not, and Microsoft names use the ns1
                // prefix declared on the root element.
                if ("urn:schemas-microsoft-com:".equals(p.ns))
                    buf.append(String.format("<ns1:%1$s/>", p.name));
                else
                	buf.append(String.format("<R:%1$s xmlns:R=\"%2$s\"/>", p.name, p.ns));
			}

			
			for (WebDavProperty p : r.removeProperties) {
                if ("urn:schemas-microsoft-com:".equals(p.ns))
                    buf.append(String.format("<ns1:%1$s/>", p.name));
                else
                	buf.append(String.format("<R:%1$s xmlns:R=\"%2$s\"/>", p.name, p.ns));
			}

			buf.append("</D:prop>");
			buf.append("<D:status>HTTP/1.1 200 OK</D:status>");
			buf.append("</D:propstat>");
			buf.append("</D:response>");
			buf.append("</D:multistatus>");
			buf.append("\r\n");

			byte[] b = DiscoverUtil.getUTF8Bytes(buf.toString());
			mResponseBody = new ByteArrayInputStream(b);
			mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(b.length));
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseStatus = "207 Multi-Status";

		} else {
			mResponseBody = null;
		 	mResponseHeaders = null;
			mResponseMimeType = "text/html; charset=utf-8";
			mResponseStatus = "404 Not Found";		
		}
	}

	public void handleWin32CreationTime(File file, WebDavProperty p, boolean set) {
		// ignored
	}

	public void handleWin32LastAccessTime(File file, WebDavProperty p, boolean set) {
		// ignored
	}

	public void handleWin32LastModifiedTime(File file, WebDavProperty p, boolean set) {
		// The property value becomes a Date, and its milliseconds become the file's modification
		// time, which later PROPFIND etags and getlastmodified then report.
		Date lastModifiedDate = new Date(p.value);
		file.setLastModified(lastModifiedDate.getTime());		
	}

	public void handleWin32FileAttributes(File file, WebDavProperty p, boolean set) {
		// ignored
	}
	
	@Override
	public boolean match(HttpRequest request) {
		return "PROPPATCH".equals(request.getMethod());
	}	
}
