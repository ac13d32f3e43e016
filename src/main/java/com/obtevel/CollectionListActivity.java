/*
 * Lists the collections from Storage.get_collections() and loads each valid collection's cover
 * lazily through WebService.get_alarm_image. Downloaded bytes are cached in memory by collection
 * id. The activity registers as Storage's collections-changed listener from onCreate to onDestroy,
 * and each change or arriving cover refreshes the adapter. Tapping a valid row opens
 * CameraCollectionConnectDialog, and each row's delete icon opens CollectionDeleteDialog. Adding a
 * collection requires offline mode or a logged-on WebService. Cover downloads still pending are
 * cancelled on both pause and resume.
 */
package com.obtevel;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.util.ArrayList;

public class CollectionListActivity extends Activity implements
		WebService.get_alarm_image_listener, Storage.collections_changed_listener {
	private ListView CollectionListView;
	private CollectionListAdapter CollectionListAdapter;
	/**
	 * Holds a cover's bytes in memory for one collection id. A null cover means the result arrived
	 * without data, and the row then shows the default image.
	 */
	private static class DOWNLOADED_COVER {
		public String collection_id = "";
		public byte[] cover = null;
	}
	private ArrayList<DOWNLOADED_COVER> m_downloaded_covers_list = new ArrayList<DOWNLOADED_COVER>();

	/**
	 * Linear search by id. Returns null while the cover has not been received, which tells getView
	 * to request it.
	 */
	private DOWNLOADED_COVER find_downloaded_cover(String id) {
		for (DOWNLOADED_COVER c : m_downloaded_covers_list) {
			if (c.collection_id.equals(id))
				return c;
		}
		return null;
	}

	/**
	 * An existing entry is overwritten rather than duplicated, so each id has at most one cache
	 * entry.
	 */
	private void add_downloaded_cover(String id, byte[] cover) {
		for (DOWNLOADED_COVER c : m_downloaded_covers_list) {
			if (c.collection_id.equals(id)) {
				c.cover = cover;
				return;
			}
		}

		DOWNLOADED_COVER c = new DOWNLOADED_COVER();
		c.collection_id = id;
		c.cover = cover;

		m_downloaded_covers_list.add(c);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is cleared in onDestroy, so Storage stops calling back into a destroyed
		// activity.
		Storage.set_collections_changed_listener(this);

		setContentView(R.layout.activity_collection_list);
		initwidget();
	}

	private void initwidget() {
		CollectionListView = (ListView) findViewById(R.id.collection_list);
		CollectionListAdapter = new CollectionListAdapter(
				CollectionListActivity.this);

		CollectionListView.setAdapter(CollectionListAdapter);
		CollectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes the current Storage list directly. Invalid collections
				// ignore taps.
				Storage.COLLECTION_INFO item = Storage
						.get_collections().get(position);
				if (item.valid) {
					new CameraCollectionConnectDialog(
							CollectionListActivity.this, item).show();
				}
			}
		});
	}

	@Override
	public void on_collections_changed() {
		CollectionListAdapter.notifyDataSetChanged();
	}

	public void OnClick(View v) {
		switch (v.getId()) {
			case R.id.add_collection_view: {
				// Adding is allowed offline, or online only when logged on. Otherwise, a toast
				// asks the user to log on.
				if (ObnoLorApplication.g_offline_mode || WebService.login_status == WebService.LOGIN_STATUS.LOGGED_ON)
					startActivity(new Intent(this, AddCollectionModelActivity.class));
				else
					Tools.showLongToast(this, getResources().getString(R.string.must_logon));
				break;
			}
		}
	}
	 
	@Override
	protected void onDestroy() {
		// Unregisters before the activity is torn down.
		Storage.set_collections_changed_listener(null);
		super.onDestroy();
	}

	private class CollectionListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public CollectionListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads Storage on every call, so notifyDataSetChanged is enough to show changes.
			return Storage.get_collections().size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Storage.COLLECTION_INFO item = Storage
					.get_collections().get(position);
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.collection_list_item, null);
			}

			final ImageView collection_img = (ImageView) view
					.findViewById(R.id.collection_item_img);
			final TextView collection_name = (TextView) view
					.findViewById(R.id.collection_item_name);
			final ImageView collection_delete = (ImageView) view
					.findViewById(R.id.collection_delete);
			final ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progress);
			
			// A reused row can move to another position. The tag is rewritten on each bind and
			// read at click time, so the delete always targets the row's current position.
			collection_delete.setTag(position);

			collection_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int pos = (Integer) v.getTag();
					Storage.COLLECTION_INFO item = Storage
							.get_collections().get(pos);
					if (item != null) {
						new CollectionDeleteDialog(CollectionListActivity.this, item.collection_id).show();
					}
				}
			});

			if (item.valid) {
				collection_name.setText(item.alias);
				DOWNLOADED_COVER c = find_downloaded_cover(item.collection_id);
				// Without a cache entry, a spinner replaces the image and a download is requested.
				// Until a result arrives, each redraw of this row issues another request.
				if (c == null) {
					collection_img.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
				
					WebService.get_alarm_image(item.collection_id,
							item.cover_url, CollectionListActivity.this);
				} else {
					if (c.cover == null) {
						progress.setVisibility(View.GONE);
						collection_img.setVisibility(View.VISIBLE);
						collection_img.setImageResource(R.drawable.camera_defaut);
					} else {
						progress.setVisibility(View.GONE);
						collection_img.setVisibility(View.VISIBLE);
						// decodeByteArray returns null for bytes it cannot decode. In that case,
						// the default image is shown.
						Bitmap	bmp_cover = BitmapFactory.decodeByteArray(c.cover, 0, c.cover.length);
						
						if ( null == bmp_cover )
							collection_img.setImageResource(R.drawable.camera_defaut);
						else
							collection_img.setImageBitmap(bmp_cover);
					}
				}
			} else {
				// Invalid collections show a fixed label and the default image, and never trigger
				// a download.
				collection_name.setText(R.string.invalid_collection);
				progress.setVisibility(View.GONE);
				collection_img.setVisibility(View.VISIBLE);
				collection_img.setImageResource(R.drawable.camera_defaut);
			}
			return view;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending downloads are cancelled. Rows whose cover never arrived have no cache entry and
		// request it again when redrawn.
		WebService.cancel_get_alarm_image_tasks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refresh after cancelling re-binds every row, so rows still missing a cover start new
		// requests.
		WebService.cancel_get_alarm_image_tasks();
		CollectionListAdapter.notifyDataSetChanged();
	}

	@Override
	public void on_get_alarm_image_result(String alarm_image_id, byte[] cover) {
		// alarm_image_id is the collection id passed to get_alarm_image, so the cover is cached
		// under that collection. The refresh then replaces the spinner.
		add_downloaded_cover(alarm_image_id, cover);
		CollectionListAdapter.notifyDataSetChanged();
	}
}
