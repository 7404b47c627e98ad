package mobi.callavex.discover.ui.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.UUID;

import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DiscoverUtil;

/**
 * EntityNode
 * */
public class EntityNode extends Node {
	/** serial version id */
	private static final long serialVersionUID = 5836739867602499564L;

	/** entity uuid */
	public String uuid;

	/** entity name */
	public String name;

	/** entity description */
	public String description;

	/** the server which runs the entity */
	public String owner;

	/** brand */
	public String brand;

	/** the platform */
	public String platform;

	/** version */
	public String version;

	/** entity properties */
	private BitSet properties;

	/** the root url */
	public String url;

	public String username;

	public String password;

	public int topSelectedIndex;

	/** property bit indicates whether this entity supports "MOVE" operation */
	public final static int BIT_SUPPORT_MOVE = 0;

	/** property bit indicates whether this entity supports "RENAME" operation */
	public final static int BIT_SUPPORT_RENAME = 1;

	/** property bit indicates whether this entity supports "DELETE" operation */
	public final static int BIT_SUPPORT_DELETE = 2;

	/** property bit indicates whether this entity supports "CREATE FOLDER" operation */
	public final static int BIT_SUPPORT_MKCOL = 3;

	/** property bit indicates whether this entity supports "COPY" operation */
	public final static int BIT_SUPPORT_COPY = 4;

	/** property bit indicates whether this entity supports "DOWNLOAD" operation */
	public final static int BIT_SUPPORT_DOWNLOAD = 5;

	/** property bit indicates whether this entity supports "UPLOAD" operation */
	public final static int BIT_SUPPORT_UPLOAD = 6;

	/** property bit indicates whether this entity allow to send the "EMAIL LINK" of resource node */
	public final static int BIT_SUPPORT_EMAILLINK = 7;

	/** property bit indicates whether this entity support to view resource directly */
	public final static int BIT_SUPPORT_VIEW = 8;

	/** property bit indicates whether this entity is created by simple HTTP protocol */
	public final static int BIT_SUPPORT_SIMPLE_PROTOCOL = 9;

	/** property bit indicates whether the HTTP "OPTIONS" reponse of the entity carried with body */
	public final static int BIT_SUPPORT_OPTIONS_BODY = 10;

	/**
	 * property bit indicate whether it is a "public folder" or "entity" when the entity created by
	 * simple http protocol.
	 **/
	public final static int BIT_SUPPORT_PUBLIC_FOLDER = 11;

	/**
	 * stack of the directory nodes entered in the entity
	 */
	private Stack<ResourceNode> pathStack;

	/**
	 * initialize the entity node
	 *
	 * @param context
	 */
	public void init(Context context) {
		// Sets every field to a default, including a new random uuid, so calling it again gives
		// the node a new identity. Run it once, before the node is compared or hashed and before
		// any flag method is used.
		topSelectedIndex = -1;
		uuid = UUID.randomUUID().toString();
		name = context.getString(R.string.unknown);
		owner = context.getString(R.string.unknown);
		brand = context.getString(R.string.others);
		platform = context.getString(R.string.unknown);
		version = context.getString(R.string.unknown);
		properties = new BitSet();
		username = "";
		password = "";
	}

	/**
	 * get the entity icon
	 *
	 * @param context
	 * @return
	 */
	public Drawable getIcon(Context context) {
		// An icon stored for this uuid wins. The built-in icon is used only when none is stored.
		Drawable icon = DBUtil.getEntityIcon(context, uuid);
		if (icon == null) {
			icon = DiscoverUtil.getBuiltinEntityIcon(context, this);
		}
		return icon;
	}

	/**
	 * Try to figure out the parent node of the specified node
	 *
	 * @param node
	 *            a specified node
	 * @return the parent node of "node", if not found, return a null value
	 */
	public ResourceNode tryFindParent(final ResourceNode node) {
		// The parent is compared with a trailing separator, e.g. a parent of "/a/b" is looked up
		// as "/a/b/", so only stack entries whose path ends with the separator can match. The
		// stack is searched from the bottom up. Before the first push there is no stack, and no parent.
		if (pathStack == null)
			return null;
		String parent = DiscoverUtil.deleteLastPathComponent(node.path);
		if (!parent.endsWith(File.separator)) {
			parent = parent + File.separator;
		}
		for (ResourceNode item : pathStack) {
			if (parent.equals(item.path))
				return item;
		}
		return null;
	}

	/**
	 * push a new directory node
	 *
	 * @param dir
	 */
	public void push(final ResourceNode dir) {
		// The stack is created lazily, so pop and peek return null until the first push.
		if (pathStack == null) {
			pathStack = new Stack<ResourceNode>();
		}

		pathStack.push(dir);
	}

	/**
	 * return the top directory node
	 *
	 * @return
	 */
	public ResourceNode pop() {
		ResourceNode dir = null;
		if (pathStack != null && !pathStack.isEmpty()) {
			dir = pathStack.pop();
		}
		return dir;
	}

	/**
	 * peek the top directory node
	 *
	 * @return
	 */
	public ResourceNode peek() {
		ResourceNode dir = null;
		if (pathStack != null && !pathStack.isEmpty()) {
			dir = pathStack.peek();
		}
		return dir;
	}

	@Override
	public int hashCode() {
		// Identity is the uuid alone, matching equals, so uuid must be non-null here and in
		// equals.
		return this.uuid.hashCode();
	}

	/**
	 * Compare two entity node for equality
	 *
	 * @return true if the specified node equal, false otherwise
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof EntityNode) {
			return this.uuid.equals(((EntityNode) other).uuid);
		}
		return super.equals(other);
	}

	@Override
	public String getSortingName() {
		return name;
	}

	/**
	 * mark-on one bit
	 */
	public void setFlag(int index) {
		properties.set(index);
	}

	/**
	 * test if a bit is marked
	 *
	 * @param index
	 * @return
	 */
	public boolean hasFlag(int index) {
		// The index must be non-negative. Bits past the end of the set read as false.
		return properties.get(index);
	}

	/**
	 * set bitset property
	 *
	 * @param properties
	 */
	public void setFlags(BitSet properties) {
		// Keeps the caller's BitSet itself, so later changes to it show up in this node.
		this.properties = properties;
	}

	/**
	 * clear all bits
	 */
	public void clearFlags() {
		properties.clear();
	}

	/**
	 * mark-on all bits, from BIT_SUPPORT_MOVE to BIT_SUPPORT_PUBLIC_FOLDER
	 */
	public void setAllFlags() {
		properties.set(BIT_SUPPORT_MOVE, BIT_SUPPORT_PUBLIC_FOLDER + 1);
	}

	/**
	 * get a printable flag string
	 */
	public String getFlagString() {
		return DiscoverUtil.bitSetToString(properties);
	}
}
