/*
 * Builds list rows for the children of a root node, picking a layout by each node's type and
 * filling it from that node's fields. getView reuses the offered row only when its tag holds the
 * same Integer type as the item. Otherwise it inflates the matching layout and tags it, and then a
 * per-type update method sets the icon, name, size, time or hint. File rows read two preferences
 * on every bind: whether to show extensions, and whether local multi-selection is on.
 * Multi-selection decides whether the row's checkbox is shown and wired to a single shared
 * listener, which writes the checked state back into the FileNode.
 */
package mobi.callavex.discover.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.models.CreateFolderNode;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.FileNode;
import mobi.callavex.discover.ui.models.HintNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.ui.models.ShortcutNode;
import mobi.callavex.discover.ui.models.TitleNode;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

/**
 * Count and items come from ModelBasedAdapter, which reads them from the root's children, so this
 * subclass only has to build and fill the row views.
 */
public class DiscoverAdapter extends ModelBasedAdapter {
	public DiscoverAdapter(Node root) {
		super(root);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		final Node item = (Node) getItem(position);

		// An item whose type matches no case falls through to default with v still null, so
		// getView returns null for it.
		switch (item.type) {
		case Node.NODE_FILE:
			// A recycled row is reused only if its tag is an Integer equal to this item's type.
			// For example, a title row offered for a file item carries NODE_TITLE, so a fresh
			// list_item_file row is inflated instead of binding file data into a title layout. A
			// row whose tag is not an Integer is never reused.
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing the parent with attachToRoot false applies the parent's layout params to
				// the row but leaves attaching it to the list.
				v = inflator.inflate(R.layout.list_item_file, parent, false);
				// Every branch tags its new row with the node type, and the reuse check above
				// depends on that tag.
				v.setTag(Integer.valueOf(item.type));
			}

			FileNode fn = (FileNode) item;
			updateFileView(v, fn);
			break;
		case Node.NODE_HINT:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.list_item_hint, parent, false);
				v.setTag(Integer.valueOf(item.type));
			}

			HintNode hn = (HintNode) item;
			updateHintView(v, hn);
			break;
		case Node.NODE_ENTITY:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.list_item_icon_and_name, parent,
						false);
				v.setTag(Integer.valueOf(item.type));
			}
			EntityNode en = (EntityNode) item;
			updateEntityView(v, en);
			break;
		case Node.NODE_RESOURCE:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.list_item_resource, parent, false);
				v.setTag(Integer.valueOf(item.type));
			}
			ResourceNode rn = (ResourceNode) item;
			updateResourceView(v, rn);
			break;
		case Node.NODE_TITLE:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.list_item_title, parent, false);
				v.setTag(Integer.valueOf(item.type));
			}
			TitleNode tn = (TitleNode) item;
			updateTitleView(v, tn);
			break;
		case Node.NODE_SHORTCUT:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Same layout as entity rows, but the tag is NODE_SHORTCUT, so entity and shortcut rows are never
				// recycled into each other.
				v = inflator.inflate(R.layout.list_item_icon_and_name, parent,
						false);
				v.setTag(Integer.valueOf(item.type));
			}
			ShortcutNode sn = (ShortcutNode) item;
			updateShortcutView(v, sn);
			break;
		case Node.NODE_CREATE_FOLDER:
			if (convertView != null && convertView.getTag() instanceof Integer
					&& ((Integer) convertView.getTag()).intValue() == item.type) {
				v = convertView;
			} else {
				LayoutInflater inflator = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.list_item_create_folder, parent,
						false);
				v.setTag(Integer.valueOf(item.type));
			}

			CreateFolderNode cfn = (CreateFolderNode) item;
			updateCreateFolderView(v, cfn);
			break;
		default:
		}

		return v;
	}

	/**
	 * Both shortcut cases set the same icon from getFileTypeIcon, called with an empty name and
	 * three true flags, and differ only in text and color.
	 */
	private void updateShortcutView(View v, ShortcutNode sn) {
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		TextView tv = (TextView) v.findViewById(R.id.tv_name);
		// SHORTCUT_SD_CARD shows the SD card root label in white and SHORTCUT_NO_SD_CARD shows the no-card message in
		// red. Any other value leaves the recycled row's icon and text as they were.
		switch (sn.shortcutType) {
		case Constants.SHORTCUT_SD_CARD:
			iv.setImageBitmap(DiscoverUtil.getFileTypeIcon(v.getContext(), "",
					true, true, true));
			tv.setText(R.string.sd_card_root);
			tv.setTextColor(Color.WHITE);
			break;
		case Constants.SHORTCUT_NO_SD_CARD:
			iv.setImageBitmap(DiscoverUtil.getFileTypeIcon(v.getContext(), "",
					true, true, true));
			tv.setText(R.string.no_sdcard_found);
			tv.setTextColor(Color.RED);
			break;
		}
	}

	/**
	 * Fills the icon and name from the node, then a size that depends on the resource type, then
	 * the modification time.
	 */
	private void updateResourceView(View v, ResourceNode rn) {
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		iv.setImageDrawable(rn.getIcon(v.getContext()));

		TextView tv = (TextView) v.findViewById(R.id.tv_name);
		tv.setText(rn.getSortingName());

		tv = (TextView) v.findViewById(R.id.tv_size);
		// A size is shown only for a file with a nonzero size. Otherwise the text is cleared,
		// so a recycled row does not keep an old size.
		if (rn.resType == Constants.RES_TYPE_FILE && rn.size != 0) {
			tv.setText(DiscoverUtil.getSizeString(rn.size));
		} else {
			tv.setText("");
		}

		tv = (TextView) v.findViewById(R.id.tv_last_modified);
		// The time is set for every resource, folders included, so each recycled row gets this
		// node's value.
		tv.setText(DiscoverUtil.getTimeString(rn.lastModified));
	}

	private void updateTitleView(View v, TitleNode tn) {
		TextView tv = (TextView) v.findViewById(R.id.tv_title);
		tv.setText(tn.title);
	}

	private void updateEntityView(View v, EntityNode en) {
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		iv.setImageDrawable(en.getIcon(v.getContext()));

		TextView tv = (TextView) v.findViewById(R.id.tv_name);
		tv.setText(en.name);
	}

	private void updateHintView(View v, HintNode hn) {
		TextView tv = (TextView) v.findViewById(R.id.tv_hint);
		tv.setText(hn.hint);
	}

	private void updateCreateFolderView(View v, CreateFolderNode cfn) {
	}

	/**
	 * Fills icon, name, size or item count, modification time and selection checkbox, resetting
	 * every field so that nothing from a recycled row's previous node remains.
	 */
	private void updateFileView(View v, FileNode fn) {
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		iv.setImageBitmap(DiscoverUtil.getFileTypeIcon(v.getContext(), fn.file));

		String filename = DiscoverUtil.getFilename(fn.file, false);
		TextView tv = (TextView) v.findViewById(R.id.tv_name);
		// The preference is read on each bind, so a change appears as soon as the rows are
		// rebound.
		if (PrefUtil.shouldShowExt()) {
			tv.setText(filename);
		} else {
			tv.setText(DiscoverUtil.getFileNameWithoutExt(filename));
		}

		tv = (TextView) v.findViewById(R.id.tv_size_or_child_count);
		// A folder shows its childCount through the n_items format string, and a plain file shows
		// its formatted size instead.
		if (fn.isFolder()) {
			tv.setText(String.format(v.getContext().getString(R.string.n_items),
					fn.childCount));
		} else {
			tv.setText(DiscoverUtil.getSizeString(fn.getSize()));
		}

		tv = (TextView) v.findViewById(R.id.tv_last_modified);
		tv.setText(DiscoverUtil.getTimeString(fn.getLastModified()));

		CheckBox cb = (CheckBox) v.findViewById(R.id.cb_selected);
		if (PrefUtil.isLocalMultiSelection()) {
			// The listener is removed before setChecked. Otherwise, restoring this node's state on
			// a recycled checkbox would fire the listener while the tag still holds the previous
			// node, and would overwrite that node's selected flag.
			cb.setOnCheckedChangeListener(null);
			// A WRAP_CONTENT width shows the checkbox. The other branch sets the width to 0, which
			// collapses it but keeps it in the row.
			cb.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			cb.setChecked(fn.selected);
			cb.setTag(fn);
			cb.setOnCheckedChangeListener(mFileNodeCheckBoxListener);
		} else {
			cb.getLayoutParams().width = 0;
			// With the tag and listener both cleared, taps on the hidden checkbox change no node's
			// selection.
			cb.setTag(null);
			cb.setOnCheckedChangeListener(null);
		}
	}

	/**
	 * One listener instance is shared by all file rows and finds its node through the checkbox's
	 * tag, which updateFileView sets on each bind.
	 */
	private OnCheckedChangeListener mFileNodeCheckBoxListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The instanceof test is false for a null tag, so a checkbox cleared in
			// single-selection mode updates nothing.
			if (buttonView.getTag() instanceof FileNode) {
				((FileNode) buttonView.getTag()).selected = isChecked;
			}
		}
	};
}
