package mobi.callavex.discover.ui.models;

/**
 * EntityBrowserActivity use this node to tell FileListAdapter that, it should display "Create Folder" button
 */
public class CreateFolderNode extends Node {
	
	/** serial version id */
	private static final long serialVersionUID = -7048570824931770359L;
	
}
