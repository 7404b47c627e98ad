/*
 * A plain holder for one lock's settings, with every field public and mutable.
 */
package mobi.callavex.discover.httpd.beans;

public class LockInfo {
	public boolean exclusive = false;
	public boolean write = false;
	public boolean infinite = true;
	public String owner = "";
	public String path = "";
	public String token = "";
}
