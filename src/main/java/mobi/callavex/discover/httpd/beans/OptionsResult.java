/*
 * Carries the raw bytes of an icon; the field starts null.
 */
package mobi.callavex.discover.httpd.beans;

public class OptionsResult {
	public byte[] iconData;
}
