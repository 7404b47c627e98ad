package mobi.callavex.discover.ui.models;

/**
 * HintNode use to show prompt information for FileListAdapter
 * */
public class HintNode extends Node {
	/** uid */
	private static final long serialVersionUID = -3673971066143393199L;

	/**
	 * Defaults to empty so readers never get null.
	 */
	public String hint = "";
}
