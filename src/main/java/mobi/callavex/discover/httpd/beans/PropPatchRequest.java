/*
 * Collects the properties to remove and the properties to set in one change request; both lists
 * start empty, never null.
 */
package mobi.callavex.discover.httpd.beans;

import java.util.ArrayList;
import java.util.List;

public class PropPatchRequest {
	public List<WebDavProperty> removeProperties = new ArrayList<WebDavProperty>();
	public List<WebDavProperty> setProperties = new ArrayList<WebDavProperty>();
}
