/*
 * Serves as a chooser screen. Three image buttons each start one of the add activities, and two
 * plain buttons open external web pages through an ACTION_VIEW intent. No state is kept; every
 * handler only builds and starts an intent.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import mobi.callavex.discover.R;

public class AddServiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_service);
		
		initViews();
	}
	
	private void initViews() {
		ImageButton btnAddIdisk = (ImageButton)findViewById(R.id.ib_add_idisk);
		btnAddIdisk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No "entity" extra is attached to these intents, so the started activities open
				// in add mode rather than edit mode.
				Intent intent = new Intent(AddServiceActivity.this, AddiDiskActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton btnAddDiscoverServer = (ImageButton)findViewById(R.id.ib_add_discover_server);
		btnAddDiscoverServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AddServiceActivity.this, AddDiscoverServerActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton btnAddBoxNet = (ImageButton)findViewById(R.id.ib_add_box_net);
		btnAddBoxNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AddServiceActivity.this, AddBoxNetActivity.class);
				startActivity(intent);
			}
		});
		
		Button btnRegisterBoxNet = (Button)findViewById(R.id.btn_register_box_net);
		btnRegisterBoxNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An ACTION_VIEW intent with an http Uri lets the system choose which installed
				// app opens the page.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.dpbolvw.net/dd106zw41w3JNNRMTOSJLKOSTTPM"));
				startActivity(intent);
			}
		});
		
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
}
