package mobi.callavex.discover.ui.models;

import java.io.File;

import mobi.callavex.discover.utils.DiscoverUtil;

/**
 * the file node holding by FileListNode
 * */
public class FileNode extends Node {
	/** uid */
	private static final long serialVersionUID = -7267929883121994805L;

	/** the indicated file */
	public File file = null;

	/** whether the file is selected */
	public boolean selected = false;

	/** subdirectory count */
	public int childCount = 0;

	/**
	 * get size
	 * @return
	 */
	public long getSize() {
		// All getters read file directly, so file must be set first, since Node.newFileNode leaves
		// it null.
		return file.length();
	}

	/**
	 * get last modified timestamp
	 * @return
	 */
	public long getLastModified() {
		return file.lastModified();
	}

	/**
	 * whether it is a folder
	 * @return
	 */
	public boolean isFolder() {
		// Queried on each call, so the result follows the file system, not the moment the node was
		// built.
		return file.isDirectory();
	}

	/** whether it is a link */
	public boolean isLink() {
		return DiscoverUtil.isLink(file);
	}

	/**
	 * check whether two FileNodes represent the same file
	 * @param other
	 * @return
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof FileNode) {
			return DiscoverUtil.isSameFile(this.file, ((FileNode) other).file);
		}
		return super.equals(other);
	}

	/**
	 * get the hash code
	 * @return
	 */
	@Override
	public int hashCode() {
		return this.file.hashCode();
	}
}
