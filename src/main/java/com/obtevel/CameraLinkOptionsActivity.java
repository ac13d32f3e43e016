/*
 * Lets the user choose how to add a camera. The wifi option opens WifiLinkPromptActivity with
 * camera type model_0 and an empty IPCamID, and the ether option opens CableLinkPromptActivity.
 * Either choice finishes this screen, so back does not return to it.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;

public class CameraLinkOptionsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_link_options);
		
		TextView tv_title = (TextView)findViewById(R.id.ivTitleName);
		tv_title.setText(R.string.add_camera_title);
		
		LinearLayout ll_wifi = (LinearLayout)findViewById(R.id.image_wifi);
		ll_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CameraLinkOptionsActivity.this, WifiLinkPromptActivity.class);
				intent.putExtra("CameraType", CameraTypeMenu.CameraType.model_0);
				intent.putExtra("IPCamID", "");
				startActivity(intent);
				CameraLinkOptionsActivity.this.finish();
			}
		});
		
		LinearLayout ll_ether = (LinearLayout)findViewById(R.id.image_ether);
		ll_ether.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CameraLinkOptionsActivity.this, CableLinkPromptActivity.class);
				startActivity(intent);
				CameraLinkOptionsActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Checked on every resume, so this screen closes itself whenever IPCamMgr reports
        // need_restart.
        if (IPCamMgr.need_restart()) {
        	finish();
        	return;
        }
	}
}
