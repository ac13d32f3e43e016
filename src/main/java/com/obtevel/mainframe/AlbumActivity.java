/*
 * Lists each camera held by the camera manager with counts of its locally stored clips and images,
 * and opens that camera's file list when its row is tapped. The activity registers as a manager
 * listener in onCreate and unregisters in onDestroy. The add, remove and clear callbacks edit the
 * list field and then refresh the adapter, which reads that same list for its row count and rows.
 * A return from the file list with result code 1 triggers a refresh, so the counts are rebuilt
 * from storage.
 */
package com.obtevel.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevel.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class AlbumActivity extends Activity implements IPCamMgr.IPCamMgr_Listener{
	private ListView camListView;
	private CamListAdapter camListAdapter;
	/**
	 * Cameras in display order. The adapter indexes this list by row position, so every change to
	 * it is followed by notifyDataSetChanged.
	 */
	private ArrayList<IPCam> list = new ArrayList<IPCam>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albumlist);
		IPCamMgr.add_listener(this);
		initWidget();
	}

	@SuppressLint("NewApi")
	private void initWidget() {
		camListView=(ListView)findViewById(R.id.albumlist);
		camListAdapter=new CamListAdapter(this);
		camListView.setAdapter(camListAdapter);
		// Takes a snapshot of the manager's current cameras. Later changes arrive only through the
		// listener callbacks below.
		for( IPCam cam : IPCamMgr.get_cameras_list().values()){
			list.add(cam);
		}
		camListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openAlbum(position);
			}

		});
	}

	private void openAlbum(int position) {
		IPCam cam = list.get(position);
		// The file list opens only when the camera has at least one local record, so a tap on an
		// empty album does nothing. onActivityResult checks the result code, not request code 0.
		if(Storage.get_local_records_list(cam.camera_id()).size()!=0) {
			Intent intent = new Intent();
			intent.setClass(AlbumActivity.this,AlbumFileListActivity.class);
			intent.putExtra("IPCamID",cam.camera_id());
			intent.putExtra("IPCamAlias",cam.alias());
			startActivityForResult(intent,0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the manager stops calling back into an activity that no longer has a live
		// view.
		IPCamMgr.remove_listener(this);
		Tools.cancelToast();
	}

	@Override
	public void on_camera_added(String id) {
		// Looks up the new camera by id in the manager and appends it, so it appears as the last
		// row.
		IPCam cam = IPCamMgr.get_camera(id);
		list.add(cam);
		camListAdapter.notifyDataSetChanged();
	}

	@Override
	public void on_camera_removed(String id) {
		// Stops at the first match. The break also keeps the loop from advancing its iterator
		// after the list was modified, which could throw ConcurrentModificationException.
		for( IPCam cam : list ){
			if( cam.camera_id().equals(id)){
				list.remove(cam);
				break;
			}
		}
		camListAdapter.notifyDataSetChanged();
	}

	/**
	 * Wi-Fi discovery results are not used by this screen, so both discovery callbacks are empty.
	 */
	@Override
	public void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrpyt_type, int signal) {
	}

	@Override
	public void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
											 int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array) {
	}

	@Override
	public void on_cameras_cleared() {
		list.clear();
		camListAdapter.notifyDataSetChanged();
	}

	private class CamListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public CamListAdapter(Context context) {
			this.mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Shows the camera's own cover bitmap, or the bundled default image decoded from resources
		 * when the camera has none.
		 */
		private void procCover(ViewHolder mHolder,IPCam cam){
			if (cam.cover == null) {
				Bitmap bm_cover = BitmapFactory.decodeResource(getResources(),
						R.drawable.camera_defaut);
				mHolder.album_item_img.setImageBitmap(bm_cover);
			} else {
				try {
					mHolder.album_item_img.setImageBitmap(cam.cover);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IPCam cam = list.get(position);
			ViewHolder holder;
			// A new row is inflated, and its child views cached in a ViewHolder tag, only when no
			// recycled view is offered. Recycled rows reuse the tagged holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.album_list_item, null);
				holder = new ViewHolder();
				holder.album_item_img = (ImageView) convertView
						.findViewById(R.id.album_item_img);
				holder.album_item_name = (TextView) convertView
						.findViewById(R.id.album_item_name);
				holder.album_item_id = (TextView) convertView
						.findViewById(R.id.album_item_id);
				holder.album_sum_text = (TextView) convertView
						.findViewById(R.id.album_sum_text);
				holder.album_delete = (ImageView) convertView.findViewById(R.id.album_delete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				holder.album_item_name.setText(cam.alias());
				holder.album_item_id.setText(cam.camera_id());

				// Counts this camera's stored records: items flagged as images add to imageCount
				// and all others count as clips. Example: 5 images and 2 clips produce the clips
				// label followed by (2) and the images label followed by (5), with the delete icon
				// visible. With no records the icon is hidden.
				int vedioCount = 0;
				int imageCount = 0;
				for(ALBUM_ITEM item:Storage.get_local_records_list(cam.camera_id())){
					if(item.getImage()){
						imageCount++;
					}else{
						vedioCount++;
					}
				}
				holder.album_sum_text.setText(mContext.getString(R.string.clips)+
						"("+vedioCount+")  "+ mContext.getString(R.string.images)+"("+imageCount+")");
				holder.album_delete.setVisibility(vedioCount==0&&imageCount==0?View.GONE:View.VISIBLE);;
				procCover(holder,cam);
				// The listener is set on every bind, so a recycled row's delete icon targets the
				// camera now shown rather than the one the row was first built for.
				holder.album_delete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						new DeleteAlbumDialog(AlbumActivity.this, cam.camera_id(),cam.alias()).show();
					}});

			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView album_item_img;
			public TextView album_item_name;
			public TextView album_item_id;
			public TextView album_sum_text;
			public ImageView album_delete;
		}

	}
	
	/**
	 * Public hook that redraws every row, which recomputes each camera's counts from storage.
	 */
	public void update(){
		camListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Result code 1 is what AlbumFileListActivity.delete sets, so the counts are rebuilt after
		// a file was removed there.
		if(resultCode == 1){
			camListAdapter.notifyDataSetChanged();
		}

	}
}
