/*
 * Lists the stored service entities for browsing and lets the user add, edit or delete them.
 * Entities come from DBUtil through getEntities. When there are none, the base browser shows the
 * hint from getNoResultHint, and clicking it opens the add-service screen. A successful delete and
 * an "entity was added" broadcast both run the same refresh: updateEntityMaps, then rebuildRoot on
 * the current root, then reloadFileList.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.HintNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.utils.DBUtil;

public class ServicesActivity extends BrowseActivity {
	/**
	 * Context-menu item ids; onContextItemSelected handles only these two and passes any other id
	 * to the base class.
	 */
	private static final int MENU_ITEM_DELETE_ENTITY = 1000;
	private static final int MENU_ITEM_EDIT_ENTITY = 1001;

	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("mobi.callavex.discover.broadcast.entity.was.added".equals(action)) {
				// Maps are updated before the root is rebuilt and the list reloaded, the same
				// order used after a delete.
				updateEntityMaps();
				rebuildRoot(getRoot());
				reloadFileList();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.callavex.discover.broadcast.entity.was.added");
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreateContextMenuForEntity(ContextMenu menu, EntityNode targetNode) {
		menu.add(Menu.NONE, MENU_ITEM_EDIT_ENTITY, Menu.NONE, getString(R.string.edit));
		menu.add(Menu.NONE, MENU_ITEM_DELETE_ENTITY, Menu.NONE, getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE_ENTITY:
			onMenuItemDeleteEntity();
			break;
		case MENU_ITEM_EDIT_ENTITY:
			onMenuItemEditEntity();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private void onMenuItemEditEntity() {
		// The cast assumes mTargetNode is the entity the context menu was built for; any other
		// node type throws ClassCastException.
		EntityNode entity = (EntityNode)mTargetNode;
		Class<? extends Activity> klass = null;
		
		// The edit screen is chosen by exact brand string; a brand that matches none of the three
		// leaves klass null, so nothing is started.
		if ("Discover Server".equals(entity.brand) ) {
			klass = AddDiscoverServerActivity.class;
		} else if ("MobileMe iDisk".equals(entity.brand)) {
			klass = AddiDiskActivity.class;
		} else if ("Box.net".equals(entity.brand)) {
			klass = AddBoxNetActivity.class;
		}
		
		if (klass != null) {
			Intent intent = new Intent(this, klass);
			intent.putExtra("entity", mTargetNode);
			startActivity(intent);
		}
	}

	private void onMenuItemDeleteEntity() {
		EntityNode entity = (EntityNode)mTargetNode;
		// The list is refreshed only when the delete reports success, so a failed delete leaves
		// the view as it was.
		if (DBUtil.deleteEntity(this, entity)) {
			updateEntityMaps();
			rebuildRoot(getRoot());
			reloadFileList();
		}
	}
	
	@Override
	protected void onItemClicked(Node node) {
		// Hint nodes, such as the no-result hint, open the add-service screen; every other node
		// keeps the base click behaviour.
		switch (node.type) {
		// "add service" entry
		case Node.NODE_HINT:
			Intent intent = new Intent(this, AddServiceActivity.class);
			startActivity(intent);
			break;
		default:
			super.onItemClicked(node);
			break;
		}
	}

	@Override
	protected List<EntityNode> getEntities() {
		// Queries the database on every call, so each refresh sees entities added or deleted since
		// the last one.
		return DBUtil.getAllEntities(this);
	}

	@Override
	protected HintNode getNoResultHint() { 
		HintNode node = Node.newHintNode();
		node.hint = getString(R.string.hint_click_to_add_service);
		return node;
	}	
		
}
