/*
 * Shows a file from the intent's data URI in a WebView, styled with the viewer preferences. onOpen
 * reads and decodes the bytes, escapes them unless the file is HTML, and wraps them in a page
 * whose CSS rule sets font, size and colours before loading it. The title is set once loading
 * finishes. A settings-changed broadcast becomes a MSG_RELOAD_VIEW message, whose handling calls
 * onOpen again so the new preferences are read and the page is rebuilt. The options menu opens the
 * viewer settings or closes the viewer.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.callavex.discover.R;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;

public class TextViewerActivity extends Activity {
	private WebView mWebView;
	private Uri mFileUri;
	/**
	 * Initial values only; loadPref overwrites all five at the start of every onOpen.
	 */
	private int mFontSize = 18;
	private int mFontColor = Color.WHITE;
	private int mBgColor = Color.BLACK;
	private String mEncoding = "utf-8";
	private String mFontFamily = "sans-serif";

	private static final int MENU_ITEM_CLOSE = Menu.FIRST + 0;
	private static final int MENU_ITEM_SETTING = Menu.FIRST + 1;
	
	public static final int MSG_RELOAD_VIEW = Menu.FIRST + 1;
	
	
	
	private WebViewClient mWebViewClient = new WebViewClient() {



		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			TextViewerActivity.this.setTitle(
					DiscoverUtil.lastPathComponent(mFileUri.toString()));
		}
		
	};
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("mobi.callavex.discover.broadcast.text.viewer.setting.changed".equals(action)) {
				// The reload is posted to mHandler rather than run here, so onOpen runs later from
				// the queue of the thread that created the handler.
				Message msg = mHandler.obtainMessage(MSG_RELOAD_VIEW);
				mHandler.sendMessage(msg);
			}
			
		}

	};
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// onMessage returns false for every message, so the base Handler's handleMessage also
			// runs after a reload.
			if (!onMessage(msg)) {
				super.handleMessage(msg);
			}
		}

	};

	private boolean onMessage(Message msg) {
		switch (msg.what) {
		
		case MSG_RELOAD_VIEW:
			onOpen();
			break;
		}
		return false;
	}

	private void loadPref(Context context) {
		mFontFamily = PrefUtil.getFontFamily();
		mFontSize = PrefUtil.getFontSize();
		mEncoding = PrefUtil.getEncoding();
		mFontColor = PrefUtil.getFontColor();
		mBgColor = PrefUtil.getBGColor();
	}
	
	private void onOpen() {
		loadPref(this);

		String ext = DiscoverUtil.getExtension(mFileUri.toString());
		// Decoding tries the preferred encoding first, then UTF-8; if both give null, a warning
		// string is shown in place of the file.
		byte[] data = DiscoverUtil.dataOfUri(this, mFileUri);
		String text = DiscoverUtil.getString(data, mEncoding);
		if (text == null) {
			text = DiscoverUtil.getUTF8String(data);
		}
		
		boolean bLoadFailed = false;
		
		if (text == null) {
			bLoadFailed = true;
			text = getString(R.string.warning_failed_to_load_file);
		}

		if (bLoadFailed) {
			// After a failed load the encoding field is set to utf-8; the next onOpen reads the
			// preference again through loadPref.
			mEncoding = "utf-8";
		}

		// Everything except .htm and .html is escaped. The & must be replaced before <, or the &
		// of each new &lt; would be escaped again; for example a<b&c becomes a&lt;b&amp;c.
		if (!(ext.equals("htm") || ext.equals("html"))) {
			text = text.replace("&", "&amp;").replace("<", "&lt;");
		}
		
		StringBuilder buf = new StringBuilder();
		if (ext.equals("txt")) {
			// CRLF is replaced first so a Windows line end yields one <br/> rather than two; lone
			// LF and CR are handled after.
			text = text.replace("\r\n", "<br/>");
			text = text.replace("\n", "<br/>");
			text = text.replace("\r", "<br/>");
			// Each colour is masked to its low 24 bits so %06X prints six hex digits with no
			// alpha: Color.WHITE (0xFFFFFFFF) gives FFFFFF and Color.BLACK (0xFF000000) gives
			// 000000.
			buf.append(String
					.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\"> * { font-family: %s; font-size: %d pt; color: #%06X ; background-color: #%06X ; }</style></head><body><table border=0 cellpadding=3><tr><td>",
							mFontFamily,
							mFontSize,
							mFontColor & 0x00FFFFFF,
							mBgColor & 0x00FFFFFF));
			buf.append(text);
			buf.append("</td></tr></table></body></html>");
		}  else if (ext.equals("htm") || ext.equals("html")) {
			buf.append(String
					.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\"> * { font-family: %s; font-size: %d pt; color: #%06X ; background-color: #%06X ; }</style></head><body>",
							mFontFamily,
							mFontSize,
							mFontColor & 0x00FFFFFF,
							mBgColor & 0x00FFFFFF));
			buf.append(text);
			buf.append("</td></tr></table></body></html>");
		} else {
			// Other extensions go inside a pre block, which keeps line breaks and spacing without
			// the <br/> conversion.
			buf.append(String
					.format("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\"> * { font-family: %s; font-size: %d pt; color: #%06X ; background-color: #%06X ; }</style></head><body><pre>",
							mFontFamily,
							mFontSize,
							mFontColor & 0x00FFFFFF,
							mBgColor & 0x00FFFFFF));
			buf.append(text);
			buf.append("</pre></body></html>");
		}

		// The page is handed over as a Java string declared as utf-8, matching the meta tag,
		// whatever encoding the file was read with.
		mWebView.loadDataWithBaseURL(null, buf.toString(), "text/html", "utf-8", null);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_viewer);
		
		Intent intent = getIntent();
		mFileUri = intent.getData();
		mWebView = (WebView) findViewById(R.id.wv_webview);
		mWebView.setWebViewClient(mWebViewClient);
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.callavex.discover.broadcast.text.viewer.setting.changed");
		registerReceiver(mBroadcastReceiver, filter);
		onOpen();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_SETTING, Menu.NONE, R.string.settings);
		menu.findItem(MENU_ITEM_SETTING).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ITEM_CLOSE, Menu.NONE, R.string.close);
		menu.findItem(MENU_ITEM_CLOSE).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_CLOSE:
			onOptionItemClose();
			break;
		case MENU_ITEM_SETTING:
			onOptionItemSetting();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	
	private void onOptionItemClose() {
		finish();
	}
	
	private void onOptionItemSetting() {
		Intent intent = new Intent(this, TextViewerSettingActivity.class);
		startActivity(intent);
	}

}
