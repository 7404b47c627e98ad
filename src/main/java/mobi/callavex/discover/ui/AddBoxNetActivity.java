/*
 * Collects a username and password for a hosted WebDAV account, checks them against a fixed
 * server, and stores the result as an EntityNode through DBUtil. If the launching intent carries
 * an "entity" extra, the screen runs in edit mode: the fields are prefilled, and on success the
 * old record is deleted before the new one is added. Saving starts an asynchronous options request
 * on a fresh DiscoverClient. Its callbacks come back through mDiscoverListener, hop onto the UI
 * thread, close the progress dialog and show one result dialog each.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.client.BaseDiscoverClientListener;
import mobi.callavex.discover.ui.client.DiscoverClient;
import mobi.callavex.discover.ui.client.DiscoverClientListener;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DialogUtil;

public class AddBoxNetActivity extends Activity implements DialogUtil.ProgressDialogListener, DialogUtil.InfoDialogListener {
	/**
	 * Managed-dialog ids used by showDialog, removeDialog, onCreateDialog and the two dialog
	 * listener callbacks; they must stay distinct within this activity.
	 */
	private static final int DIALOG_USERNAME_IS_EMPTY = 1;
	private static final int DIALOG_PASSWORD_IS_EMPTY = 2;
	private static final int DIALOG_PASSWORD_IS_INCORRECT = 3;
	private static final int DIALOG_PROGRESS_VERIFYING = 4;
	private static final int DIALOG_CANNOT_CONNECT_TO_BOX_NET = 5;
	private static final int DIALOG_BOX_NET_WAS_ADDED = 6;
	private static final int DIALOG_FAILED_TO_ADD_ENTITY = 7;
	
	private static final int OPTION_ITEM_SAVE = Menu.FIRST;
	
	private DiscoverClient mClient;
	/**
	 * Each callback is wrapped in runOnUiThread, so the dialog calls in the private handlers run
	 * on the UI thread whatever thread the client reports from.
	 */
	private DiscoverClientListener mDiscoverListener = new BaseDiscoverClientListener() {
		@Override
		public void clientDidRequireAuthentication(final DiscoverClient client) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddBoxNetActivity.this.clientDidRequireAuthentication(client);
				}
			});
		};
		
		@Override
		public void clientDidGetOptions(final DiscoverClient client) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddBoxNetActivity.this.clientDidGetOptions(client);
				}
			});
		};

		@Override
		public void clientDidFailWithError(final DiscoverClient client, final String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddBoxNetActivity.this.clientDidFailWithError(client, error);
				}
			});
		};
	};
	
	/**
	 * Holds null in add mode until the first save builds a new node. In edit mode it holds the
	 * entity passed in, which a save changes in place.
	 */
	private EntityNode mEntity = null;
	private boolean mEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_box_net);
		
		// A missing extra yields null, which selects add mode; any non-null entity selects edit
		// mode.
		mEntity = (EntityNode)getIntent().getSerializableExtra("entity");
		mEditMode = mEntity != null;
		
		initViews();
	}
	
	private void initViews() {
		if (mEditMode) {
			EditText etUsername = (EditText)findViewById(R.id.et_username);
			etUsername.setText(mEntity.username);
			
			EditText etPassword = (EditText)findViewById(R.id.et_password);
			etPassword.setText(mEntity.password);
		}
		
		Button btnRegisterBoxNet = (Button)findViewById(R.id.btn_register_box_net);
		btnRegisterBoxNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.dpbolvw.net/dd106zw41w3JNNRMTOSJLKOSTTPM"));
				startActivity(intent);
			}
		});
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_USERNAME_IS_EMPTY:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_username_is_empty), null);
			break;
		case DIALOG_PASSWORD_IS_EMPTY:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_password_is_empty), null);
			break;
		case DIALOG_PASSWORD_IS_INCORRECT:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_box_net_password_is_incorrect), null);
			break;
		case DIALOG_PROGRESS_VERIFYING:
			// Passing this as the listener routes a cancel of the progress dialog to
			// onProgressDialogCancel, which stops the client request.
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
				getString(R.string.hint_verifying_box_net), true, this);
			break;
		case DIALOG_CANNOT_CONNECT_TO_BOX_NET:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_cannot_connect_to_box_net), null);
			break;
		case DIALOG_BOX_NET_WAS_ADDED:
			// This is the only dialog whose OK closes the activity, through onInfoDialogOK.
			dialog = DialogUtil.createInfoDialog(this, id, getString(R.string.hint_box_net_was_added), this);
			break;
		case DIALOG_FAILED_TO_ADD_ENTITY:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_failed_to_add_box_net), null);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, OPTION_ITEM_SAVE, Menu.NONE, R.string.save);
		menu.findItem(OPTION_ITEM_SAVE).setIcon(R.drawable.option_item_save);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case OPTION_ITEM_SAVE:
			onOptionItemSave();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * The username is trimmed but the password is not, so surrounding spaces count as part of the
	 * password. Checks run username first, then password, and only the first failure is shown.
	 * Every valid save creates a new DiscoverClient and replaces mClient.
	 */
	private void onOptionItemSave() {
		EditText etUsername = (EditText)findViewById(R.id.et_username);
		EditText etPassword = (EditText)findViewById(R.id.et_password);
		
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString();
		
		if (TextUtils.isEmpty(username)) {
			showDialog(DIALOG_USERNAME_IS_EMPTY);
		} else if (TextUtils.isEmpty(password)){
			showDialog(DIALOG_PASSWORD_IS_EMPTY);
		} else {
			showDialog(DIALOG_PROGRESS_VERIFYING);
			
			mClient = new DiscoverClient();
			mClient.setContext(this);
			mClient.setListener(mDiscoverListener);
			
			// Brand and owner are set only on a freshly created node; an edited entity keeps the
			// values it already has.
			if (!mEditMode) {
				mEntity = Node.newEntityNode();
				mEntity.init(this);
				
				mEntity.brand = "Box.net";
				mEntity.owner = "Box.net Inc.";
			}
			
			// The display name is rebuilt from the username on every save, so changing the
			// username in edit mode also renames the entry.
			mEntity.name = username + "'s Box.net Disk";
			mEntity.url = "https://www.box.net/dav";
			mEntity.username = username;
			mEntity.password = password;
			
			mClient.setEntity(mEntity);
			// The request ends in exactly one of the three listener callbacks: authentication
			// required, options received, or error.
			mClient.requireOptions();
		}
	}
	
	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_PROGRESS_VERIFYING:
			// mClient is always set here, because this dialog is shown only in the same branch
			// that assigns mClient.
			mClient.cancel();
			break;
		}
	}
	
	@Override
	public void onInfoDialogOK(int id) {
		switch (id) {
		case DIALOG_BOX_NET_WAS_ADDED:
			finish();
			break;
		}
	}
	
	/**
	 * The server asking for authentication after credentials were sent means they were rejected.
	 */
	private void clientDidRequireAuthentication(DiscoverClient client) {
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		showDialog(DIALOG_PASSWORD_IS_INCORRECT);
	}
	
	/**
	 * In edit mode the stored record is deleted first, and the add runs only if that delete
	 * returned true. The add uses the client's entity, which is the same mEntity handed over by
	 * setEntity.
	 */
	private void clientDidGetOptions(DiscoverClient client) {
		boolean success = true;
		
		if (mEditMode) {
			success = DBUtil.deleteEntity(this, mEntity);
		}
		
		if (success) {
			success = DBUtil.addEntity(this, client.getEntity());
		}
		
		// removeDialog, rather than a plain dismiss, discards the managed dialog, so a later save
		// rebuilds it through onCreateDialog.
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		
		if (success) {
			showDialog(DIALOG_BOX_NET_WAS_ADDED);
			
			// notify other activity to refresh screen
			Intent intent = new Intent("mobi.callavex.discover.broadcast.entity.was.added");
			// The broadcast goes out only after a successful store.
			sendBroadcast(intent);
		} else {
			showDialog(DIALOG_FAILED_TO_ADD_ENTITY);
		}
	}
	
	/**
	 * The error text is ignored; every failure shows the same connection warning.
	 */
	private void clientDidFailWithError(DiscoverClient client, String error) {
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		showDialog(DIALOG_CANNOT_CONNECT_TO_BOX_NET);
	}
}
