/*
 * Shows the Wi-Fi link screen with two buttons: one opens ChooseAP4SoundDialog on this activity,
 * the other starts ScanCameraAPActivity. This class creates m_ap_list empty and never writes to it
 * itself. On every resume the screen closes itself when IPCamMgr.need_restart() reports true.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi link prompt; ChooseAP4SoundDialog lists m_ap_list, Next goes on to ScanCameraAPActivity.
 */
public class WifiLinkPromptActivity extends Activity {
	public List<Wifi.AP> m_ap_list = new ArrayList<Wifi.AP>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_link_prompt);

		TextView tv_title = (TextView)findViewById(R.id.ivTitleName);
		tv_title.setText(R.string.wifi_link);

		Button button_show_ap = (Button)findViewById(R.id.button_show_ap);
		button_show_ap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new ChooseAP4SoundDialog(WifiLinkPromptActivity.this).show();
			}
		});

		Button button_next = (Button)findViewById(R.id.button_next);
		button_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(WifiLinkPromptActivity.this, ScanCameraAPActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, the first one after onCreate included, so coming back to this
		// screen from a later one closes it when a restart is due.
		if (IPCamMgr.need_restart()) {
			finish();
			return;
		}
	}
}
