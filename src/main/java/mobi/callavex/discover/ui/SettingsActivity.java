/*
 * Shows the app settings and reacts to changes in two ways: a new server port restarts the server
 * at once, while the file-display and root options only set flags. When the screen truly closes,
 * onDestroy sends one reload broadcast, adding need_modify_root when the root option changed. The
 * flags survive a recreation through the saved state bundle. mExitSettings keeps a recreation from
 * sending the broadcast early.
 */
package mobi.callavex.discover.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Set true in onStart and false in onSaveInstanceState. onDestroy therefore broadcasts only
	 * when no state was saved since the last start, meaning the user left rather than the activity
	 * being recreated.
	 */
	private boolean mExitSettings;
	private boolean mNeedReloadFileList;
	private boolean mNeedResetRoot;
	
	
	
	/**
	 * Port the server was last started on; a change to the same port skips the restart.
	 */
	private int mOldPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOldPort = PrefUtil.getPort();
		if (savedInstanceState != null) {
			mNeedReloadFileList = savedInstanceState.getBoolean("mobi.callavex.discover.need.reload.file.list");
			mNeedResetRoot = savedInstanceState.getBoolean("mobi.callavex.discover.need.reset.root");
		}
		addPreferencesFromResource(R.xml.discover_settings);
		
		Preference portPref = findPreference("pref.server.port");
		portPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unparseable text and ports outside 1024 to 65535 both fall back to 8888; for
				// example "80" becomes 8888 and "9000" stays 9000.
				int newPort = DiscoverUtil.getInt((String)newValue, 8888);
				if (newPort < 1024 || newPort > 65535) {
					newPort = 8888;
				}

				if (mOldPort != newPort) {
					ServerUtil.stopServer(SettingsActivity.this);
					ServerUtil.startServer(SettingsActivity.this, newPort);
					mOldPort = newPort;
				}	
				// Returning true lets the preference store the text as entered, even when the
				// server was started on the fallback port.
				return true;
			}
		});
		
		Preference showHiddenPref = findPreference("pref.show.hidden.files");
		showHiddenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedReloadFileList = true;
				return true;
			}
		});
		
		Preference showExtPref = findPreference("pref.show.extension");
		showExtPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedReloadFileList = true;
				return true;
			}
		});
		
		Preference manageSDCardOnlyPref = findPreference("pref.manage.sd.card.only");
		manageSDCardOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedResetRoot = true;
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mExitSettings = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mExitSettings = false;
		outState.putBoolean("mobi.callavex.discover.need.reload.file.list", mNeedReloadFileList);
		outState.putBoolean("mobi.callavex.discover.need.reset.root", mNeedResetRoot);
		super.onSaveInstanceState(outState);
	}
		
	@Override
	protected void onDestroy() {

		if (mExitSettings) {
			// Both flags share one broadcast; the extra is added only for the root change.
			if (mNeedReloadFileList || mNeedResetRoot) {
				Intent intent = new Intent("mobi.callavex.discover.broadcast.reload.file.list");
				if (mNeedResetRoot) {
					intent.putExtra("need_modify_root", true);
				}
				sendBroadcast(intent);
			}
		}
		
		super.onDestroy();
	}
	
	
	
}
