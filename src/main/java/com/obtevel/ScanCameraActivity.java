/*
 * Lists the cameras that IPCamMgr has discovered and lets the user pick one to add, or switch to
 * manual entry. onCreate shows a searching animation over the list and posts scan_camera to run
 * 2000 ms later. scan_camera stops the animation, hides the overlay and rebuilds the shared list
 * from ipcam_list. CamListAdapter draws that list, and a tap on a row opens AddCamerabyCableDialog
 * for that camera. initWidget has to run before the first scan, because it creates the adapter and
 * fetches the camera map that scan_camera reads.
 */
package com.obtevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevel.ui.common.RoundImageView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ScanCameraActivity extends Activity {

	/**
	 * Rows the adapter shows. initWidget fills it and scan_camera refills it, while getCount,
	 * getView and onItemClick all index it by position, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<DISCOVERED_CAMERA_INFO> list = new ArrayList<DISCOVERED_CAMERA_INFO>();
	private ListView camListView;
	private CamListAdapter camListAdapter;
	/**
	 * Set once in initWidget and null until then. scan_camera iterates it without a null check.
	 */
	private LinkedHashMap<String, DISCOVERED_CAMERA_INFO> ipcam_list = null;
	
	private ImageView image;
	private AnimationDrawable anim;
	private LinearLayout search_camera_hidden;
	
	private boolean IsfromList=false;
	
	private Button add_manual_btn;
	private Button search_again_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_camera);
		image = (ImageView) this.findViewById(R.id.search_fram_image);
		image.setBackgroundResource(R.drawable.animation_search_camera);
		anim = (AnimationDrawable) image.getBackground();
		
		// A bundle of extras is required here. The "fromlist" flag picks which button stays: from
		// the list, add_manual_btn is hidden; otherwise search_again_btn is hidden.
		Bundle tempbundle=getIntent().getExtras();
		IsfromList=tempbundle.getBoolean("fromlist");
		
		Log.e("andingbao", "----------IsfromList----------"+IsfromList);
		
		
		search_camera_hidden=(LinearLayout)findViewById(R.id.animLayout);
		// Swallow clicks while the search animation overlay is shown
		search_camera_hidden.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		
		});
		add_manual_btn=(Button)findViewById(R.id.search_button);
		add_manual_btn.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ScanCameraActivity.this, AddCameraByManualActivity.class);
				i.putExtra("CameraType", CameraTypeMenu.CameraType.model_1);
				i.putExtra("IPCamID", "");
				ScanCameraActivity.this.startActivity(i);
				ScanCameraActivity.this.finish();
			}
		
		});
		
		
		search_again_btn=(Button)findViewById(R.id.add_type_button);
		search_again_btn.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {

				// Search again shows the overlay and animation once more, then rescans after the
				// same 2000 ms delay used on first open.
				search_camera_hidden.setVisibility(View.VISIBLE);
				anim.start();
				
				Runnable mTask = new Runnable() { 
					public void run() {
						scan_camera();
		            }
		        }; 
				
				// An uptime deadline of now + 2000 ms acts as a two-second delay. The Handler is
				// created on the UI thread, so scan_camera runs there and may touch views and the
				// adapter.
				new Handler().postAtTime(mTask, SystemClock.uptimeMillis() + 2000);
				
			}
		
		});
		
		if(IsfromList){
			add_manual_btn.setVisibility(View.GONE);
		}else {
			search_again_btn.setVisibility(View.GONE);
		}
		
		// Must come before the scan posted below, since scan_camera uses the ipcam_list and
		// camListAdapter set here.
		initWidget();
		TextView title = (TextView) findViewById(R.id.ivTitleName);
		title.setText(R.string.add_camera_title);
		
		Runnable mTask = new Runnable() { 
			public void run() {
				scan_camera();
            }
        }; 
        // The first scan fires 2000 ms after creation. Until then the animated overlay covers the
        // list, which initWidget has already filled.
        new Handler().postAtTime(mTask, SystemClock.uptimeMillis() + 2000);
        
		anim.start();
	}
	
	/**
	 * Always skips entries flagged used, and unlike initWidget also skips entries whose camera_id
	 * equals "MEIXIN-H500-ID". For example, a map of three cameras where one is used and one has
	 * that id yields a single row.
	 */
	private void scan_camera() {
		anim.stop();
		search_camera_hidden.setVisibility(View.GONE);
		list.clear();
		
		for (DISCOVERED_CAMERA_INFO info : ipcam_list.values()) {
			if (info.camera_id.equals("MEIXIN-H500-ID") || info.used)
				continue;
			list.add(info);
		}
		camListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If IPCamMgr reports that a restart is needed, the screen closes on return instead of
		// showing its old results.
		if (IPCamMgr.need_restart()) {
			finish();
			return;
		}
	}

	private void initWidget() {
		camListView = (ListView) findViewById(R.id.listView1);
		camListAdapter = new CamListAdapter(this);
		camListView.setAdapter(camListAdapter);
		ipcam_list = IPCamMgr.get_discovered_cameras_list();
		
		// This first fill keeps every unused camera in map order. The list is still empty here, so
		// it is not cleared first.
		for (DISCOVERED_CAMERA_INFO info : ipcam_list.values()) {
			if (info.used)
				continue;
			list.add(info);
		}

		
		camListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// position maps straight into list, because getCount and getView read the same
				// list in the same order.
				DISCOVERED_CAMERA_INFO disc_info = list.get(position);
				
				AddCamerabyCableDialog addcamdialog = new AddCamerabyCableDialog(
						ScanCameraActivity.this, disc_info);
				addcamdialog.show();
			}
		});

	}

	/**
	 * Draws the rows from the outer list and caches each row's views in a ViewHolder.
	 * position_flag holds the one row whose details are expanded, or -1 when none is.
	 */
	private class CamListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		private int position_flag = -1;
		
		public CamListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// An empty list gives zero rows, so the ListView shows nothing.
			return (null != list) ? list.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public final class ViewHolder {
			public RoundImageView camlist_item_defaut;
			public TextView cam_searched_alias;
			public TextView cam_searched_id;
			public TextView search_camera_port_value;
			public TextView search_camera_ipaddress_value;
			public TextView search_camera_https_value;
			public TextView search_camera_sys_version_value;
			public TextView search_camera_app_version_value;
			
			public LinearLayout search_camera_more;
			public FrameLayout eventLayout;
			public ImageView itemMore;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DISCOVERED_CAMERA_INFO info = list.get(position);
			final ViewHolder holder;
			// A row is inflated and its views are looked up only when no recycled view is passed
			// in. Later binds reuse the holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_list_item,
						null);
				holder = new ViewHolder();
				holder.camlist_item_defaut = (RoundImageView) convertView
						.findViewById(R.id.camlist_item_defaut);
				
				holder.cam_searched_alias = (TextView) convertView
						.findViewById(R.id.cam_searched_alias);
				holder.cam_searched_id = (TextView) convertView
						.findViewById(R.id.cam_searched_id);
				holder.search_camera_ipaddress_value = (TextView) convertView
						.findViewById(R.id.search_camera_ipaddress_value);
				holder.search_camera_port_value = (TextView) convertView
						.findViewById(R.id.search_camera_port_value);
				holder.search_camera_https_value = (TextView) convertView
						.findViewById(R.id.search_camera_https_value);
				holder.search_camera_sys_version_value = (TextView) convertView
						.findViewById(R.id.search_camera_sys_version_value);
				holder.search_camera_app_version_value = (TextView) convertView
						.findViewById(R.id.search_camera_app_version_value);
				
				
				holder.eventLayout = (FrameLayout) convertView
						.findViewById(R.id.camlist_item_more);
				holder.search_camera_more = (LinearLayout) convertView
						.findViewById(R.id.search_camera_more);
				convertView.setTag(holder);
				
				holder.itemMore = (ImageView) convertView
						.findViewById(R.id.item_more);

				holder.itemMore.setImageResource(R.drawable.list_show);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only the row recorded in position_flag keeps its details expanded
			if (position_flag != position){
				// A recycled view may still show the expanded state of a different position, so
				// its state is reset from position_flag on every bind.
				if(holder.search_camera_more.getVisibility()== View.VISIBLE){
					holder.search_camera_more.setVisibility(View.GONE);
				}
				holder.itemMore.setImageResource(R.drawable.list_show);
			}
			else{
				if(holder.search_camera_more.getVisibility()== View.GONE){
					holder.search_camera_more.setVisibility(View.VISIBLE);
				}
				holder.itemMore.setImageResource(R.drawable.list_hide);
			}
			
			if (holder != null) {
				holder.cam_searched_alias.setText(info.alias);
				holder.cam_searched_id.setText(info.camera_id);
				holder.search_camera_ipaddress_value.setText(info.current_ip);
				// The port is turned into a String so that setText does not read the int as a
				// resource id.
				holder.search_camera_port_value.setText(info.port + "");
				holder.search_camera_https_value
						.setText(info.https ? R.string.https_yes
								: R.string.https_no);
				holder.search_camera_sys_version_value.setText(info.fw_version);
				
				// The listener is replaced on every bind so that it captures this row's current
				// position and holder.
				holder.eventLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(holder.search_camera_more.getVisibility()== View.VISIBLE){
							holder.search_camera_more.setVisibility(View.GONE);
							holder.itemMore.setImageResource(R.drawable.list_show);
							position_flag=-1;
						}else {
							holder.search_camera_more.setVisibility(View.VISIBLE);
							holder.itemMore.setImageResource(R.drawable.list_hide);
							// The refresh redraws all rows after the click returns, by which time
							// position_flag is set, so any other open row collapses. For example,
							// with row 2 open, tapping row 5 opens 5, sets the flag to 5 and
							// closes 2. Tapping row 5 again closes it and sets the flag back to
							// -1.
							camListAdapter.notifyDataSetChanged();
							position_flag=position;
						}
					}
					
				});
			}
			return convertView;
		}
	}
	
}
