/*
 * Shows the images of one alarm of one camera in a grid and downloads the ones not yet cached.
 * onCreate reads the camera id and alarm id from the intent and asks WebService for the image
 * list. The list callback builds one entry per image and fills it from the cache file or starts a
 * download. Each download callback stores the bytes, writes the cache file and counts the entry.
 * The counters drive the title text, and the save button appears only once every entry has been
 * counted. Saving copies the held bytes into the camera's album folder, and tapping a thumbnail
 * hands its cache file to an external viewer.
 */
package com.obtevel.mainframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtevel.R;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AlarmPicPreViewActivity extends Activity implements WebService.get_alarm_image_info_list_listener, WebService.get_alarm_image_listener {
	/**
	 * One grid entry: bitmap holds the encoded JPEG bytes, not a decoded image, and stays null
	 * until the cache or a download supplies them.
	 */
	private class AlarmPicInfo {
		public byte []bitmap = null;
		public String date = "";
		public String cache_filename = "";
		public String save_filename = "";
		/**
		 * True while this entry's download is pending, which makes the tile show a progress bar.
		 */
		public boolean downloading = false;

	}
	private ArrayList<AlarmPicInfo> alarm_pic_list  = new ArrayList<AlarmPicInfo>();
	private GridView gridView = null;
	private AlarmPicAdapter adapter = null;
	private String m_id = "";
	private String m_aid = "";
	/**
	 * Entries finished, from cache or by a download callback; with m_pics it gives the counts
	 * shown, so 3 of 5 reads (3/5).
	 */
	private int m_downloaded_pics = 0;
	/**
	 * Total entries, set once the whole list has been processed.
	 */
	private int m_pics = 0;
	/**
	 * y_sformat gives the label shown to the user. sformat gives a file name of 14 digits with no
	 * separators; the image's place in the list follows it, so two images from the same second
	 * keep their own names.
	 */
	SimpleDateFormat y_sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat sformat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private TextView downloadPicTips;
	private Button save_button;
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_pic_gridview);
        
        m_aid = getIntent().getStringExtra("aid");
        m_id = getIntent().getStringExtra("id");

        gridView = (GridView) findViewById(R.id.alarm_grid_view);
        adapter = new AlarmPicAdapter(AlarmPicPreViewActivity.this);
        
         gridView.setAdapter(adapter);
         
         downloadPicTips = (TextView)findViewById(R.id.title_bar_text);
         save_button = (Button) findViewById(R.id.save_alarm_pic);
         save_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (AlarmPicInfo pic : alarm_pic_list){
					
					// Entries whose download failed or never arrived hold no bytes and are
					// skipped.
					if (pic.bitmap != null) {
						String PathName = Storage.get_album_folder(m_id);
						String filename = PathName + "/" + pic.save_filename;
						Storage.write_jpg_file(pic.bitmap, filename);
					}
				}
				
				Tools.showShortToast(AlarmPicPreViewActivity.this, getString(R.string.save_success));
				
			}
		});
         save_button.setVisibility(View.GONE);

         // Only the request's immediate result is checked here; the list itself arrives in
         // on_get_alarm_image_info_list_result.
         if (WebService.ERROR.NO_ERROR == WebService.get_alarm_image_info_list(m_aid, this)){
        	 downloadPicTips.setText(getString(R.string.download_pic_list) + " ...");
         }else{
        	 downloadPicTips.setText(getString(R.string.download_alarm_image_list_failed));
         }
         
    }
	
	@Override
	public void on_get_alarm_image_info_list_result(WebService.ERROR error,
			ArrayList<WebService.get_alarm_image_info_list_listener.ALARM_IMAGE_INFO> list) {
		
		if (WebService.ERROR.NO_ERROR == error) {
			
			for (WebService.get_alarm_image_info_list_listener.ALARM_IMAGE_INFO pic_info : list){
				AlarmPicInfo info = new AlarmPicInfo();
				info.date = y_sformat.format(pic_info.date);
				// For position 2 the save name is the 14-digit timestamp plus _2.jpg, and the
				// cache name is 2.jpg inside the folder for this camera and alarm.
				info.save_filename = sformat.format(pic_info.date) + "_" + list.indexOf(pic_info) + ".jpg";
				info.cache_filename = list.indexOf(pic_info) + ".jpg";
				
				// A cached image counts as finished at once. Otherwise the entry is marked
				// downloading and requested under its cache name, which the result callback uses
				// to find it again.
				info.bitmap = get_pic_from_cache(info.cache_filename);
				if (info.bitmap != null){
					m_downloaded_pics++;
				}else{
					info.downloading = true;
					WebService.get_alarm_image(info.cache_filename, pic_info.url, this);
				}

				alarm_pic_list.add(info);
			}
			
			
			m_pics = alarm_pic_list.size();
			// When every image was cached, no download callback follows, so the finish text and
			// save button must be set here.
			if ( m_pics == m_downloaded_pics) {
				downloadPicTips.setText(getString(R.string.download_finish) + "(" + m_pics + ")");
				save_button.setVisibility(View.VISIBLE);
			} else {
				downloadPicTips.setText(getString(R.string.download_pic) + "("+m_downloaded_pics+"/"+m_pics+")" + "...");
			}
			
			adapter.notifyDataSetChanged();
		}else {
			downloadPicTips.setText(getString(R.string.download_alarm_image_list_failed));
		}
	}

	@Override
	public void on_get_alarm_image_result(String cache_filename,byte[] data) {
		for (AlarmPicInfo info : alarm_pic_list){
			if (info.cache_filename.equals(cache_filename)) {
				
				// Counted even when data is null, so a failed download still lets the count reach
				// m_pics; that entry then shows the default picture.
				m_downloaded_pics++;
				
				if (m_pics == m_downloaded_pics) {
					downloadPicTips.setText(getString(R.string.download_finish) + "(" + m_pics + ")");
					save_button.setVisibility(View.VISIBLE);
				} else {
					downloadPicTips.setText(getString(R.string.download_pic) + "("+m_downloaded_pics+"/"+m_pics+")" + "...");
				}	
				
				info.downloading = false;
				if (data != null){
					info.bitmap = data;
					// Cached under the name get_pic_from_cache looks for, so the next visit to
					// this alarm skips the download.
					Storage.write_jpg_file(data, Storage.get_alarm_folder(m_id, m_aid) + "/" + info.cache_filename);
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private byte[] get_pic_from_cache(String cache_filename){
		byte [] pic = null;
        try{
        	String filename = Storage.get_alarm_folder(m_id, m_aid) + "/" + cache_filename;
            File f = new File(filename);
            // A missing or empty file is a cache miss, answered with null.
            if(false == f.exists() || 0 == f.length()) return null;

            pic = new byte[(int)f.length()];
            FileInputStream fin = new FileInputStream(f);
            int off = 0;
            int len = pic.length; 
            while(true){
            	// read may return fewer bytes than asked, so the loop advances off and shrinks len
            	// until the buffer is full; a 1000-byte file read as 600 then 400 stops when the
            	// second call returns the remaining 400.
            	int n = fin.read(pic, off, len);
            	if (n == len) break;
            	// End of file before the buffer fills is treated as a miss, and the partial data
            	// is dropped.
            	if (n < 0) {
            		pic = null;
            		break;
            	}
            	off += n;
            	len -= n;
            }
            
            fin.close();
        }catch(Exception e){
        	pic = null;
        }
        return pic;
	}
	
	
	private class AlarmPicAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		
		public AlarmPicAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return alarm_pic_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			AlarmPicInfo info = alarm_pic_list.get(position);

			Holder holder;

			if (convertview == null) {
				holder = new Holder();
				convertview = inflater.inflate(R.layout.alarm_pic_gridview_item,null);
				
				holder.img = (ImageView) convertview.findViewById(R.id.alarm_gridview_img);
				holder.progress_bar = (ProgressBar) convertview.findViewById(R.id.progress_bar);
				holder.tv = (TextView) convertview.findViewById(R.id.alarm_gridview_title);

				// 16:9 thumbnail height from the grid width minus the side margins
				int screen_width = parent.getWidth();
				int padding = 15;
				int border_margin = padding * 2;
				int real_width = screen_width - border_margin * 2;

				ViewGroup.LayoutParams img_params = holder.img.getLayoutParams();
				// For a grid 1080 px wide: 1080 - 2*30 = 1020, and 1020*9/16 = 573.75, truncated
				// to 573. Only views inflated here get this height; recycled views keep the height
				// they already have.
				img_params.height = (int) (real_width * 9.0f / 16);
				holder.img.setLayoutParams(img_params);

				convertview.setTag(holder);
			} else {
				holder = (Holder) convertview.getTag();
			}
			if (info.bitmap != null ) {
				holder.img.setVisibility(View.VISIBLE);
				holder.progress_bar.setVisibility(View.GONE);
				BitmapFactory.Options opt=new BitmapFactory.Options();
				opt.inJustDecodeBounds=false;
				// Decodes at a quarter of the width and height, a sixteenth of the pixels; the
				// decode runs on every getView call.
				opt.inSampleSize=4;
				holder.img.setImageBitmap(BitmapFactory.decodeByteArray(info.bitmap, 0, info.bitmap.length, opt));
			} else if (info.downloading) {
				holder.img.setVisibility(View.GONE);
				holder.progress_bar.setVisibility(View.VISIBLE);
			} else {
				holder.img.setVisibility(View.VISIBLE);
				holder.progress_bar.setVisibility(View.GONE);
				holder.img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.camera_defaut));			
			}
			holder.tv.setText("(" + (position+1) +")");
			
			// A recycled view gets a new listener each time, and that listener reads the current
			// position back from this tag.
			holder.img.setTag(Integer.valueOf(position));
			holder.img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer tag = (Integer)v.getTag();
					Integer pos = tag.intValue();
					AlarmPicInfo pic_info = alarm_pic_list.get(pos);

					String filename = Storage.get_alarm_folder(m_id, m_aid) + "/" + pic_info.cache_filename;
					File f = new File(filename);
					// An image that was never cached can't be opened, so the tap is ignored.
					if (false == f.exists() || 0 == f.length()) {
						return ;
					}
										
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A file:// uri may not leave the app since Android 7; the app's FileProvider serves it.
					intent.setDataAndType(FileProvider.getUriForFile(AlarmPicPreViewActivity.this, getPackageName() + ".provider", f), "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
					
				}
			});
			
			return convertview;
		}

		private class Holder {
			ImageView   img;
			TextView    tv;
			ProgressBar progress_bar;
		}
	}

}
