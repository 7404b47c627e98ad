/*
 * Describes one remote resource, such as a file, folder or service, by its path, type, timestamp,
 * size and optional icon bytes. Equality and hashing rest on the path alone, so Node's duplicate
 * check in addChild and its indexOfChild treat two nodes with the same path as one child. Sorting
 * uses the last path component as the name and a weight derived from resType. Extra values sit in
 * a map that is created on first write.
 */
package mobi.callavex.discover.ui.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.utils.DiscoverUtil;

/**
 * the node of resources
 * */
public class ResourceNode extends Node {
	/** uid */
	private static final long serialVersionUID = -2024572687437594765L;

	public String path = "";

	public int resType = Constants.RES_TYPE_FILE;

	public long lastModified = 0L;

	public long size = 0L;

	private byte[] iconData = null;

	private Map<String, Object> mExtras = null;

	public int sortBy;

	/**
	 * get a sorting name
	 * @return
	 */
	@Override
	public String getSortingName() {
		return DiscoverUtil.lastPathComponent(path);
	}

	/**
	 * weight
	 * @return
	 */
	@Override
	public int getWeight() {
		// The weight depends only on resType: a file gets 4000, a folder 3000, an HTTP service
		// 2000 and a service folder 1000, while any other resType keeps 0.
		int weight = 0;
		switch (resType) {
		case Constants.RES_TYPE_FILE:
			weight = 4000;
			break;
		case Constants.RES_TYPE_FOLDER:
			weight = 3000;
			break;
		case Constants.RES_TYPE_HTTP_SERVICE:
			weight = 2000;
			break;
		case Constants.RES_TYPE_SERVICE_FOLDER:
			weight = 1000;
			break;
		}
		return weight;
	}

	/**
	 * The map is created only by putExtra, so getExtra has to treat a null map as holding no keys.
	 */
	private void ensureExtraMap() {
		if (mExtras == null) {
			mExtras = new HashMap<String, Object>();
		}
	}

	/**
	 * set a extra
	 * @param key
	 * @param extra
	 */
	public void putExtra(final String key, Object extra) {
		ensureExtraMap();
		mExtras.put(key, extra);
	}

	/**
	 * get a extra by key
	 */
	public Object getExtra(final String key) {
		return mExtras == null ? null : mExtras.get(key);
	}

	public Drawable getIcon(Context context) {
		Drawable dr;
		if (this.iconData == null) {
			dr = DiscoverUtil.getBuiltinResourceIcon(context, this);
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(this.iconData, 0, this.iconData.length);
			// decodeByteArray returns null for bytes it can't decode, so bad icon data falls back
			// to the built-in icon, just as missing data does.
			if (bitmap == null) {
				dr = DiscoverUtil.getBuiltinResourceIcon(context, this);
			} else {
				dr = new BitmapDrawable(bitmap);
			}
		}
		return dr;
	}

	public void setIconData(byte[] data) {
		iconData = data;
	}

	public boolean removeChildByPath(String path) {
		boolean bFound = false;
		final Iterator<Node> i = getChildrenIterator();
		while (i.hasNext()) {
			// Every child must be a ResourceNode or this cast throws ClassCastException; only the
			// first child whose path matches is removed.
			ResourceNode node = (ResourceNode) i.next();
			if (path.equals(node.path)) {
				bFound = true;
				i.remove();
				break;
			}
		}
		return bFound;
	}

	/**
	 * check whether two nodes have the same path
	 * @param other
	 * @return
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof ResourceNode) {
			return this.path.equals(((ResourceNode) other).path);
		}
		return super.equals(other);
	}

	/**
	 * get the hash code
	 * @return
	 */
	@Override
	public int hashCode() {
		return this.path.hashCode();
	}
}
