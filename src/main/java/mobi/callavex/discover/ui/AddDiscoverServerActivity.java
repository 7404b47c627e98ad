/*
 * Lets the user add or edit a WebDAV server given by IP, port and optional credentials, verifies
 * it with a DiscoverClient options request, and stores it through DBUtil. The presence of an
 * "entity" extra switches to edit mode, in which the fields are filled from the stored URL and the
 * old record is replaced after verification. The save path validates the input, shows a progress
 * dialog and starts the asynchronous request. The client's callbacks are routed onto the UI thread
 * to swap that dialog for a result dialog. A successful store also broadcasts a refresh notice
 * and, after OK, finishes the activity.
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
import mobi.callavex.discover.utils.DiscoverUtil;

public class AddDiscoverServerActivity extends Activity implements DialogUtil.ProgressDialogListener, DialogUtil.InfoDialogListener {
	/**
	 * Dialog ids shared by showDialog, removeDialog, onCreateDialog and the listener callbacks;
	 * each must be unique.
	 */
	private static final int DIALOG_EMPTY_IP = 1;
	private static final int DIALOG_INVALID_PORT_VALUE = 2;
	private static final int DIALOG_PASSWORD_IS_INCORRECT = 3;
	private static final int DIALOG_PROGRESS_VERIFYING = 4;
	private static final int DIALOG_CANNOT_CONNECT_TO_DISCOVER_SERVER = 5;
	private static final int DIALOG_DISCOVER_SERVER_WAS_ADDED = 6;
	private static final int DIALOG_FAILED_TO_ADD_ENTITY = 7;
	
	private static final int OPTION_ITEM_SAVE = Menu.FIRST;
	
	private DiscoverClient mClient;
	/**
	 * Each client callback is marshalled onto the UI thread before any dialog is touched.
	 */
	private DiscoverClientListener mDiscoverListener = new BaseDiscoverClientListener() {
		@Override
		public void clientDidRequireAuthentication(final DiscoverClient client) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddDiscoverServerActivity.this.clientDidRequireAuthentication(client);
				}
			});
		};
		
		@Override
		public void clientDidGetOptions(final DiscoverClient client) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddDiscoverServerActivity.this.clientDidGetOptions(client);
				}
			});
		};

		@Override
		public void clientDidFailWithError(final DiscoverClient client, final String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AddDiscoverServerActivity.this.clientDidFailWithError(client, error);
				}
			});
		};
	};
	
	/**
	 * In add mode this stays null until a save creates a node. In edit mode it is the passed-in
	 * entity and is overwritten in place.
	 */
	private EntityNode mEntity = null;
	private boolean mEditMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_discover_server);
		
		mEntity = (EntityNode)getIntent().getSerializableExtra("entity");
		mEditMode = mEntity != null;
		
		initViews();
	}
	
	private void initViews() {
		if (mEditMode) {
			EditText etIp = (EditText)findViewById(R.id.et_ip);
			// IP and port are parsed back out of the stored URL, the reverse of the String.format
			// used when saving.
			etIp.setText(DiscoverUtil.getIpFromUrl(mEntity.url));
			
			EditText etPort = (EditText)findViewById(R.id.et_port);
			etPort.setText(String.valueOf(DiscoverUtil.getPortFromUrl(mEntity.url)));
			
			EditText etUsername = (EditText)findViewById(R.id.et_username);
			etUsername.setText(mEntity.username);
			
			EditText etPassword = (EditText)findViewById(R.id.et_password);
			etPassword.setText(mEntity.password);
		}
		
		Button btnGetDiscoverServer = (Button)findViewById(R.id.btn_get_discover_server);
		btnGetDiscoverServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/discover"));
				startActivity(intent);
			}
		});
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_EMPTY_IP:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_ip_cannot_be_empty), null);
			break;
		case DIALOG_INVALID_PORT_VALUE:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_invalid_port_value), null);
			break;
		case DIALOG_PASSWORD_IS_INCORRECT:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_discover_server_password_is_incorrect), null);
			break;
		case DIALOG_PROGRESS_VERIFYING:
			// Registering this as listener sends a cancel of verification to
			// onProgressDialogCancel.
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
				getString(R.string.hint_verifying_discover_server), true, this);
			break;
		case DIALOG_CANNOT_CONNECT_TO_DISCOVER_SERVER:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_cannot_connect_to_discover_server), null);
			break;
		case DIALOG_DISCOVER_SERVER_WAS_ADDED:
			dialog = DialogUtil.createInfoDialog(this, id, getString(R.string.hint_discover_server_was_added), this);
			break;
		case DIALOG_FAILED_TO_ADD_ENTITY:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_failed_to_add_discover_server), null);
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
	 * Unlike the other fields, the IP is not trimmed, and only an empty string is rejected.
	 * Username and password may be empty here.
	 */
	private void onOptionItemSave() {
		EditText etIp = (EditText)findViewById(R.id.et_ip);
		EditText etPort = (EditText)findViewById(R.id.et_port);
		EditText etUsername = (EditText)findViewById(R.id.et_username);
		EditText etPassword = (EditText)findViewById(R.id.et_password);
		
		String ip = etIp.getText().toString();
		int port = DiscoverUtil.getInt(etPort.getText().toString());
		
		// The port is checked before the IP, so with both invalid only the port warning appears.
		// Accepted range is 1024 to 65535 inclusive: "80" gives 80 and is rejected, "8080" passes.
		if (port < 1024 || port > 65535) {
			showDialog(DIALOG_INVALID_PORT_VALUE);
		} else if (TextUtils.isEmpty(ip)) {
			showDialog(DIALOG_EMPTY_IP);
		} else {
			showDialog(DIALOG_PROGRESS_VERIFYING);
			
			mClient = new DiscoverClient();
			mClient.setContext(this);
			mClient.setListener(mDiscoverListener);
			
			// Only a newly created node gets the brand; an edited entity keeps its brand and any
			// name it already has, since no name is set here.
			if (!mEditMode) {
				mEntity = Node.newEntityNode();
				mEntity.init(this);
				
				mEntity.brand = "Discover Server";
			}
			
			mEntity.url = String.format("http://%1$s:%2$d/dav", ip, port);
			mEntity.username = etUsername.getText().toString().trim();
			mEntity.password = etPassword.getText().toString(); 
			
			mClient.setEntity(mEntity);
			// The outcome arrives later through one of the three listener callbacks, not as a
			// return value.
			mClient.requireOptions();
		}
	}
	
	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_PROGRESS_VERIFYING:
			// mClient is non-null here because this dialog is shown only right before mClient is
			// assigned.
			mClient.cancel();
			break;
		}
	}
	
	@Override
	public void onInfoDialogOK(int id) {
		switch (id) {
		case DIALOG_DISCOVER_SERVER_WAS_ADDED:
			finish();
			break;
		}
	}
	
	/**
	 * Reaching this callback means the server demanded authentication, so the supplied credentials
	 * are reported as wrong.
	 */
	private void clientDidRequireAuthentication(DiscoverClient client) {
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		showDialog(DIALOG_PASSWORD_IS_INCORRECT);
	}
	
	/**
	 * When editing, the old record must delete successfully before the add is attempted. Either
	 * failure leads to the same warning dialog.
	 */
	private void clientDidGetOptions(DiscoverClient client) {
		boolean success = true;
		
		if (mEditMode) {
			success = DBUtil.deleteEntity(this, mEntity);
		}
		
		if (success) {
			success = DBUtil.addEntity(this, client.getEntity());
		}
		
		// The progress dialog is removed before either result dialog, and removeDialog makes the
		// next save rebuild it.
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		
		if (success) {
			showDialog(DIALOG_DISCOVER_SERVER_WAS_ADDED);
			
			// notify other activity to refresh screen
			Intent intent = new Intent("mobi.callavex.discover.broadcast.entity.was.added");
			// Sent only on success, so listeners refresh only when something was stored.
			sendBroadcast(intent);
		} else {
			showDialog(DIALOG_FAILED_TO_ADD_ENTITY);
		}
	}
	
	private void clientDidFailWithError(DiscoverClient client, String error) {
		// The error string is not shown; every failure maps to one generic warning.
		removeDialog(DIALOG_PROGRESS_VERIFYING);
		showDialog(DIALOG_CANNOT_CONNECT_TO_DISCOVER_SERVER);
	}
}
