/*
 * Build-wide flag and application name, fixed at compile time.
 */
package mobi.callavex.discover;

public class DevConfig {
	public static final String DISCOVER = "Discover";
	
	public static final boolean FREE_VERSION = true;
}
