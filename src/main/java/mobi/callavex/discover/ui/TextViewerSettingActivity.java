/*
 * Edits the text viewer's font family, font size, encoding, font colour and background colour.
 * Each list preference gets its labels and stored values from string-array resources, and any
 * change only sets mNeedRefreshTextView. When the screen closes for good, onDestroy sends the
 * settings-changed broadcast that makes an open TextViewerActivity reload its page. A recreation
 * instead carries the flag through the saved state bundle.
 */
package mobi.callavex.discover.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mobi.callavex.discover.R;

public class TextViewerSettingActivity extends PreferenceActivity {
	/**
	 * True from onStart until onSaveInstanceState. A destroy while it is still true is treated as
	 * the user leaving, and only then is the broadcast sent.
	 */
	private boolean mExitSettings;
	private boolean mNeedRefreshTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.discover_text_viewer_settings);
		if (savedInstanceState != null) {
			// Restoring the flag keeps a change made before a recreation, so it is still broadcast
			// when the screen finally closes.
			mNeedRefreshTextView = savedInstanceState.getBoolean("mobi.callavex.discover.need.refresh.text.view");
		}
		
		
		String[] entries;
		String[] entryValues;
		
		// Labels and values come from separate arrays that must line up by index, since the stored
		// value is the entry value at the chosen label's position.
		ListPreference prefFontFamily = (ListPreference)findPreference("pref.viewer.text.fontfamily");
		entries = getResources().getStringArray(R.array.font_family_name_array);
		entryValues = getResources().getStringArray(R.array.font_family_value_array);
		prefFontFamily.setEntries(entries);
		prefFontFamily.setEntryValues(entryValues);
		prefFontFamily.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Listeners only record that something changed; returning true lets the preference
				// save the new value.
				mNeedRefreshTextView = true;
				return true;
			}
		});

		
		ListPreference prefFontSize = (ListPreference)findPreference("pref.viewer.text.fontsize");
		entries = getResources().getStringArray(R.array.font_size_array);
		// Font size uses the same array for labels and values, so the displayed number is exactly
		// what is stored.
		entryValues = getResources().getStringArray(R.array.font_size_array);
		prefFontSize.setEntries(entries);
		prefFontSize.setEntryValues(entryValues);
		prefFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedRefreshTextView = true;
				return true;
			}
		});
		
		
	
		ListPreference prefEncoding = (ListPreference)findPreference("pref.viewer.text.encoding");
		entries = getResources().getStringArray(R.array.encoding_name_array);
		entryValues = getResources().getStringArray(R.array.encoding_value_array);
		prefEncoding.setEntries(entries);
		prefEncoding.setEntryValues(entryValues);
		prefEncoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedRefreshTextView = true;
				return true;
			}
		});
		
		// Font and background colours share one pair of colour arrays, so both offer the same
		// choices.
		ListPreference prefFontColor = (ListPreference)findPreference("pref.viewer.text.fontcolor");
		entries = getResources().getStringArray(R.array.color_name_array);
		entryValues = getResources().getStringArray(R.array.color_value_array);
		prefFontColor.setEntries(entries);
		prefFontColor.setEntryValues(entryValues);
		prefFontColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedRefreshTextView = true;
				return true;
			}
		});
		
		ListPreference prefBGColor = (ListPreference)findPreference("pref.viewer.text.bgcolor");
		entries = getResources().getStringArray(R.array.color_name_array);
		entryValues = getResources().getStringArray(R.array.color_value_array);
		prefBGColor.setEntries(entries);
		prefBGColor.setEntryValues(entryValues);
		prefBGColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNeedRefreshTextView = true;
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
		outState.putBoolean("mobi.callavex.discover.need.refresh.text.view", mNeedRefreshTextView);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		if (mExitSettings) {
			// Nothing is sent when no preference changed, so the viewer is not reloaded.
			if (mNeedRefreshTextView) {
				Intent intent = new Intent("mobi.callavex.discover.broadcast.text.viewer.setting.changed");
				sendBroadcast(intent);
			}
		}
		
		super.onDestroy();
	}
	
}
