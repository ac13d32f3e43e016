/*
 * Shows the locally stored images and clips of one camera, whose id and alias arrive as intent
 * extras, and opens a tapped file in an external viewer. onCreate reads the extras before
 * initWidget, which loads that camera's records from storage into the list field the adapter draws
 * from. Each row shows a thumbnail, the record time, a readable size and a delete button that
 * opens a dialog with the item and its index. delete() drops a row and sets result code 1 for the
 * caller. Opening a file builds a content URI on Android 7.0 and later, and a file URI before
 * that.
 */
package com.obtevel.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevel.R;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AlbumFileListActivity extends Activity{
	private ListView fileListView;
	private FileListAdapter fileListAdapter;
	private ArrayList<ALBUM_ITEM> list = new ArrayList<ALBUM_ITEM>();
	private String IPCamID;
	private String IPCamAlias;

	/**
	 * The pattern uses 24-hour HH and the device's default locale.
	 */
	SimpleDateFormat y_sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_file_list);
		// Expects both extras, as set by AlbumActivity.openAlbum.
		IPCamID = getIntent().getExtras().getString("IPCamID");
		IPCamAlias = getIntent().getExtras().getString("IPCamAlias");
		initWidget();
		TextView name= (TextView)findViewById(R.id.ivTitleName);
		name.setText(String.format(getString(R.string.album_of_camera),IPCamAlias));
	}

	@SuppressLint("NewApi")
	private void initWidget() {
		fileListView=(ListView)findViewById(R.id.albumlist);
		fileListAdapter=new FileListAdapter(this);
		fileListView.setAdapter(fileListAdapter);
		// Replaces the empty initial list with the camera's records. The adapter reads this list
		// by position.
		list = Storage.get_local_records_list(IPCamID);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openFile(position);
			}

		});
	}

	private void openFile(int position) {

		final ALBUM_ITEM albumItem = list.get(position);
		Intent i = new Intent(Intent.ACTION_VIEW);
		File mFile = new File(albumItem.getPath());
		String mType = "image/*";
		if(!albumItem.getImage()){
			mType = "video/*";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断Android版本是否是Android7.0
			//设置intent的data和Type属性。
			Uri contentUri = FileProvider.getUriForFile(this, getPackageName()+".provider", mFile);
			ContentResolver cR = getContentResolver();
			// When the provider reports a video or image type, the MediaStore URI replaces the
			// FileProvider one; any other type keeps the FileProvider URI.
			// Since Android 10 the media store refuses a new _data row, so the FileProvider uri is kept there.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && contentUri != null && !TextUtils.isEmpty(contentUri.toString())){
				String type = cR.getType(contentUri);
				if(!TextUtils.isEmpty(type)){
					//根据Uri获取content://类型uri
					if(type.contains("video/")){
						// May return null when the file is neither indexed nor present; the
						// FileProvider URI is kept then.
						Uri videoUri = getVideoContentUri(this,mFile);
						if (videoUri != null) contentUri = videoUri;
					}else  if(type.contains("image/")){
						contentUri = getImageContentUri(this,mFile);
					}
				}
			}
			i.setDataAndType(contentUri, mType);
			//授予目录临时共享权限
			i.putExtra(MediaStore.EXTRA_OUTPUT,contentUri);
			// Since Android 11 the query below lists no viewer unless declared, so the grant rides on the intent.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Also grants read and write access explicitly to each package that currently resolves
			// the intent.
			grantUriPermission(this, contentUri,i);
		}else{
			i.setDataAndType(Uri.fromFile(mFile), mType);
		}
		startActivity(i);
	}

	/**
	 * 给目标应用一个临时授权
	 *
	 * @param context
	 * @param uri
	 * @param intent
	 */
	private static void  grantUriPermission(Context context, Uri uri, Intent intent) {
		// Only activities matched with MATCH_DEFAULT_ONLY are considered, so an empty result
		// grants nothing.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}
	/**
	 * Looks up an image's media-store row by absolute path and appends the first match's _ID to
	 * the external images base URI. When no row matches, or the query returns null, a new row
	 * holding only the path is inserted and its URI returned. That URI can itself be null if the
	 * insert fails.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		Uri result = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				result = Uri.withAppendedPath(baseUri, "" + id);
			}
			cursor.close();
		}
		if(result == null){
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return result;
	}

	/**
	 * Same path lookup as getImageContentUri but for videos. An unindexed file is inserted only if
	 * it exists on disk; otherwise null is returned.
	 */
	public static Uri getVideoContentUri(Context context, File videoFile) {
		String filePath = videoFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/video/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			if (videoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Removes the row at index from this screen's list, redraws, and sets result code 1 so
	 * AlbumActivity recounts its albums on return. Nothing here touches storage.
	 */
	public void delete(final int index){
		list.remove(index);
		fileListAdapter.notifyDataSetChanged();
		setResult(1,null);
	}


	private class FileListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public FileListAdapter(Context context) {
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

		/**
		 * Videos get a MINI_KIND frame thumbnail built from the file, fall back to the default
		 * drawable when none can be made, and show the play overlay. Images hide the overlay.
		 */
		private void procCover(ViewHolder mHolder,ALBUM_ITEM item){
			if(!item.getImage()){
				Bitmap bm_cover = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
				if(bm_cover==null){
					bm_cover = bm_cover==null?BitmapFactory.decodeResource(getResources(),
							R.drawable.camera_defaut):bm_cover;
				}
				mHolder.album_item_img.setImageBitmap(bm_cover);
				mHolder.album_item_img_play.setVisibility(View.VISIBLE);
			}else {
				mHolder.album_item_img_play.setVisibility(View.GONE);
				try {
					// Before layout the view reports a size of 0, so 80 by 50 pixels is used.
					// Otherwise the decoded image is scaled to the view's current size.
					int width = mHolder.album_item_img.getWidth()<=0?80:mHolder.album_item_img.getWidth();
					int height = mHolder.album_item_img.getHeight()<=0?50:mHolder.album_item_img.getHeight();
					FileInputStream fis = null;
					Bitmap bm_cover = null;
					try {
						fis = new FileInputStream(item.getPath());
						bm_cover = BitmapFactory.decodeStream(fis);
						// close runs only after a successful decode. An IOException skips it and
						// leaves bm_cover null.
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A failed or empty decode leaves bm_cover null, so the default drawable is
					// shown instead of a scaled image.
					bm_cover = bm_cover !=null?Bitmap.createScaledBitmap(bm_cover, width, height, true):
							BitmapFactory.decodeResource(getResources(),R.drawable.camera_defaut);
					mHolder.album_item_img.setImageBitmap(bm_cover);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ALBUM_ITEM item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.album_file_list_item, null);
				holder = new ViewHolder();
				holder.album_item_img = (ImageView) convertView
						.findViewById(R.id.album_item_img);
				holder.album_item_time = (TextView) convertView
						.findViewById(R.id.album_item_time);
				holder.album_item_size = (TextView) convertView
						.findViewById(R.id.album_item_size);
				holder.album_delete = (ImageView) convertView.findViewById(R.id.album_delete);
				holder.album_item_img_play = (ImageView) convertView.findViewById(R.id.album_item_img_play);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				procCover(holder,item);
				holder.album_item_time.setText(y_sformat.format(item.getDate()));
				// Each check overwrites the previous text, so the largest unit whose quotient
				// exceeds 1 is shown. A quotient of exactly 1 keeps the smaller unit; for example,
				// a size of 1024 bytes is still shown in bytes.
				String size = item.getSize()+"B";
				if((item.getSize()/1024)>1){
					size = item.getSize()/1024+"KB";
				}
				if(item.getSize()/1024/1024>1){
					size = item.getSize()/1024/1024+"MB";
				}
				if(item.getSize()/1024/1024/1024>1){
					size = item.getSize()/1024/1024/1024+"GB";
				}
				holder.album_item_size.setText(size);
				holder.album_delete.setVisibility(View.VISIBLE);
				// The position is stored as the tag, so a click on a recycled row reads the index
				// that row is bound to now.
				holder.album_delete.setTag(position);
				holder.album_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads the item from the list at click time using the tagged index and
						// passes both the item and the index to the dialog.
						int index = (Integer)view.getTag();
						ALBUM_ITEM aItem = list.get(index);
						new DeleteAlbumFileDialog(AlbumFileListActivity.this, aItem,index).show();
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView album_item_img;
			public ImageView album_item_img_play;
			public TextView album_item_time;
			public TextView album_item_size;
			public ImageView album_delete;
		}

	}
}
