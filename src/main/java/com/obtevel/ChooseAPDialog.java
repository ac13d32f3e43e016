/*
 * Shows the Wi-Fi access points held in the parent activity's m_ap_list, lets the user rescan, and
 * passes the chosen row index back to the parent before opening WifiSettingbyAPDialog. The rescan
 * button starts Wifi.scan with the parent's include and exclude lists and this dialog as listener.
 * While the scan runs, the list is hidden and a looping animation is shown. on_wifi_scan_result
 * then replaces the parent's list, reattaches the adapter and restores the list. The adapter keeps
 * no data of its own and reads m_parent.m_ap_list on every call, so that list is the state shared
 * with the parent.
 */
package com.obtevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Wifi;

public class ChooseAPDialog extends AlertDialog implements Wifi.scan_listener {

	private ListView listview_wifi;
	private WifiListAdapter wifiListAdapter = new WifiListAdapter();
	
	private LinearLayout layout_wifi_scanning;
	private ImageView image_wifi_scanning; 
	private AnimationDrawable animation_wifi_scanning;

	private Button button_wifi_rescan;
	
	private ScanCameraAPActivity m_parent;


	public ChooseAPDialog(ScanCameraAPActivity parent) {
		super(parent);
		m_parent = parent;
		
		setTitle("");
		// The layout is inflated with a null root and handed to AlertDialog. Its views can only be
		// found in onCreate, after super.onCreate has installed it.
		setView(((LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_choose_ap, null, false) );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		button_wifi_rescan = (Button)findViewById(R.id.wifi_rescan);
		button_wifi_rescan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The fields used below are assigned later in onCreate, before any click can
				// arrive. The UI switches to the scanning state only when Wifi.scan returns true;
				// on false, the current list stays on screen.
				if (Wifi.scan(false, m_parent.m_include_list, m_parent.m_exclude_list, ChooseAPDialog.this) ) {
					// Detaching the adapter stops the list from reading m_ap_list while it is
					// being replaced. on_wifi_scan_result sets the adapter again.
					listview_wifi.setAdapter(null);
					
					layout_wifi_scanning.setVisibility(View.VISIBLE);
					listview_wifi.setVisibility(View.GONE);
					animation_wifi_scanning.start();
				}
			}
		});
		
		layout_wifi_scanning = (LinearLayout)findViewById(R.id.layout_wifi_scanning);
		layout_wifi_scanning.setVisibility(View.GONE);
		
		image_wifi_scanning = (ImageView)findViewById(R.id.image_wifi_scanning);
		image_wifi_scanning.setImageResource(R.drawable.animation_connect);
		// The cast assumes animation_connect is an animation-list drawable. The same instance is
		// started and stopped around each scan.
		animation_wifi_scanning = (AnimationDrawable)image_wifi_scanning.getDrawable();

		listview_wifi = (ListView)findViewById(R.id.listview_wifi);
		listview_wifi.setAdapter(wifiListAdapter);
		listview_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The next dialog receives only the parent, so the selected row travels through
				// m_ap_index. The position indexes m_ap_list directly.
				m_parent.m_ap_index = position;
				dismiss();
				new WifiSettingbyAPDialog(m_parent).show();
			}
		});
		
		// Every dismiss cancels any scan still running, including the dismiss that follows a row
		// selection.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Wifi.cancel();
			}
		});
	}

	private class WifiListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_parent.m_ap_list.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item object. Callers use the position against m_ap_list instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Only WEP, WPAPSK and WPA2PSK get a label. OPEN, UNKNOWN and any other value show an
		 * empty status.
		 */
		private String _proc_wifi_status(IPCam.WIFI_AUTH auth) {
			if (auth == IPCam.WIFI_AUTH.OPEN)
				return "";
			else if (auth == IPCam.WIFI_AUTH.WEP)
				return "WEP";
			else if (auth == IPCam.WIFI_AUTH.WPAPSK)
				return "WPAPSK";
			else if (auth == IPCam.WIFI_AUTH.WPA2PSK)
				return "WPA2PSK";
			else if (auth == IPCam.WIFI_AUTH.UNKNOWN)
				return "";
			else
				return "";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			Wifi.AP ap = m_parent.m_ap_list.get(position);
			// Rows are inflated once and then reused, with the ViewHolder stored as the view's tag
			// to avoid repeated findViewById calls.
			if (convertView == null) {
				convertView = ((LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_wifi_item, null);

				holder = new ViewHolder();
				holder.wifi_signal_power = (ImageView) convertView.findViewById(R.id.wifi_signal_power);
				holder.wifi_alias = (TextView) convertView.findViewById(R.id.wifi_alias);
				holder.wifi_status = (TextView) convertView.findViewById(R.id.wifi_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				holder.wifi_alias.setText(ap.ssid);
				holder.wifi_status.setText(_proc_wifi_status(ap.auth));

				// Quality buckets are: below 30 gives the 10 icon, 30–49 the 40 icon, 50–79 the 70
				// icon, and 80 or above full. For example, quality 65 shows wifi_70, or
				// wifi_70_locked if secured.
				int level = ap.quality;
				// Every auth other than OPEN counts as locked, UNKNOWN included.
				int locked = (ap.auth == IPCam.WIFI_AUTH.OPEN) ? 0 : 1;
				if (level < 30) {
					if (locked == 1)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_10_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_10);
				} else if (level < 50 && level >= 30) {
					if (locked == 1)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_40_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_40);
				} else if (level < 80 && level >= 50) {
					if (locked == 1)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_70_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_70);
				} else {
					if (locked == 1)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_full_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_full);
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView wifi_signal_power;
			public TextView wifi_alias;
			public TextView wifi_status;
		}
	}
	
	@Override
	public void on_wifi_scan_result(boolean bSuccess) {
		// bSuccess is not checked. The parent's list is replaced with whatever Wifi.get_ap_list
		// returns, then the list view is restored.
		m_parent.m_ap_list = Wifi.get_ap_list();
		// Setting the adapter again makes the list re-read getCount from the new m_ap_list.
		listview_wifi.setAdapter(wifiListAdapter);
		listview_wifi.setVisibility(View.VISIBLE);
		layout_wifi_scanning.setVisibility(View.GONE);
		animation_wifi_scanning.stop();
	}

}
