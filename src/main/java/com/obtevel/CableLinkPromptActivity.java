/*
 * Shows the cable link prompt. On Next it starts ScanCameraActivity with fromlist set to false and
 * finishes itself, so going back from the search does not return here. On resume it finishes when
 * IPCamMgr reports that a restart is needed.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;

/**
 * Cable link prompt, on to the LAN search.
 */
public class CableLinkPromptActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cable_link_prompt);

		TextView tv_title = (TextView)findViewById(R.id.ivTitleName);
		tv_title.setText(R.string.cable_link);

		Button button_next = (Button)findViewById(R.id.button_next);
		button_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CableLinkPromptActivity.this, ScanCameraActivity.class);
				intent.putExtra("fromlist", false);
				startActivity(intent);
				CableLinkPromptActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (IPCamMgr.need_restart()) {
			finish();
			return;
		}
	}
}
