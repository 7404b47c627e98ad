/*
 * Parses WebDAV XML bodies with a namespace-aware XmlPullParser: PROPPATCH and PROPFIND requests,
 * LOCK request bodies, PROPFIND multistatus responses (into ResourceNode lists) and OPTIONS
 * results. Every method walks the tree the same way: nextTag to a start tag, require its namespace
 * and name, handle it or hand it to skipUnknownTag, then require the matching end tag so the loop
 * resumes at the next sibling. Malformed input makes nextTag or require throw. Each method catches
 * that and returns, depending on the method, an empty result, whatever was collected so far, or
 * null.
 */
package mobi.callavex.discover.httpd;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.httpd.beans.LockInfo;
import mobi.callavex.discover.httpd.beans.OptionsResult;
import mobi.callavex.discover.httpd.beans.PropFindRequest;
import mobi.callavex.discover.httpd.beans.PropPatchRequest;
import mobi.callavex.discover.httpd.beans.WebDavProperty;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.utils.DiscoverUtil;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Http request and response data encode use the text data with xml format.
 * The class is used to parse the xml format text.
 */
public class XMLParser {

	/**
	 * Skip the current tag directly.
	 * 
	 * @param parser
	 *            The XmlPullParser.
	 * @throws Exception
	 *             The XmlPullParser will throw an IOException, so need decline
	 *             an Exception.
	 */
	private static void skipUnknownTag(XmlPullParser parser) throws Exception {
		// Must be called while the parser is on a START_TAG. It returns with the parser on the
		// END_TAG of the same name, which is what the callers' following require checks expect.
		String tag = parser.getName();
		// Text, comments and nested elements are passed over; only an END_TAG whose name equals
		// the starting tag's name stops the walk.
		while (parser.next() > 0) {
			if (parser.getEventType() == XmlPullParser.END_TAG) {
				if (parser.getName().equals(tag)) {
					break;
				}
			}
		}
	}

	/**
	 * The Proppatch request body's format as:
	 * <?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
	 *  <D:propertyupdate xmlns:D=\"DAV:\">\r\n" <D:set>\r\n"
	 *         <D:prop>\r\n" <D:displayname>Example
	 *         collection"+ "</D:displayname>\r\n" </D:prop>\r\n"
	 *         </D:set>\r\n" </D:propertyupdate>
	 * 
	 * @param body
	 *            The request's body.
	 * @return the PropPatchRequest instance.
	 */
	public static PropPatchRequest parseProppatchRequest(String body) {
		PropPatchRequest result;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(body));
			result = new PropPatchRequest();
			// nextTag moves past the XML declaration and whitespace to the root element. If that
			// root is not DAV:propertyupdate, require throws, and the method returns an empty
			// request.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "DAV:",
					"propertyupdate");
			// Each pass handles one child of propertyupdate. When the children run out, nextTag
			// returns END_TAG and leaves the parser on </propertyupdate> for the final require.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String outerTag = parser.getName();
				parser.require(XmlPullParser.START_TAG, "DAV:",
						outerTag);
				if ("set".equals(outerTag)
						|| "remove".equals(outerTag)) {
					// set and remove share one body, and this flag picks the list each property
					// joins. For example, <D:remove><D:prop><Z:author/></D:prop></D:remove> adds
					// one property named author, with Z's namespace URI and an empty value, to
					// removeProperties.
					boolean isSet = "set".equals(outerTag);
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String innerTag = parser.getName();
						parser.require(XmlPullParser.START_TAG, "DAV:",
								innerTag);
						if ("prop".equals(innerTag)) {
							while (parser.nextTag() == XmlPullParser.START_TAG) {
								String tag = parser.getName();
								// A null namespace lets require accept a property from any
								// namespace; the actual namespace is kept in ns.
								parser.require(XmlPullParser.START_TAG, null, tag);
								WebDavProperty p = new WebDavProperty();
								p.ns = parser.getNamespace();
								p.name = tag;
								// nextText reads the property's text and leaves the parser on its
								// END_TAG. A property holding child elements instead of text
								// throws, so the whole request comes back empty.
								p.value = parser.nextText();
								if (isSet) {
									result.setProperties.add(p);
								} else {
									result.removeProperties.add(p);
								}
								parser.require(XmlPullParser.END_TAG, null, tag);
							}
						} else {
							skipUnknownTag(parser);
						}
						// After a prop or skipped child the parser must be on that child's end
						// tag, so the next nextTag reaches either a sibling or </set> or
						// </remove>.
						parser.require(XmlPullParser.END_TAG, "DAV:",
								innerTag);
					}
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "DAV:", outerTag);
			}
			parser.require(XmlPullParser.END_TAG, "DAV:",
					"propertyupdate");
		} catch (Exception e) {
			// Any failure discards what was parsed, so the caller gets either the whole property
			// update or an empty one.
			result = new PropPatchRequest();
		}
		return result;
	}

	/**
	 * The PropFind request body's format as:
	 * <?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
	 * + "<D:propfind xmlns:D=\"DAV:\">\r\n" +
	 * "<D:allprop/>\r\n" + "</D:propfind>"
	 * 
	 * @param body
	 *            The request's body.
	 * @return the PropFindRequest instance.
	 */
	public static PropFindRequest parsePropfindRequest(String body) {
		// Created before the try, so properties read before a parse error are still returned.
		PropFindRequest result = new PropFindRequest();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(body));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "DAV:",
					"propfind");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				parser.require(XmlPullParser.START_TAG, "DAV:", tag);
				if ("prop".equals(tag)) {
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						parser.require(XmlPullParser.START_TAG, null, name);
						WebDavProperty p = new WebDavProperty();
						p.ns = parser.getNamespace();
						p.name = name;
						result.properties.add(p);
						// Only the property's name is needed, so its content is skipped; this also
						// moves the parser to the property's END_TAG.
						skipUnknownTag(parser);
						parser.require(XmlPullParser.END_TAG, null, name);
					}
				} else if ("allprop".equals(tag)) {
					result.getAllProp = true;
					// allprop and propname must be empty elements: one nextTag reaches their
					// END_TAG, and any content makes it throw.
					parser.nextTag();
				} else if ("propname".equals(tag)) {
					result.getPropName = true;
					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "DAV:", tag);
			}
			parser.require(XmlPullParser.END_TAG, "DAV:",
					"propfind");
		} catch (Exception e) {
		}

		// An empty body, a parse error before any prop, and a propname request all fall back to
		// allprop. A propname request therefore ends with both flags set.
		if (result.properties.isEmpty()) {
			result.getAllProp = true;
		}
		return result;
	}

	/**
	 * The PropFind response body's format as:
	 * <?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
	 *  +
	 *         "<D:multistatus xmlns:D=\"DAV:\"
	 *         xmlns:ns0=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">\r\n"
	 *         + " <D:response>\r\n" +
	 *         "<D:href>http://www.contoso.com/bar.html</D:href>\r\n" +
	 *         "<D:propstat>\r\n" +
	 *         "<D:prop><ns0:Win32CreationTime/></D:prop>\r\n" +
	 *         "<D:status>HTTP/1.1 200 OK</D:status>\r\n" + "</D:propstat>\r\n" +
	 *         "<D:propstat>\r\n" +
	 *         "<D:prop><D:getcontentlanguage/></D:prop>\r\n" +
	 *         "<D:status>HTTP/1.1 403 Forbidden</D:status>\r\n" +
	 *         "<D:responsedescription>The user does not have access to the DingALing property.</D:responsedescription>\r\n"
	 *         + "</D:propstat>\r\n" + " </D:response>\r\n" +
	 *         "<D:responsedescription>There has been an access violation error.</D:responsedescription>\r\n"
	 *         + "</D:multistatus>"
	 * 
	 * @param body
	 *            The response's body.
	 * @return the list of ResourceNode instances.
	 */
	public static List<ResourceNode> parsePropfindResponse(String body) {
		List<ResourceNode> result = new ArrayList<ResourceNode>();
		try {
			// Reads getlastmodified values in the HTTP date form. Locale.US keeps day and month
			// names English whatever the device locale.
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
					Locale.US);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(body));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "DAV:",
					"multistatus");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String multistatusChild = parser.getName();
				parser.require(XmlPullParser.START_TAG, "DAV:", multistatusChild);
				// One ResourceNode is built per response element. It is added only once its end
				// tag is reached, so a response cut short by a parse error is dropped while
				// earlier ones are kept.
				if ("response".equals(multistatusChild)) {
					ResourceNode child = Node.newResourceNode();
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String responseChild = parser.getName();
						parser.require(XmlPullParser.START_TAG, "DAV:", responseChild);
						if ("href".equals(responseChild)) {
							// Surrounding whitespace is trimmed from the href text before it
							// becomes the node's path.
							child.path = parser.nextText().trim();
						} else if ("propstat".equals(responseChild)) {
							while (parser.nextTag() == XmlPullParser.START_TAG) {
								String propstatChild = parser.getName();
								parser.require(XmlPullParser.START_TAG,
										"DAV:", propstatChild);
								if ("prop".equals(propstatChild)) {
									// Properties from every propstat are merged into the same
									// node, whatever that propstat's status says; the status
									// element itself falls to skipUnknownTag.
									while (parser.nextTag() == XmlPullParser.START_TAG) {
										String tag = parser.getName();
										String ns = parser.getNamespace();
										parser.require(XmlPullParser.START_TAG,
												null, tag);
										if ("resourcetype".equals(tag)) {
											// resourcetype may hold several type markers; the last
											// recognised one decides resType. An empty
											// <D:resourcetype/> leaves the value set by
											// Node.newResourceNode.
											while (parser.nextTag() == XmlPullParser.START_TAG) {
												String type = parser.getName();
												String typeNs = parser
														.getNamespace();
												parser.require(
														XmlPullParser.START_TAG,
														null, type);
												if ("collection"
														.equals(type)) {
													// folder
													child.resType = Constants.RES_TYPE_FOLDER;
													// collection is an empty marker, so one nextTag
													// reaches its END_TAG; content inside it would
													// throw.
													parser.nextTag();
												} else if ("servicefolder"
														.equals(type)
														&& "http://mobi.callavex.discover"
																.equals(typeNs)) {
													// service folder
													child.resType = Constants.RES_TYPE_SERVICE_FOLDER;
													parser.nextTag();
												} else if ("httpservice"
														.equals(type)
														&& "http://mobi.callavex.discover"
																.equals(typeNs)) {
													// http service
													child.resType = Constants.RES_TYPE_HTTP_SERVICE;
													// An httpservice marker may carry a href child in
													// the discover namespace, which is stored as the
													// node's href extra. Other children are skipped.
													while (parser.nextTag() == XmlPullParser.START_TAG) {
														String subTag = parser.getName();
														String subTagNs = parser.getNamespace();
														parser.require(
																XmlPullParser.START_TAG,
																null, subTag);
														if ("href"
																.equals(subTag)
																&& "http://mobi.callavex.discover"
																		.equals(subTagNs)) {
															child.putExtra(
																	"href",
																	parser.nextText());
														} else {
															skipUnknownTag(parser);
														}
														parser.require(
																XmlPullParser.END_TAG,
																null, subTag);
													}
													// The loop above ends on httpservice's own END_TAG.
												} else {
													skipUnknownTag(parser);
												}
												parser.require(
														XmlPullParser.END_TAG,
														null, type);
											}
										} else if ("getlastmodified"
												.equals(tag)) {
											// A date that does not match the format throws
											// ParseException, which ends the whole parse with only
											// the nodes already completed.
											child.lastModified = df.parse(
													parser.nextText()).getTime();
										} else if ("getcontentlength"
												.equals(tag)) {
											child.size = DiscoverUtil.getLong(parser
													.nextText());
										} else if ("icon"
												.equals(tag)
												&& "http://mobi.callavex.discover"
														.equals(ns)) {
											String iconText = parser.nextText();
											// The icon text is Base64; the decoded bytes become
											// the node's icon data.
											byte[] bytes = Base64
													.decodeBase64(DiscoverUtil.getUTF8Bytes(iconText));
											child.setIconData(bytes);
										} else {
											skipUnknownTag(parser);
										}
										parser.require(XmlPullParser.END_TAG,
												null, tag);
									}
								} else {
									skipUnknownTag(parser);
								}
								parser.require(XmlPullParser.END_TAG, null, propstatChild);
							}
						} else {
							skipUnknownTag(parser);
						}
						// A null namespace here accepts the closing tag of a response child in any
						// namespace, matching only its name.
						parser.require(XmlPullParser.END_TAG, null, responseChild);
					}
					result.add(child);
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "DAV:", multistatusChild);
			}
			parser.require(XmlPullParser.END_TAG, "DAV:",
					"multistatus");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The lock info request body's format as: <?xml
	 * version="1.0" encoding="utf-8" ?> <D:lockinfo
	 * xmlns:D='DAV:'> <D:lockscope><D:exclusive/></D:lockscope>
	 * <D:locktype><D:write/></D:locktype> <D:owner> <D:href>example
	 * @.com</D:href> </D:owner> </D:lockinfo>
	 * 
	 * @param body
	 *            The request's body.
	 * @return the LockInfo instance, or null if the body can't be parsed.
	 */
	public static LockInfo parseLockInfo(String body) {
		// The result stays null on any failure, so callers can tell an unreadable body from a lock
		// with no flags set.
		LockInfo result = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(body));
			result = new LockInfo();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "DAV:",
					"lockinfo");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				parser.require(XmlPullParser.START_TAG, "DAV:", tag);
				if ("lockscope".equals(tag)) {
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String sscope = parser.getName();
						parser.require(XmlPullParser.START_TAG, "DAV:",
								sscope);
						// Only the exclusive scope and the write type set a flag. Any other
						// marker, such as shared, is skipped and leaves its flag as LockInfo sets
						// it.
						if ("exclusive".equals(sscope)) {
							result.exclusive = true;
							parser.nextTag();
						} else {
							skipUnknownTag(parser);
						}
						parser.require(XmlPullParser.END_TAG, null, sscope);
					}
				} else if ("locktype".equals(tag)) {
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String stype = parser.getName();
						parser.require(XmlPullParser.START_TAG, "DAV:",
								stype);
						if ("write".equals(stype)) {
							result.write = true;
							parser.nextTag();
						} else {
							skipUnknownTag(parser);
						}
						parser.require(XmlPullParser.END_TAG, null, stype);
					}
				} else if ("owner".equals(tag)) {
					// owner must hold DAV-namespace child elements. Text directly inside it makes
					// nextTag throw, and a child in another namespace fails require; either way
					// the method returns null.
					while (parser.nextTag() == XmlPullParser.START_TAG) {
						String sowner = parser.getName();
						parser.require(XmlPullParser.START_TAG, "DAV:",
								sowner);
						if ("href".equals(sowner)) {
							// Only the text of a DAV:href inside owner is kept. If several are
							// present, the last one wins.
							result.owner = parser.nextText();
						} else {
							skipUnknownTag(parser);
						}
						parser.require(XmlPullParser.END_TAG, null, sowner);
					}
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "DAV:", tag);
			}
			parser.require(XmlPullParser.END_TAG, "DAV:",
					"lockinfo");
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * The options result body's format as: <?xml version="1.0" encoding="utf-8"
	 * ?> <discover:options xmlns:discover='http://mobi.callavex.discover'>
	 * <discover:icon></discover:icon> </discover:options>
	 * 
	 * @param body
	 *            The options command's returned xml data.
	 * @return the OptionsResult instance, or null if the body can't be parsed.
	 */
	public static OptionsResult parseOptionsResult(String body) {
		OptionsResult result = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(body));
			result = new OptionsResult();
			parser.nextTag();
			// Unlike the WebDAV bodies, the root and its children must be in the discover
			// namespace, not DAV:.
			parser.require(XmlPullParser.START_TAG, "http://mobi.callavex.discover",
					"options");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				parser.require(XmlPullParser.START_TAG, "http://mobi.callavex.discover",
						tag);
				if ("icon".equals(tag)) {
					// The icon text is Base64 and is decoded straight into iconData. A body
					// without an icon element leaves iconData as OptionsResult sets it.
					String iconText = parser.nextText();
					byte[] bytes = Base64.decodeBase64(DiscoverUtil
							.getUTF8Bytes(iconText));
					result.iconData = bytes;
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG,
						"http://mobi.callavex.discover", tag);
			}
			parser.require(XmlPullParser.END_TAG, "http://mobi.callavex.discover",
					"options");
		} catch (Exception e) {
			// Also covers a body whose root is not discover:options, so callers must handle null.
			result = null;
		}
		return result;
	}
}
