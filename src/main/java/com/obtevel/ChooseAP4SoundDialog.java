/*
 * Lists Wi-Fi access points for the user inside a dialog owned by a WifiLinkPromptActivity. Scan
 * results are stored in the parent's m_ap_list, which the list adapter reads directly. onCreate
 * attaches the adapter and clicks the rescan button itself, so a scan starts as soon as the dialog
 * opens. While scanning, the list is hidden and an animation runs until on_wifi_scan_result swaps
 * them back. Each row shows the SSID, an auth label and a signal icon chosen by quality band and
 * lock state.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Wifi;

public class ChooseAP4SoundDialog extends AlertDialog implements Wifi.scan_listener
{
	private LinearLayout layout_wifi_scanning;
	private ListView listview_wifi;	
	private Button button_wifi_rescan;
	private ImageView image_wifi_scanning;
	private AnimationDrawable animation_wifi_scanning;
	/**
	 * Owns m_ap_list. getCount and getView dereference it, so it must be non-null by the time
	 * onCreate attaches the adapter.
	 */
	private WifiLinkPromptActivity m_parent;
	private WifiListAdapter wifiListAdapter;
	
	public ChooseAP4SoundDialog(WifiLinkPromptActivity parent){
		super(parent);
		wifiListAdapter = new WifiListAdapter();
		m_parent = parent;
		setTitle("");
		LayoutInflater inflater = (LayoutInflater) parent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and installed as the dialog body; onCreate's findViewById
		// calls find their views in it.
		final View layout = inflater.inflate(R.layout.dialog_choose_ap, null, false);
		setView(layout);	
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		layout_wifi_scanning = (LinearLayout)findViewById(R.id.layout_wifi_scanning);
		image_wifi_scanning = (ImageView)findViewById(R.id.image_wifi_scanning);
		image_wifi_scanning.setImageResource(R.drawable.animation_connect);
		animation_wifi_scanning = (AnimationDrawable)image_wifi_scanning.getDrawable();
		listview_wifi = (ListView)findViewById(R.id.listview_wifi);
		button_wifi_rescan = (Button)findViewById(R.id.wifi_rescan);
		button_wifi_rescan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// If the scan cannot start, the dialog stays in its current state with no
				// feedback.
				if (Wifi.scan(false, null, null, ChooseAP4SoundDialog.this)) {
					// The adapter is detached while scanning so the hidden list does not read
					// m_ap_list mid-scan.
					listview_wifi.setAdapter(null);
					layout_wifi_scanning.setVisibility(View.VISIBLE);
					listview_wifi.setVisibility(View.GONE);
					animation_wifi_scanning.start();
				}
			}
		});
		layout_wifi_scanning.setVisibility(View.GONE);
		listview_wifi.setAdapter(wifiListAdapter);
		// Triggers the first scan through the same path as a manual rescan.
		button_wifi_rescan.performClick();
		setCanceledOnTouchOutside(false);
	}
	@Override
	public void on_wifi_scan_result(boolean success) {
		
		// The success flag is ignored, so the AP list is re-read either way. Re-setting the
		// adapter makes the ListView query getCount again.
		m_parent.m_ap_list = Wifi.get_ap_list();
		listview_wifi.setAdapter(wifiListAdapter);
		listview_wifi.setVisibility(View.VISIBLE);
		
		layout_wifi_scanning.setVisibility(View.GONE);
		animation_wifi_scanning.stop();
	}
	private class WifiListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_parent.m_ap_list.size();
		}
		@Override
		public Object getItem(final int i) {
			// Rows are built from m_parent.m_ap_list by index, so nothing uses this.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Only WEP, WPAPSK and WPA2PSK get a label; OPEN, UNKNOWN and any other value show empty
		 * text.
		 */
		private String _proc_wifi_status(final IPCam.WIFI_AUTH auth){
			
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
		public View getView(final int i, View view, final ViewGroup viewgroup) {
			final Wifi.AP ap = m_parent.m_ap_list.get(i);
			ViewHolder holder;
			// A recycled row already carries its ViewHolder, so only new rows are inflated.
			if (view == null) {
				LayoutInflater inflator = (LayoutInflater) m_parent
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflator.inflate(R.layout.search_wifi_item, null);
				holder = new ViewHolder();
				holder.wifi_signal_power = (ImageView) view.findViewById(R.id.wifi_signal_power);			
				holder.wifi_alias = (TextView) view.findViewById(R.id.wifi_alias);
				holder.wifi_status = (TextView) view.findViewById(R.id.wifi_status);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder != null){				
				holder.wifi_alias.setText(ap.ssid);
				holder.wifi_status.setText(_proc_wifi_status(ap.auth));
				final int quality = ap.quality;
				// Any auth other than OPEN, including UNKNOWN, counts as locked.
				final boolean locked = (ap.auth != IPCam.WIFI_AUTH.OPEN);
				// Bands are below 30, 30 to 49, 50 to 79, and 80 or more. For example, quality 45
				// gets the 40 icon and 80 gets the full icon, while negative values fall into the
				// lowest band.
				if (quality < 30) {
					if (locked)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_10_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_10);
				} else if (quality < 50 && quality >= 30) {
					if (locked)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_40_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_40);
				} else if (quality < 80 && quality >= 50) {
					if (locked)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_70_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_70);
				} else {					
					if (locked)
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_full_locked);
					else
						holder.wifi_signal_power.setImageResource(R.drawable.wifi_full);
				}	
			}			
			return view;
		}
		public final class ViewHolder {
			public ImageView wifi_signal_power;
			public TextView wifi_alias;
			public TextView wifi_status;
		}
	}
	
}
