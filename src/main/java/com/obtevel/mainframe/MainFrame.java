/*
 * Home screen whose three buttons open the camera list, the collection list and the album. From
 * onCreate to onDestroy it receives broadcasts with MESSAGE_RECEIVED_ACTION, reads a camera id and
 * an alarm id from their extras JSON and opens AlarmPicPreViewActivity for them. It also clears
 * notifications on every resume and sends the manager's full camera list to MessagePush.setTag on
 * every resume and after each add, remove or clear reported by IPCamMgr.
 */
package com.obtevel.mainframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obtevel.CollectionListActivity;
import com.obtevel.R;
import com.obtevel.jpush.MessagePush;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Home: camera list, collections and album. While it lives it turns alarm pushes into the alarm
 * picture screen and keeps the push tags equal to the manager's cameras.
 */
public class MainFrame extends Activity implements IPCamMgr.IPCamMgr_Listener {
	/**
	 * Only broadcasts carrying exactly this action string reach m_message_receiver, so the sender
	 * must use the same value.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.obnolor.jpush.MESSAGE_RECEIVED_ACTION";

	// MyReceiver forwards the push's extras as a JSON string holding the camera "id" and alarm "aid".
	private BroadcastReceiver m_message_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extras = intent.getStringExtra("extras");
			// A broadcast without extras is ignored; JSON without id or aid throws JSONException,
			// which is caught and printed, so no alarm screen opens.
			if (extras == null)
				return;
			try {
				JSONObject json = new JSONObject(extras);
				Intent alarm = new Intent(MainFrame.this, AlarmPicPreViewActivity.class);
				alarm.putExtra("id", json.getString("id"));
				alarm.putExtra("aid", json.getString("aid"));
				startActivity(alarm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_frame);

		findViewById(R.id.button_cameras).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainFrame.this, CamListActivity.class));
			}
		});
		findViewById(R.id.button_collections).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainFrame.this, CollectionListActivity.class));
			}
		});
		findViewById(R.id.button_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainFrame.this, AlbumActivity.class));
			}
		});

		IntentFilter filter = new IntentFilter(MESSAGE_RECEIVED_ACTION);
		// From TIRAMISU on, the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps out
		// broadcasts sent by other apps; older versions use the call without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(m_message_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_message_receiver, filter);
		IPCamMgr.add_listener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tags are also refreshed on each resume, on top of the manager callbacks below.
		MessagePush.clear_notifications(this);
		MessagePush.setTag(this, IPCamMgr.get_cameras_list());
	}

	@Override
	protected void onDestroy() {
		// Both registrations made in onCreate are undone; unregisterReceiver throws for a receiver
		// that is not registered, so this relies on onCreate having run in full.
		IPCamMgr.remove_listener(this);
		unregisterReceiver(m_message_receiver);
		super.onDestroy();
	}

	@Override
	public void on_camera_added(String id) {
		// Each change resends the whole current camera list, not just the one id.
		MessagePush.setTag(this, IPCamMgr.get_cameras_list());
	}

	@Override
	public void on_camera_removed(String id) {
		MessagePush.setTag(this, IPCamMgr.get_cameras_list());
	}

	@Override
	public void on_cameras_cleared() {
		MessagePush.setTag(this, IPCamMgr.get_cameras_list());
	}

	@Override
	public void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrypt_type, int signal) {
	}

	@Override
	public void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
											 int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array) {
	}
}
