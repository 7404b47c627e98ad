/*
 * Inflates the help layout and points its WebView at a fixed content URI in onCreate;
 * setContentView must run first, or findViewById finds no WebView to load into.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import mobi.callavex.discover.R;

/**
 * Shows the help page from the assets, handed over by FilesProvider.
 */
public class HelpActivity extends Activity {
	private static final String HELP_URI = "content://discover_files/asset/path/help.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		WebView wv = (WebView) findViewById(R.id.wv_help);
		wv.loadUrl(HELP_URI);
	}
}
