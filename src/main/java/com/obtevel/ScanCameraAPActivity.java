/*
 * Lists cameras for Wi-Fi setup. scan() asks Wifi for an access-point scan with this activity as
 * the listener, and on_wifi_scan_result stores the access points and rebuilds the camera list from
 * IPCamMgr's discovered cameras. The public fields are state shared with the dialogs opened from
 * here: m_camera is set to the tapped entry before ChooseAPDialog is shown, and m_ap_list holds
 * the last scan results. m_camera_list and the adapter are filled in the same order, so a list
 * position maps to the same camera. onDestroy cancels the scan through Wifi.cancel.
 */
package com.obtevel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;
import com.obnolor.util.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the phone's access points and lists the discovered cameras not yet used; a tap picks the
 * camera and opens ChooseAPDialog, whose choice WifiSettingbyAPDialog sends to that camera.
 */
public class ScanCameraAPActivity extends Activity implements Wifi.scan_listener {
	/**
	 * Passed unchanged to every scan, for both the first attempt and the repeat.
	 */
	public List<String> m_include_list = new ArrayList<String>();
	public List<String> m_exclude_list = new ArrayList<String>();
	public List<Wifi.AP> m_ap_list = new ArrayList<Wifi.AP>();
	/**
	 * Starts at -1 and is not changed in this class.
	 */
	public int m_ap_index = -1;
	public DISCOVERED_CAMERA_INFO m_camera = null;

	private ArrayList<DISCOVERED_CAMERA_INFO> m_camera_list = new ArrayList<DISCOVERED_CAMERA_INFO>();
	private ArrayAdapter<String> m_camera_adapter;
	private TextView m_textview_prompt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_camera_ap);

		TextView tv_title = (TextView)findViewById(R.id.ivTitleName);
		tv_title.setText(R.string.wifi_link);
		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);

		m_camera_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listview_camera = (ListView)findViewById(R.id.listview_camera);
		listview_camera.setAdapter(m_camera_adapter);
		listview_camera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_camera = m_camera_list.get(position);
				new ChooseAPDialog(ScanCameraAPActivity.this).show();
			}
		});

		Button button_rescan = (Button)findViewById(R.id.button_rescan);
		button_rescan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scan();
			}
		});

		scan();
	}

	// The cameras are listed again when the access points come in; a refused scan (throttled)
	// answers from the last results.
	private void scan() {
		m_textview_prompt.setText(R.string.scanning_wifi);
		if (!Wifi.scan(false, m_include_list, m_exclude_list, this))
			Wifi.scan(true, m_include_list, m_exclude_list, this);
	}

	@Override
	public void on_wifi_scan_result(boolean success) {
		// The outcome flag is ignored: the access points are read and the camera list is rebuilt
		// every time, whether or not the scan succeeded.
		m_ap_list = Wifi.get_ap_list();

		// The backing list and the adapter are cleared and refilled in step, so row n in the view
		// is entry n in m_camera_list, the index onItemClick relies on.
		m_camera_list.clear();
		m_camera_adapter.clear();
		for (DISCOVERED_CAMERA_INFO info : IPCamMgr.get_discovered_cameras_list().values()) {
			// One fixed id and any camera already marked used are left out.
			if (info.camera_id.equals("MEIXIN-H500-ID") || info.used)
				continue;
			m_camera_list.add(info);
			m_camera_adapter.add(info.alias + " (" + info.camera_id + ")");
		}
		m_textview_prompt.setText(R.string.choose_camera_for_wifi);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (IPCamMgr.need_restart()) {
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the scan this activity started before the activity is torn down.
		Wifi.cancel();
		super.onDestroy();
	}
}
