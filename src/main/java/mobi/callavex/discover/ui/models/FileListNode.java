package mobi.callavex.discover.ui.models;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

/**
 * FileListNode holds an array of files.
 * */
public class FileListNode extends Node {
	/** uid */
	private static final long serialVersionUID = 4557603426491540409L;

	/** a file array */
	private File[] mFiles;

	/** children own a map from File to FileNode */
	private Map<File, FileNode> mFileNodeMaps = new HashMap<File, FileNode>();

	/** build a FileNode by specified file */
	private FileNode getFileNode(final File f) {
		// Nodes are built on first access and cached per File, so selection state lives in the
		// cached node. The child count is fixed at build time, using the hidden-file setting of
		// that moment.
		FileNode fn = mFileNodeMaps.get(f);
		if (fn == null) {
			fn = Node.newFileNode();
			fn.file = f;
			if (f.isDirectory()) {
				final String[] names = f.list(PrefUtil.shouldShowHidden() ? null : new DiscoverUtil.NonHiddenFileNameFilter());
				// list() returns null for unreadable directories
				fn.childCount = names == null ? 0 : names.length;
			}
			mFileNodeMaps.put(f, fn);
		}
		return fn;
	}

	/**
	 * reuse the given FileNodes which belong to the current directory
	 *
	 * @param nodes
	 */
	public void preSelect(List<FileNode> nodes) {
		// The current directory is taken from the first file, so nodes from another directory are
		// not reused. Call this after setFiles, which clears the cache.
		if (mFiles == null || mFiles.length == 0) {
			return;
		}

		final File curDir = mFiles[0].getParentFile();
		for (FileNode fn : nodes) {
			if (DiscoverUtil.isSameFile(curDir, fn.file.getParentFile())) {
				mFileNodeMaps.put(fn.file, fn);
			}
		}
	}

	/**
	 * deselect all FileNode that previous selected
	 */
	public void deselectAll() {
		// Only touches nodes already built. Files never accessed have no selection to clear.
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			entry.getValue().selected = false;
		}
	}

	/**
	 * select all FileNode that shown
	 */
	public void selectAll() {
		for (File f : mFiles) {
			getFileNode(f).selected = true;
		}
	}

	/**
	 * get the count of selected FileNodes
	 * @return
	 */
	public int getSelectionCount() {
		int count = 0;
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			if (entry.getValue().selected) {
				++count;
			}
		}

		return count;
	}

	/**
	 * get the selected FileNode
	 *
	 * @return
	 */
	public List<FileNode> getSelectedFileNode() {
		List<FileNode> ret = new ArrayList<FileNode>();
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			if (entry.getValue().selected) {
				ret.add(entry.getValue());
			}
		}

		return ret;
	}

	/**
	 * get file count
	 */
	public int getFileCount() {
		int ret = 0;
		if (mFiles != null) {
			ret = mFiles.length;
		}
		return ret;
	}

	/**
	 * get child iterator
	 * 
	 */
	@Override
	public Iterator<Node> getChildrenIterator() {
		// Files are not stored as children, so walk them with getChildCount and getChildAt.
		throw new RuntimeException("Operation not allowed");
	}

	/**
	 * get total child count of FileNode and super Node's children
	 */
	@Override
	public int getChildCount() {
		return super.getChildCount() + this.getFileCount();
	}

	/**
	 * get the child node
	 * 
	 */
	@Override
	public Node getChildAt(int index) {
		// Inherited children come first, then files. E.g. with 2 inherited children, index 3 maps
		// to mFiles[1].
		final int childCount = super.getChildCount();
		if ((index < 0) || (index >= childCount + getFileCount())) {
			throw new ArrayIndexOutOfBoundsException("Node: Child index is out of bound");
		}

		// the children inherit
		if (index < childCount) {
			return super.getChildAt(index);
		}
		return this.getFileNode(mFiles[index - childCount]);
	}

	/**
	 * query the index of the specified child
	 */
	@Override
	public int indexOfChild(final Node child) {
		if (child == null) {
			return -1;
		}
		if (child.type != NODE_FILE) {
			return super.indexOfChild(child);
		}
		// Files come after the inherited children, as in getChildAt.
		final int index = indexOf((FileNode) child);
		return index == -1 ? -1 : super.getChildCount() + index;
	}

	/** query the index of the specified FileNode */
	private int indexOf(final FileNode fn) {
		final File f = fn.file;
		final int count = getFileCount();
		for (int i = 0; i < count; ++i) {
			// Matches by path, so a node carried over by preSelect, whose File object is not the
			// one held in mFiles, is found too.
			if (mFiles[i].equals(f)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * remove the child from children
	 */
	@Override
	public void removeChild(final Node node) {
		if (node.type != NODE_FILE) {
			super.removeChild(node);
			return;
		}

		final int index = indexOf((FileNode) node);
		if (index != -1) {
			// Rebuilds the array one shorter. E.g. with length 5 and index 2, entries 0-1 stay and
			// 3-4 shift to 2-3.
			File[] tmp = new File[getFileCount() - 1];
			System.arraycopy(mFiles, 0, tmp, 0, index);
			System.arraycopy(mFiles, index + 1, tmp, index, tmp.length - index);

			mFiles = tmp;
			mFileNodeMaps.remove(((FileNode) node).file);
		}
	}

	/**
	 * Set a list of files
	 *
	 * @param files
	 *            a list of files
	 */
	public void setFiles(File[] files) {
		mFiles = files;
		mFileNodeMaps.clear(); // invalidate previous file node map
	}
}
