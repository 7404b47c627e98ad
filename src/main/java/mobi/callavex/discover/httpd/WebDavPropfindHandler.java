/*
 * Serves WebDAV PROPFIND. The body gathered by pushData is parsed into a PropFindRequest, and a
 * 207 multistatus is built for the target under Constants.ROOT, or 404 when the target is missing
 * or outside the root. A propname request lists only property names for the target itself.
 * Otherwise appendResource writes one response for the target and, unless Depth is 0, one for each
 * visible direct child of a directory. Each append helper writes a single element into the shared
 * StringBuilder, so their call order fixes the element order.
 */
package mobi.callavex.discover.httpd;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.httpd.beans.PropFindRequest;
import mobi.callavex.discover.httpd.beans.WebDavProperty;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

public class WebDavPropfindHandler extends BaseUriHandler {

	/**
	 * Request body bytes; null when nothing was pushed, and then parsed as an empty document.
	 */
	private ByteArrayOutputStream mBuffer;

	@Override
	public void makeResponse() {
		String xml;
		if (mBuffer == null) xml = "";
		else xml = DiscoverUtil.getUTF8String(mBuffer.toByteArray());
		PropFindRequest r = XMLParser.parsePropfindRequest(xml);

		File file = new File(Constants.ROOT, mRequest.getPath());
		if (isUnderRoot(file) && file.exists()) {
			StringBuilder buffer = new StringBuilder();
			// In propname mode only empty elements are sent, and the quota names are offered only
			// for directories.
			if (r.getPropName) {
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				buffer.append("<D:multistatus xmlns:D=\"DAV:\" xmlns:ns0=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:ns1=\"urn:schemas-microsoft-com:\">");
				buffer.append("<D:response>");
				buffer.append("<D:href>");
				buffer.append(DiscoverUtil.getEncodedLocalUrl(mContext, mRequest.getPath(), file.isDirectory()));
				buffer.append("</D:href>");
				buffer.append("<D:propstat>");
				buffer.append("<D:prop>");
				buffer.append("<D:getlastmodified/>");
				buffer.append("<D:getcontentlength/>");
				buffer.append("<D:resourcetype/>");
				buffer.append("<D:creationdate/>");
				if (file.isDirectory()) {
					buffer.append("<D:quota-available-bytes/>");
					buffer.append("<D:quota-used-bytes/>");
				}
				
				buffer.append("</D:prop>");
				buffer.append("<D:status>HTTP/1.1 200 OK</D:status>");
				buffer.append("</D:propstat>");
				buffer.append("</D:response>");
				buffer.append("</D:multistatus>");
				buffer.append("\r\n");
			} else {
				// -1 stands for a missing or infinity header. Only 0 changes anything below: Depth
				// 1 and infinity both list just the immediate children and never go deeper.
				int depth = -1;
				String depthString = mRequest.getHeader("Depth");
				if (!TextUtils.isEmpty(depthString) && !"infinity".equalsIgnoreCase(depthString)) {
					depth = DiscoverUtil.getInt(depthString);
				}

				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				buffer.append("<D:multistatus xmlns:D=\"DAV:\" xmlns:ns0=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:ns1=\"urn:schemas-microsoft-com:\">");
				
				// append first node
				appendResource(mRequest.getPath(), buffer, r);

				// only append children of a directory if depth != 0
				if (depth != 0 && file.isDirectory()) {
					// Hidden entries appear only when the preference allows them, and listFiles
					// may return null, which leaves just the target in the response.
					File[] files = file.listFiles(new DiscoverUtil.LocalFileFilter(PrefUtil.shouldShowHidden(), null));
					if (files != null) {
						for (File child : files) {
							// The child's URI is the request path plus its name, and
							// appendResource resolves it against ROOT again.
							String uri = DiscoverUtil.appendPathComponent(mRequest.getPath(), child.getName());
							appendResource(uri, buffer, r);
						}
					}
				}

				buffer.append("</D:multistatus>");
				buffer.append("\r\n");				
			}
			
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseStatus = "207 Multi-Status";
			// Content-Length counts UTF-8 bytes, not characters, so non-ASCII names are measured
			// correctly.
			byte[] b = DiscoverUtil.getUTF8Bytes(buffer.toString());
			mResponseBody = new ByteArrayInputStream(b);
			mResponseHeaders = makeMapWithKeysAndValues("Content-Length", String.valueOf(b.length));
		} else {
			// return 404
			mResponseBody = null;
			mResponseStatus = "404 Not Found";
			mResponseMimeType = "text/xml; charset=utf-8";
			mResponseHeaders = null;
		}
	}	
	
	@Override
	public boolean match(HttpRequest request) {
		return "PROPFIND".equals(request.getMethod());
	}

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

	/**
	 * Writes one D:response: properties served go in a 200 propstat, and requested names not
	 * served go in a second propstat marked 404. allprop writes a fixed set of eight properties
	 * and never the quota ones.
	 */
	public void appendResource(String uriPath, StringBuilder buffer, PropFindRequest r) {
		File file = new File(Constants.ROOT, uriPath);		
		List<WebDavProperty> propCopy = null;
		
		buffer.append("<D:response><D:href>");						
		buffer.append(DiscoverUtil.getEncodedLocalUrl(mContext, uriPath, file.isDirectory()));
		buffer.append("</D:href><D:propstat><D:prop>");
		
		if (r.getAllProp) {
			appendDisplayName(file, buffer);
	        appendResourceType(file, buffer);
	        appendContentLength(file, buffer);
	        appendContentLanguage(file, buffer);
	        appendContentType(file, buffer);
	        appendGetEtag(file, buffer);
	        appendLastModified(file, buffer);
	        appendIsHidden(file, buffer);
		} else {
			// propCopy starts as every requested property, and each one served is removed. For
			// example, asking for getetag and a foreign foo serves getetag, leaves foo, and lists
			// foo under 404.
			propCopy = new ArrayList<WebDavProperty>(r.properties);
			for (WebDavProperty p : r.properties) {
				// Names outside the DAV: namespace are never served, so they always remain in
				// propCopy.
				if (!"DAV:".equals(p.ns)) continue;
				
				if ("getlastmodified".equalsIgnoreCase(p.name)) {
					appendLastModified(file, buffer);
					propCopy.remove(p);
				} else if ("getcontentlength".equalsIgnoreCase(p.name)) {
					appendContentLength(file, buffer);
					propCopy.remove(p);
				} else if ("getcontentlanguage".equalsIgnoreCase(p.name)) {
					appendContentLanguage(file, buffer);
					propCopy.remove(p);
				} else if ("getcontenttype".equalsIgnoreCase(p.name)) {
					appendContentType(file, buffer);
					propCopy.remove(p);
				} else if ("resourcetype".equalsIgnoreCase(p.name)) {
					appendResourceType(file, buffer);
					propCopy.remove(p);
				} else if ("getetag".equalsIgnoreCase(p.name)) {
					appendGetEtag(file, buffer);
					propCopy.remove(p);
				} else if ("displayname".equalsIgnoreCase(p.name)) {
					appendDisplayName(file, buffer);
					propCopy.remove(p);
				} else if ("ishidden".equalsIgnoreCase(p.name)) {
					appendIsHidden(file, buffer);
					propCopy.remove(p);
				} else if ("quota-available-bytes".equalsIgnoreCase(p.name)) {
					appendQuotaAvailableBytes(file, buffer);
					propCopy.remove(p);
				} else if ("quota-used-bytes".equalsIgnoreCase(p.name)) {
					appendQuotaUsedBytes(file, buffer);
					propCopy.remove(p);
				}
			}
		}

		// Every directory gets supportedlock, whether it was requested or not.
		if (file.isDirectory()) appendSupportedLock(file, buffer);
		buffer.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>");

		if (propCopy != null && !propCopy.isEmpty()) {
 			buffer.append("<D:propstat><D:prop>");
 			for (WebDavProperty p : propCopy) {
 				// DAV names reuse the D prefix, and any other name gets an inline R prefix bound
 				// to its own namespace.
 				if ("DAV:".equals(p.ns))
 					buffer.append(String.format("<D:%1$s/>", p.name));
 				else
 					buffer.append(String.format("<R:%1$s xmlns:R=\"%2$s\"/>", p.name, p.ns));
 			}
  			buffer.append("</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
  		}
 
 		buffer.append("</D:response>");
	}
	
	public void appendDisplayName(File file, StringBuilder buffer) {
		buffer.append("<D:displayname>");
    	// The root itself is labelled Root. Other names are HTML-escaped so that characters such
    	// as & and < keep the XML well formed.
    	if (DiscoverUtil.isSameFile(file, Constants.ROOT))
	    	buffer.append("Root");
	    else
	    	buffer.append(TextUtils.htmlEncode(file.getName()));
	    buffer.append("</D:displayname>");
	}
	
	public void appendResourceType(File file, StringBuilder buffer) {
		if (file.isDirectory())
            buffer.append("<D:resourcetype><D:collection/></D:resourcetype>");
        else
            buffer.append("<D:resourcetype/>");
	}
	
	public void appendGetEtag(File file, StringBuilder buffer) {
		// the etag is the last modified time
        buffer.append("<D:getetag>\"");
        buffer.append(file.lastModified());
        buffer.append("\"</D:getetag>");
	}
	
	public void appendContentLanguage(File file, StringBuilder buffer) {
		// language is always reported as English
		buffer.append("<D:getcontentlanguage>en</D:getcontentlanguage>");
	}
	
	public void appendContentType(File file, StringBuilder buffer) {
		buffer.append("<D:getcontenttype>");
		buffer.append(DiscoverUtil.getMimeType(file));
		buffer.append("</D:getcontenttype>");
	}
	
	public void appendContentLength(File file, StringBuilder buffer) {
		if (file.isDirectory())
            buffer.append("<D:getcontentlength>0</D:getcontentlength>");
        else {
            buffer.append("<D:getcontentlength>");
            buffer.append(file.length());
            buffer.append("</D:getcontentlength>");
        }
	}
	
	public void appendLastModified(File file, StringBuilder buffer) {
		// A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
		// shared between requests.
		final SimpleDateFormat df = newHttpDateFormat();
		// The ns0 prefix is declared on the multistatus root, so this helper only yields valid XML
		// inside that document.
		buffer.append("<D:getlastmodified ns0:dt=\"dateTime.rfc1123\">");
		buffer.append(df.format(new Date(file.lastModified())));
        buffer.append("</D:getlastmodified>");
	}
	
    public void appendIsHidden(File file, StringBuilder buffer) {
    	String name = file.getName();
    	// A name starting with a dot counts as hidden and is written as 1, otherwise 0.
    	boolean ishidden = name.startsWith(".");
        buffer.append("<D:ishidden>");
        buffer.append(ishidden ? 1 : 0);
        buffer.append("</D:ishidden>");
    }
	
    public void appendSupportedLock(File file, StringBuilder buffer) {
    	buffer.append("<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry><D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>");
    }
    
    public void appendQuotaAvailableBytes(File file, StringBuilder buffer) {
    	buffer.append("<D:quota-available-bytes>");
    	// Reports free external storage, whatever the file asked about.
    	buffer.append(DiscoverUtil.getExternalStorageAvailableSize());
    	buffer.append("</D:quota-available-bytes>");
    }
    
	public void appendQuotaUsedBytes(File file, StringBuilder buffer) {
		// For a plain file nothing is written, though the name was already removed from propCopy,
		// so the property is absent from both propstats.
		if (file.isDirectory()) {
			buffer.append("<D:quota-used-bytes>0</D:quota-used-bytes>");
		}
	}
}
