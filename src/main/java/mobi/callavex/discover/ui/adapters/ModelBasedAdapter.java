/*
 * Exposes a root node's children as adapter items, with the count and items read straight from the
 * root and each item's id equal to its position; setRoot swaps the root and invalidates the list.
 */
package mobi.callavex.discover.ui.adapters;

import android.widget.BaseAdapter;

import mobi.callavex.discover.ui.models.Node;

public abstract class ModelBasedAdapter extends BaseAdapter {
	private Node mRoot;

	public ModelBasedAdapter(Node root) {
		mRoot = root;
	}

	@Override
	public int getCount() {
		return mRoot.getChildCount();
	}

	@Override
	public Object getItem(int position) {
		return mRoot.getChildAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Node getRoot() {
		return mRoot;
	}

	public void setRoot(Node root) {
		mRoot = root;
		this.notifyDataSetInvalidated();
	}
}
