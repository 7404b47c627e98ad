/*
 * Collects a username and password for a remote disk account, verifies them by asking a
 * DiscoverClient for the server's options, and stores the account as an EntityNode in the
 * database. When started with an "entity" extra, it edits that entity instead: the fields are
 * prefilled, the same object is updated, and on success the old row is deleted before the new one
 * is added. Verification is asynchronous. The listener callbacks are moved to the UI thread, where
 * each one removes the progress dialog and shows the outcome. A successful save also sends a
 * broadcast.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.client.BaseDiscoverClientListener;
import mobi.callavex.discover.ui.client.DiscoverClient;
import mobi.callavex.discover.ui.client.DiscoverClientListener;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DialogUtil;

public class AddiDiskActivity extends Activity implements DialogUtil.ProgressDialogListener, DialogUtil.InfoDialogListener {
    private static final int OPTION_ITEM_SAVE = Menu.FIRST;
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each one, and the dialog listener
     * callbacks receive the same id back, so each value must stay unique within this activity.
     */
    private static final int DIALOG_USERNAME_IS_EMPTY = 1;
    private static final int DIALOG_PASSWORD_IS_EMPTY = 2;
    private static final int DIALOG_PASSWORD_IS_INCORRECT = 3;
    private static final int DIALOG_PROGRESS_VERIFYING = 4;
    private static final int DIALOG_CANNOT_CONNECT_TO_IDISK = 5;
    private static final int DIALOG_IDISK_WAS_ADDED = 6;
    private static final int DIALOG_FAILED_TO_ADD_ENTITY = 7;

    /**
     * Null for a new account. In edit mode it holds the entity passed in, which onOptionItemSave
     * then overwrites in place.
     */
    private EntityNode mEntity = null;

    private boolean mEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_idisk);

        Intent intent = getIntent();
        mEntity = (EntityNode) intent.getSerializableExtra("entity");
        // The presence of the extra alone decides edit mode, and the mode stays fixed for the
        // activity's lifetime.
        mEditMode = (mEntity != null);

        initViews();
    }

    private void initViews() {
        // Only edit mode prefills; a new account starts from the layout's empty fields.
        if (mEditMode) {
            EditText et = (EditText) findViewById(R.id.et_username);
            et.setText(mEntity.username);

            et = (EditText) findViewById(R.id.et_password);
            et.setText(mEntity.password);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_USERNAME_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_username_is_empty), null);
            break;

        case DIALOG_PASSWORD_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_password_is_empty), null);
            break;

        case DIALOG_PASSWORD_IS_INCORRECT:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_idisk_password_is_incorrect), null);
            break;

        case DIALOG_PROGRESS_VERIFYING:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.hint_verifying_idisk), true, this);
            break;

        case DIALOG_CANNOT_CONNECT_TO_IDISK:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_cannot_connect_to_idisk), null);
            break;

        case DIALOG_IDISK_WAS_ADDED:
            dialog = DialogUtil.createInfoDialog(this, id, getString(R.string.hint_idisk_was_added), this);
            break;

        case DIALOG_FAILED_TO_ADD_ENTITY:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_failed_to_add_idisk), null);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is the only menu entry, and it starts verification rather than writing
        // directly.
        menu.add(Menu.NONE, OPTION_ITEM_SAVE, Menu.NONE, R.string.save);
        menu.findItem(OPTION_ITEM_SAVE).setIcon(R.drawable.option_item_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case OPTION_ITEM_SAVE:
            onOptionItemSave();
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    private void onOptionItemSave() {
        EditText etUsername = (EditText) findViewById(R.id.et_username);
        EditText etPassword = (EditText) findViewById(R.id.et_password);
        // The username is trimmed but the password is taken exactly as typed. So a password of
        // only spaces passes the empty check, while a username of only spaces is rejected.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();

        // Checks run in order and stop at the first failure, so an empty username hides an empty
        // password. Example: a username of " " with an empty password shows only the username
        // warning.
        if (TextUtils.isEmpty(username)) {
            showDialog(DIALOG_USERNAME_IS_EMPTY);
        } else if (TextUtils.isEmpty(password)) {
            showDialog(DIALOG_PASSWORD_IS_EMPTY);
        } else {
            // The progress dialog stays up until one of the three client callbacks removes it.
            showDialog(DIALOG_PROGRESS_VERIFYING);

            // A fresh client is made on every save, replacing any earlier one. The listener is set
            // before requireOptions is called.
            mClient = new DiscoverClient();
            mClient.setContext(this);
            mClient.setListener(mDiscoverListener);

            // Build entity.
            // If we are in edit mode, reuse the entity.
            if (!mEditMode) {
                mEntity = Node.newEntityNode();
                mEntity.init(this);
                mEntity.brand = "MobileMe iDisk";
                mEntity.owner = "Apple Inc.";
            }
            // The name and url are rebuilt from the trimmed username each time, so changing the
            // username in edit mode renames the entity too. Example: " ann " gives username "ann"
            // and a name of "ann" plus the fixed suffix.
            mEntity.name = username + "'s iDisk";
            mEntity.url = "http://idisk.mac.com/" + username;
            mEntity.username = username;
            mEntity.password = password;
            mClient.setEntity(mEntity);
            
            // Starts the asynchronous check; the result arrives through mDiscoverListener.
            mClient.requireOptions();
        }
    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
        case DIALOG_PROGRESS_VERIFYING:
            // Cancelling the progress dialog cancels the request started by the last save.
            mClient.cancel();
            break;

        default:
            break;
        }
    }

    @Override
    public void onInfoDialogOK(int id) {
        switch (id) {
        case DIALOG_IDISK_WAS_ADDED:
            // The activity closes only after the success dialog is acknowledged, so every failure
            // leaves the form open for correction.
            finish();
            break;

        default:
            break;
        }
    }
    
    /**
     * An authentication demand from the server is reported to the user as a wrong password.
     */
    private void clientDidRequireAuthentication(DiscoverClient client) {
        removeDialog(DIALOG_PROGRESS_VERIFYING);
        showDialog(DIALOG_PASSWORD_IS_INCORRECT);

    }

    private void clientDidGetOptions(DiscoverClient client) {
        boolean ret = true;
        // In edit mode the stored row is deleted first and then the client's entity is added. If
        // the delete fails, nothing is added and the failure dialog is shown.
        if (mEditMode) {
            ret = DBUtil.deleteEntity(this, mEntity);
        }
        if (ret) {
            // The entity stored is the one held by the client, which onOptionItemSave set from
            // mEntity.
            ret = DBUtil.addEntity(this, client.getEntity());
        }
        removeDialog(DIALOG_PROGRESS_VERIFYING);
        if (ret) {
            showDialog(DIALOG_IDISK_WAS_ADDED);
            // The broadcast goes out only after a successful write, so any receiver sees it only
            // once the database holds the entity.
            Intent intent = new Intent("mobi.callavex.discover.broadcast.entity.was.added");
            sendBroadcast(intent);
        } else {
            showDialog(DIALOG_FAILED_TO_ADD_ENTITY);
        }
    }

    /**
     * The error text is not shown; every failure gets the same cannot-connect warning.
     */
    private void clientDidFailWithError(DiscoverClient client, String error) {
        removeDialog(DIALOG_PROGRESS_VERIFYING);
        showDialog(DIALOG_CANNOT_CONNECT_TO_IDISK);
    }

    private DiscoverClient mClient;
    /**
     * Each callback wraps its handler in runOnUiThread, so the dialog and database work runs on
     * the UI thread whatever thread the client calls back on.
     */
    private DiscoverClientListener mDiscoverListener = new BaseDiscoverClientListener() {
        @Override
        public void clientDidRequireAuthentication(final DiscoverClient client) {
            AddiDiskActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddiDiskActivity.this.clientDidRequireAuthentication(client);
                }
            });
        }

        @Override
        public void clientDidGetOptions(final DiscoverClient client) {
            AddiDiskActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddiDiskActivity.this.clientDidGetOptions(client);
                }
            });
        }

        @Override
        public void clientDidFailWithError(final DiscoverClient client, final String description) {
            AddiDiskActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddiDiskActivity.this.clientDidFailWithError(client, description);
                }
            });
        }
    };
}
