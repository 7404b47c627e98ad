/*
 * One property as namespace, name and value, each starting as an empty string.
 */
package mobi.callavex.discover.httpd.beans;

public class WebDavProperty {
	public String ns = "";
	public String name = "";
	public String value = "";
}
