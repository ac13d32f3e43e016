/*
 * Lists the TF-card recordings of the camera named by the intent extra id, and lets rows be
 * deleted. onCreate asks the camera for its list with this activity as listener;
 * on_list_tf_record2_result replaces m_list and calls update to redraw. Each row's delete button
 * opens DeleteTfFileDialog with the record and its position; delete(position) sends the removal to
 * the camera, and on_remove_tf_record2_result drops the record with the matching file name. One
 * prompt view shows the loading, failure and empty texts in turn.
 */
package com.obtevel.mainframe;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevel.DeleteTfFileDialog;
import com.obtevel.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A camera's TF-card records (extra "id"); each row's delete asks first, then removes the record
 * on the camera and from the list.
 */
public class CamTFCardFileListActivity extends Activity implements IPCam.list_tf_record2_listener,
		IPCam.remove_tf_record2_listener {
	private IPCam m_ipcam;
	private TextView m_textview_prompt;
	private TfListAdapter m_adapter;
	private ArrayList<TF_RECORD2_INFO> m_list = new ArrayList<TF_RECORD2_INFO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With an unknown or missing id the activity closes before it sets a layout, so no
		// listener is ever registered with a null camera.
		m_ipcam = IPCamMgr.get_camera(getIntent().getStringExtra("id"));
		if (m_ipcam == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_tf_file_list);
		m_textview_prompt = (TextView) findViewById(R.id.tf_prompt);
		m_adapter = new TfListAdapter(this);
		((ListView) findViewById(R.id.tf_list)).setAdapter(m_adapter);

		m_textview_prompt.setText(R.string.tf_list_loading);
		// The loading text stays until the result arrives; a call that fails at once shows the
		// failure text instead.
		if (IPCam.ERROR.NO_ERROR != m_ipcam.list_tf_record2(this))
			m_textview_prompt.setText(R.string.tf_list_failed);
	}

	@Override
	public void on_list_tf_record2_result(IPCam ipcam, IPCam.ERROR error, ArrayList<TF_RECORD2_INFO> list) {
		if (error != IPCam.ERROR.NO_ERROR) {
			m_textview_prompt.setText(R.string.tf_list_failed);
			return;
		}
		// The camera's list replaces the local one outright; the adapter reads the m_list field on
		// each call, so nothing else needs to be updated.
		m_list = list;
		update();
	}

	public void delete(int position) {
		// A position outside the current list, for example from a row that is gone, does nothing.
		if (position < 0 || position >= m_list.size())
			return;
		// The record stays in the list until the camera confirms; the result handler then matches
		// it by the file name it reports.
		if (IPCam.ERROR.NO_ERROR != m_ipcam.remove_tf_record2(m_list.get(position).file, this))
			Tools.showShortToast(this, getString(R.string.tf_delete_failed));
	}

	@Override
	public void on_remove_tf_record2_result(IPCam ipcam, IPCam.ERROR error, String file) {
		if (error != IPCam.ERROR.NO_ERROR) {
			Tools.showShortToast(this, getString(R.string.tf_delete_failed));
			return;
		}
		// Only the first record with that file name is removed, and the break right after also
		// avoids ConcurrentModificationException. A name that is not listed changes nothing, but
		// the list still redraws.
		for (TF_RECORD2_INFO info : m_list) {
			if (info.file.equals(file)) {
				m_list.remove(info);
				break;
			}
		}
		update();
	}

	private void update() {
		// The prompt is set to the empty text every time but shows only when the list is empty,
		// which hides the earlier loading or failure text once rows exist.
		m_textview_prompt.setVisibility(m_list.isEmpty() ? View.VISIBLE : View.GONE);
		m_textview_prompt.setText(R.string.tf_list_empty);
		m_adapter.notifyDataSetChanged();
	}

	private class TfListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * The adapter formats one fixed timestamp pattern with Locale.US, so digits do not depend
		 * on the device language.
		 */
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		public TfListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return m_list.size();
		}

		@Override
		public Object getItem(int position) {
			return m_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TF_RECORD2_INFO info = m_list.get(position);
			// For the info line below, start_ts is treated as seconds and multiplied by 1000L as a
			// long, so the millisecond value cannot overflow int; size is shown by integer
			// division by 1024, e.g. 2048000 becomes 2000.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.tf_file_list_item, parent, false);
			((TextView) convertView.findViewById(R.id.tf_item_name)).setText(info.file);
			((TextView) convertView.findViewById(R.id.tf_item_info)).setText(getString(R.string.tf_record_info,
					mDateFormat.format(new Date(info.start_ts * 1000L)), info.duration, info.size / 1024));
			convertView.findViewById(R.id.tf_item_delete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog gets the record and the position held at bind time.
					new DeleteTfFileDialog(CamTFCardFileListActivity.this, info, position).show();
				}
			});
			return convertView;
		}
	}
}
