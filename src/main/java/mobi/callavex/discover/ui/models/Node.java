package mobi.callavex.discover.ui.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A Node holds a list of child Node
 * */
public class Node implements Serializable {

	/** uid */
	private static final long serialVersionUID = 7293245418404404498L;

	// Node types

	public final static int NODE_ROOT = 0;

	public final static int NODE_FILE = 2;

	public final static int NODE_CREATE_FOLDER = 4;

	public final static int NODE_HINT = 5;

	public final static int NODE_ENTITY = 6;

	public final static int NODE_RESOURCE = 7;

	public final static int NODE_TITLE = 8;

	public final static int NODE_SHORTCUT = 9;

	/** whether its a root, folder, file, or something else */
	public int type;

	/** a array list hold children */
	private List<Node> mChildren = Collections.emptyList();

	/** new a RootNode() */
	public final static Node newRootNode() {
		// Constructors leave type at 0 (NODE_ROOT). The factories below are what set the other
		// types.
		Node node = new Node();
		node.type = NODE_ROOT;

		return node;
	}

	/** new a FileNode() */
	public final static FileNode newFileNode() {
		FileNode node = new FileNode();
		node.type = NODE_FILE;

		return node;
	}

	/** new a CreateFolderNode() */
	public final static CreateFolderNode newCreateFolderNode() {
		CreateFolderNode node = new CreateFolderNode();
		node.type = NODE_CREATE_FOLDER;

		return node;
	}

	/** new a HintNode() */
	public final static HintNode newHintNode() {
		HintNode node = new HintNode();
		node.type = NODE_HINT;

		return node;
	}

	/** new a EntityNode() */
	public final static EntityNode newEntityNode() {
		EntityNode node = new EntityNode();
		node.type = NODE_ENTITY;

		return node;
	}

	/** new a ResourceNode() */
	public final static ResourceNode newResourceNode() {
		ResourceNode node = new ResourceNode();
		node.type = NODE_RESOURCE;

		return node;
	}

	/** new a TitleNode() */
	public final static TitleNode newTitleNode() {
		TitleNode node = new TitleNode();
		node.type = NODE_TITLE;

		return node;
	}

	/** new a ShortcutNode() */
	public final static ShortcutNode newShortcutNode() {
		ShortcutNode node = new ShortcutNode();
		node.type = NODE_SHORTCUT;

		return node;
	}

	public void sort(final Comparator<Node> comparator) {
		if (mChildren != Collections.<Node> emptyList()) {
			Collections.sort(mChildren, comparator);
		}
	}

	/**
	 * This is the live iterator. Its remove changes the children directly without calling
	 * onRemovedFromChild.
	 */
	public Iterator<Node> getChildrenIterator() {
		return mChildren.iterator();
	}

	/**
	 * Returns a copy, so changes to it do not reach this node.
	 */
	public List<Node> getChildren() {
		return new ArrayList<Node>(mChildren);
	}

	public Node getChildAt(int index) {
		if ((index < 0) || (index >= mChildren.size())) {
			throw new ArrayIndexOutOfBoundsException("Node: Child index is out of bound");
		}

		return mChildren.get(index);
	}

	public int indexOfChild(final Node child) {
		if (child == null) {
			return -1;
		}
		return mChildren.indexOf(child);
	}

	/**
	 * insert the child node at the index
	 * @param node
	 * @param index
	 */
	public void addChild(final Node node, int index) {
		// The shared empty list marks a node that never had children. It is immutable, so it is
		// swapped for an ArrayList before the first add and skipped in sort, clear and
		// removeChild.
		if (mChildren == Collections.<Node> emptyList()) {
			mChildren = new ArrayList<Node>();
		}
		// Duplicates are judged by equals, so a node equal to an existing child (same path, uuid
		// or file in the subclasses) is ignored and onAddedAsChild is not called.
		if (!mChildren.contains(node)) {
			mChildren.add(index, node);
			node.onAddedAsChild(this);
		}
	}


	/**
	 * add a child node to tail of children
	 * @param node
	 */
	public void addChild(final Node node) {
		if (mChildren == Collections.<Node> emptyList()) {
			mChildren = new ArrayList<Node>();
		}

		if (!mChildren.contains(node)) {
			mChildren.add(node);
			node.onAddedAsChild(this);
		}
	}

	/**
	 * add a collection of child node
	 * @param children
	 */
	public void addChildren(final Collection<? extends Node> children) {
		for (final Node node : children) {
			this.addChild(node);
		}
	}

	/**
	 * call when add a child node
	 * @param parent
	 */
	protected void onAddedAsChild(final Node parent) {
	}

	/**
	 * remove node from children
	 */
	public void removeChild(final Node node) {
		// onRemovedFromChild runs even when node was not a child.
		if (mChildren != Collections.<Node> emptyList()) {
			mChildren.remove(node);
			node.onRemovedFromChild(this);
		}
	}

	/**
	 * call when remove a child node
	 * @param parent
	 */
	protected void onRemovedFromChild(final Node parent) {
	}

	/**
	 * get child count
	 */
	public int getChildCount() {
		return mChildren.size();
	}

	/**
	 * set node empty
	 */
	public void clear() {
		if (mChildren != Collections.<Node>emptyList()) {
			mChildren.clear();
		}
	}

	/**
	 * get a sorting name
	 * @return
	 */
	public String getSortingName() {
		return "";
	}

	/**
	 * we use to sort
	 * @return
	 */
	public int getWeight() {
		return 0;
	}

	/**
	 * Adds through addChild, so duplicates are skipped. The node must support getChildrenIterator,
	 * which FileListNode does not.
	 */
	public void addAllChildrenOf(final Node node) {
		final Iterator<Node> i = node.getChildrenIterator();
		while (i.hasNext()) {
			this.addChild(i.next());
		}
	}
}
