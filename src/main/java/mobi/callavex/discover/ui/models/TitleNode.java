package mobi.callavex.discover.ui.models;

/**
 * TitleNode use to show title of the classify for FileListAdapter
 * */
public class TitleNode extends Node {
	/** uid */
	private static final long serialVersionUID = -8018487445517960771L;

	public String title = "";

	@Override
	public String getSortingName() {
		// The title doubles as the sorting name used by comparators.
		return title;
	}
}
