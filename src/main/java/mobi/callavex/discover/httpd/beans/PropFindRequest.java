/*
 * Holds what a property lookup asks for: all properties, names only, or the listed ones.
 */
package mobi.callavex.discover.httpd.beans;

import java.util.ArrayList;
import java.util.List;

public class PropFindRequest {
	public boolean getAllProp = false;

	public boolean getPropName = false;

	public List<WebDavProperty> properties = new ArrayList<WebDavProperty>();
}
