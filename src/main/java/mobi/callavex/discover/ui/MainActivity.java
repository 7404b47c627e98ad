/*
 * Hosts the app's two tabs and can gate them behind an access password. While a password is set
 * and not yet entered, the tabs stay invisible, and a prompt loops through a wrong-password dialog
 * until the right value is given or the user leaves. Past the gate, it may start the server, shows
 * a startup hint and holds a full wake lock until destroyed. A receiver handles broadcasts that
 * force the hint or report update info; the latter raises an update dialog that can open a link.
 * State survives recreation through the saved-instance bundle.
 */
package mobi.callavex.discover.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import java.io.File;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DialogUtil;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;
import mobi.callavex.discover.utils.UpdateChecker;

public class MainActivity extends TabActivity implements DialogUtil.InputDialogListener, DialogUtil.WarningDialogListener {
    /**
     * Dialog ids for showDialog. The warning and input listener callbacks get them back to tell
     * the dialogs apart.
     */
    private static final int DIALOG_UPDATE_AVAILABLE = 10;
    private static final int DIALOG_STARTUP_HINT = 11;
    private static final int DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD = 12;
    private static final int DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD = 13;

    /**
     * Bundle keys for state that must survive recreation.
     */
    private static final String STATE_HINT_DISPLAYED = "mobi.callavex.discover.hint.displayed";
    private static final String STATE_AUTHENTICATED = "mobi.callavex.discover.user.authenticated";
    private static final String STATE_UPDATE_DESC = "mobi.callavex.discover.update.desc";
    private static final String STATE_UPDATE_URI = "mobi.callavex.discover.update.uri";

    private boolean mAuthenticated;
    private boolean mHintDisplayed;
    /**
     * True from onStart until onSaveInstanceState. onDestroy reads it to tell a final exit from a
     * destroy that follows saved state.
     */
    private boolean mExitApp;
    private String mUpdateDesc;
    private String mUpdateUri;

    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initView();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("mobi.callavex.discover.broadcast.show.startup.hint");
        iFilter.addAction("mobi.callavex.discover.broadcast.update.info.retrieved");
        // Only a sender holding the app's own signature permission reaches it, so no other app can
        // offer an update or the address it opens.
        registerReceiver(mBroadcastReceiver, iFilter, "mobi.callavex.discover.permission.BROADCAST", null);

        // A non-null bundle means the activity is being recreated, so the one-time startup work
        // below is skipped.
        boolean bCreateWithState = (savedInstanceState != null);

        if (bCreateWithState) {
            mAuthenticated = savedInstanceState.getBoolean(STATE_AUTHENTICATED);
            mHintDisplayed = savedInstanceState.getBoolean(STATE_HINT_DISPLAYED);
        } else {
            mAuthenticated = false;
            mHintDisplayed = false;
        }

        // The gate applies only when an access password is stored. After recreation with
        // mAuthenticated true, the tabs show at once.
        if (!TextUtils.isEmpty(PrefUtil.getDiscoverAccessPassword()) && !mAuthenticated) {
            getTabHost().setVisibility(View.INVISIBLE);

            // On recreation the prompt is not shown again here, because the framework restores
            // managed dialogs that were showing.
            if (!bCreateWithState) {
                showDialog(DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD);
            }
        } else {
            // Reached when no password is set or the user already authenticated. onInputDialogOK
            // repeats these two steps after a correct entry.
            if (PrefUtil.shouldStartServerAtStartup()) {
                ServerUtil.startServer(this);
            }

            showStartupHint(false);
        }

        // Enable wake lock.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Discover Wake Lock");
        // The lock is released in onDestroy, so it is held for as long as this activity exists.
        mWakeLock.acquire();

        if (!bCreateWithState) {
            // Initialize help root.
            Constants.HELP_TMP_ROOT = new File(getCacheDir(), "help_tmp");
            // Leftover files from an earlier run are removed so the directory starts empty.
            if (Constants.HELP_TMP_ROOT.exists()) {
                DiscoverUtil.deleteFileRecursively(Constants.HELP_TMP_ROOT);
            }
            Constants.HELP_TMP_ROOT.mkdirs();

            // The update check runs only on fresh creation. Its result arrives through the update
            // broadcast handled by mBroadcastReceiver.
            UpdateChecker checker = new UpdateChecker(this);
            checker.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any later destroy counts as a real exit unless onSaveInstanceState clears this first.
        mExitApp = true;
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mBroadcastReceiver);

        // The server is stopped only on a real exit, and only when the keep-running preference is
        // off. Example: rotation calls onSaveInstanceState first, so mExitApp is false and the
        // server keeps running.
        if (mExitApp && !PrefUtil.shouldKeepServerRunning()) {
            ServerUtil.stopServer(this);
        }

        if (mWakeLock != null) {
            mWakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super, because super restores managed dialogs. That may call onCreateDialog
        // for the update dialog, which needs these fields.
        mUpdateDesc = savedInstanceState.getString(STATE_UPDATE_DESC);
        mUpdateUri = savedInstanceState.getString(STATE_UPDATE_URI);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_AUTHENTICATED, mAuthenticated);
        outState.putBoolean(STATE_HINT_DISPLAYED, mHintDisplayed);
        mExitApp = false;

        // Empty or null values are left out. The restored fields are then null, and the update
        // dialog falls back to its defaults.
        if (!TextUtils.isEmpty(mUpdateDesc)) {
            outState.putString(STATE_UPDATE_DESC, mUpdateDesc);
        }
        if (!TextUtils.isEmpty(mUpdateUri)) {
            outState.putString(STATE_UPDATE_URI, mUpdateUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD:
            dialog = DialogUtil.createInputDialog(this,
                                                  id,
                                                  getString(R.string.hint_enter_discover_access_password),
                                                  null,
                                                  true,
                                                  this);
            break;

        case DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD:
            dialog = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_wrong_discover_access_password), this);
            break;

        case DIALOG_UPDATE_AVAILABLE:
            // The content is read when the dialog is built. A missing description falls back to a
            // generic string.
            String content = mUpdateDesc;
            if (content == null) {
                content = getString(R.string.warning_update_available);
            }

            // Without a link only OK is offered. With one, a yes/no dialog lets the user choose
            // whether to open it.
            if (mUpdateUri == null) {
                dialog = DialogUtil.createOKWarningDialog(this, id, content, this);
            } else {
                dialog = DialogUtil.createYesNoWarningDialog(this, id, content, this);
            }
            break;

        case DIALOG_STARTUP_HINT:
            dialog = DialogUtil.createInfoDialog(this, id, getStartupHint(), null);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    private String getStartupHint() {
        // Builds the hint as sections separated by blank lines: a fixed notice, the network and
        // server status, free external storage, and, only while no file access password is set, a
        // reminder to protect files.
        StringBuilder buf = new StringBuilder();

        // Paid.
        buf.append(getString(R.string.hint_buy_paid_version));
        buf.append("\n\n");

        // IP address.
        String ip = DiscoverUtil.getLocalIp(this);
        // A null local IP selects the no-network hint. Otherwise the IP and configured port are
        // formatted into a running or not-running message.
        if (ip == null) {
            buf.append(getString(R.string.hint_no_wifi));
        } else {
            if (ServerUtil.isServerRunning(this)) {
                buf.append(String.format(getString(R.string.hint_server_is_running), ip, PrefUtil.getPort()));
            } else {
                buf.append(String.format(getString(R.string.hint_server_is_not_running), ip, PrefUtil.getPort()));
            }
        }
        buf.append("\n\n");

        // Disk available.
        buf.append(String.format(getString(R.string.hint_free_disk_space),
                                 DiscoverUtil.getSizeString(DiscoverUtil.getExternalStorageAvailableSize())));

        // File access password.
        if (!PrefUtil.isFileAccessPasswordSet()) {
            buf.append("\n\n");
            buf.append(getString(R.string.hint_protect_private_files));
        }
        buf.append("\n");
        return buf.toString();
    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_UPDATE_AVAILABLE:
            // Opens the update link with whatever app handles a view intent, then clears the
            // pending update so it is neither saved nor shown again.
            if (mUpdateUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mUpdateUri));
                startActivity(intent);
            }

            mUpdateDesc = null;
            mUpdateUri = null;
            break;

        case DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD:
            // Yes on the wrong-password warning re-prompts, while cancelling it in
            // onWarningDialogCancel closes the activity. The tabs never become usable without the
            // right password.
            showDialog(DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD);
            break;

        default:
            break;
        }
    }

    @Override
    public void onWarningDialogCancel(int id) {
        switch (id) {
        case DIALOG_UPDATE_AVAILABLE:
            mUpdateDesc = null;
            mUpdateUri = null;
            break;

        case DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public void onInputDialogOK(int id, String value) {
        switch (id) {
        case DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD:
            // An exact, case-sensitive comparison with the stored password.
            if (value.equals(PrefUtil.getDiscoverAccessPassword())) {
                // mAuthenticated is saved in the bundle, so recreation skips the prompt after
                // this.
                mAuthenticated = true;
                getTabHost().setVisibility(View.VISIBLE);
                if (PrefUtil.shouldStartServerAtStartup()) {
                    ServerUtil.startServer(this);
                }

                showStartupHint(false);
            } else {
                showDialog(DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onInputDialogCancel(int id) {
        switch (id) {
        case DIALOG_INPUT_DISCOVER_ACCESS_PASSWORD:
            // Cancelling the prompt counts as a wrong password and leads to the same
            // retry-or-leave choice.
            showDialog(DIALOG_WRONG_DISCOVER_ACCESS_PASSWORD);
            break;

        default:
            break;
        }
    }

    private void initView() {
        TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec("home")
                .setIndicator(getString(R.string.home), getResources().getDrawable(R.drawable.tab_item_home))
                .setContent(new Intent(this, HomeActivity.class)));

        tabHost.addTab(tabHost.newTabSpec("services")
                .setIndicator(getString(R.string.services), getResources().getDrawable(R.drawable.tab_item_services))
                .setContent(new Intent(this, ServicesActivity.class)));
    }

    private void showStartupHint(boolean bForce) {
        // bForce, passed by the startup-hint broadcast, shows the hint regardless. Otherwise the
        // show-hint preference must be on and the hint must not have been shown yet.
        // mHintDisplayed is saved, so a rotation does not show the hint twice.
        if (bForce || (!bForce && PrefUtil.shouldShowHint() && !mHintDisplayed)) {
            showDialog(DIALOG_STARTUP_HINT);
            mHintDisplayed = true;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the two actions in the filter reach here.
            if ("mobi.callavex.discover.broadcast.show.startup.hint".equals(action)) {
                showStartupHint(true);
            } else if ("mobi.callavex.discover.broadcast.update.info.retrieved".equals(action)) {
                try {
                    PackageManager pm = getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

                    String curVersion = pi.versionName;
                    String newVersion = intent.getStringExtra("version");
                    // The dialog is raised only when compareVersion reports the broadcast version
                    // as newer than the installed versionName. Otherwise the extras are ignored
                    // and any earlier pending values stay.
                    if (DiscoverUtil.compareVersion(newVersion, curVersion) > 0) {
                        mUpdateDesc = intent.getStringExtra("description");
                        mUpdateUri = intent.getStringExtra("uri");

                        showDialog(DIALOG_UPDATE_AVAILABLE);
                    }
                } catch (PackageManager.NameNotFoundException nfe) {
                    // On lookup failure the broadcast is ignored apart from this log line.
                    Log.e("Discover", "Can't find discover package!");
                }
            }
        }
    };
}
