/*
 * Lists every camera the manager holds and opens the per-camera dialogs and screens from each row.
 * onCreate copies IPCamMgr.get_cameras_list() into m_list and subscribes one shared CameraListener
 * to each camera. The manager callbacks keep m_list in step as cameras are added, removed or
 * cleared, and move that listener with them; onDestroy unsubscribes from all of them. A change of
 * status, alias or cover redraws the whole list through notifyDataSetChanged. Tapping a row acts
 * only for an idle camera whose last error was BAD_AUTH, which opens InputPwdDialog for it.
 */
package com.obtevel.mainframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevel.AlarmSettingDialog;
import com.obtevel.CameraLinkOptionsActivity;
import com.obtevel.DeleteCameraDialog;
import com.obtevel.InputPwdDialog;
import com.obtevel.R;
import com.obtevel.RecordSettingDialog;
import com.obtevel.ScanCameraActivity;
import com.obtevel.ShareActivity;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;

import java.util.ArrayList;

/**
 * The camera list; parent of the camera setting dialogs. Rows follow the manager's list and each
 * camera's status, alias and cover.
 */
public class CamListActivity extends Activity implements IPCamMgr.IPCamMgr_Listener {
	private ListView m_listview;
	private CamListAdapter m_adapter;
	/**
	 * The adapter's data, in the order the manager map iterated at start, with cameras added later
	 * appended at the end.
	 */
	private ArrayList<IPCam> m_list = new ArrayList<IPCam>();
	/**
	 * One listener instance is shared by all cameras, so this single reference is enough to remove
	 * it from any of them.
	 */
	private CameraListener m_camera_listener = new CameraListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_list);

		findViewById(R.id.button_add_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CamListActivity.this, CameraLinkOptionsActivity.class));
			}
		});
		findViewById(R.id.button_lan_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CamListActivity.this, ScanCameraActivity.class);
				// Only this entry point sets the boolean extra fromlist to true; the add-camera
				// button starts a different activity without it.
				intent.putExtra("fromlist", true);
				startActivity(intent);
			}
		});

		m_listview = (ListView) findViewById(R.id.cam_list);
		m_adapter = new CamListAdapter(this);
		m_listview.setAdapter(m_adapter);
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IPCam cam = m_list.get(position);
				// Both checks are needed: a camera that is still connecting, or an idle one with
				// any other error, ignores the tap. This case matches the bad_auth_tap text from
				// status_text.
				if (cam.status() == IPCam.CONN_STATUS.IDLE && cam.error() == IPCam.ERROR.BAD_AUTH)
					new InputPwdDialog(CamListActivity.this, cam).show();
			}
		});

		// on_camera_added checks contains, so a camera already copied by the loop below is never
		// listed twice or given the listener twice.
		IPCamMgr.add_listener(this);
		for (IPCam cam : IPCamMgr.get_cameras_list().values()) {
			cam.add_listener(m_camera_listener);
			m_list.add(cam);
		}
	}

	@Override
	protected void onDestroy() {
		// Every camera still in m_list loses the shared listener; cameras that the manager keeps
		// would otherwise keep calling into this destroyed activity's adapter.
		IPCamMgr.remove_listener(this);
		for (IPCam cam : m_list)
			cam.remove_listener(m_camera_listener);
		super.onDestroy();
	}

	@Override
	public void on_camera_added(String id) {
		// cam is null when the manager no longer has the id, and a camera already listed is
		// skipped, so no camera gets a second row or a second listener.
		IPCam cam = IPCamMgr.get_camera(id);
		if (cam == null || m_list.contains(cam))
			return;
		cam.add_listener(m_camera_listener);
		m_list.add(cam);
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void on_camera_removed(String id) {
		// Removing inside the for-each works only because the loop breaks right after; carrying on
		// would throw ConcurrentModificationException. An unknown id removes nothing but still
		// refreshes the list.
		for (IPCam cam : m_list) {
			if (cam.camera_id().equals(id)) {
				cam.remove_listener(m_camera_listener);
				m_list.remove(cam);
				break;
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void on_cameras_cleared() {
		for (IPCam cam : m_list)
			cam.remove_listener(m_camera_listener);
		m_list.clear();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrypt_type, int signal) {
	}

	@Override
	public void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
											 int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array) {
	}

	/**
	 * Maps a camera to its row text. Statuses without their own case fall to default: for example
	 * IDLE with BAD_AUTH gives bad_auth_tap, with NO_ERROR gives camera_disconnected, and with any
	 * other error gives failed_connect_camera.
	 */
	private int status_text(IPCam cam) {
		switch (cam.status()) {
		case CONNECTED:
			return R.string.connected;
		case AUTHING:
			return R.string.authing;
		case CONNECTING:
			return R.string.connecting;
		case P2P_CONNECTING:
			return R.string.p2p_connecting;
		case WAIT_CONNECTING:
			return R.string.waiting_connect;
		default:
			if (cam.error() == IPCam.ERROR.BAD_AUTH)
				return R.string.bad_auth_tap;
			return cam.error() == IPCam.ERROR.NO_ERROR ? R.string.camera_disconnected : R.string.failed_connect_camera;
		}
	}

	private class CamListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CamListAdapter(Context context) {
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
			// Row ids are just positions, so they shift when a camera above is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IPCam cam = m_list.get(position);
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.cam_list_item, parent, false);

			((TextView) convertView.findViewById(R.id.cam_item_alias)).setText(cam.alias());
			((TextView) convertView.findViewById(R.id.cam_item_id)).setText(cam.camera_id());
			((TextView) convertView.findViewById(R.id.cam_item_status)).setText(status_text(cam));
			ImageView cover = (ImageView) convertView.findViewById(R.id.cam_item_cover);
			// A camera without a cover bitmap shows the default picture; both branches set the
			// image, so a reused row never keeps another camera's cover.
			if (cam.cover == null)
				cover.setImageResource(R.drawable.camera_defaut);
			else
				cover.setImageBitmap(cam.cover);

			// Set again on each call because a recycled row may now show another camera.
			View.OnClickListener actions = new View.OnClickListener() {
				public void onClick(View v) {
					// One listener serves all five buttons and tells them apart by view id; it
					// holds the cam of this getView call.
					switch (v.getId()) {
					case R.id.cam_item_alarm:
						new AlarmSettingDialog(CamListActivity.this, cam).show();
						break;
					case R.id.cam_item_record:
						new RecordSettingDialog(CamListActivity.this, cam).show();
						break;
					case R.id.cam_item_share:
						// The share screen gets only the camera id, in the extra ipcam_id.
						Intent intent = new Intent(CamListActivity.this, ShareActivity.class);
						intent.putExtra("ipcam_id", cam.camera_id());
						startActivity(intent);
						break;
					case R.id.cam_item_advanced:
						new AdvancedSettingDialog(CamListActivity.this, cam).show();
						break;
					case R.id.cam_item_delete:
						// DeleteCameraDialog gets the id only; this activity drops the row only
						// when the manager calls on_camera_removed.
						new DeleteCameraDialog(CamListActivity.this, cam.camera_id()).show();
						break;
					}
				}
			};
			convertView.findViewById(R.id.cam_item_alarm).setOnClickListener(actions);
			convertView.findViewById(R.id.cam_item_record).setOnClickListener(actions);
			convertView.findViewById(R.id.cam_item_share).setOnClickListener(actions);
			convertView.findViewById(R.id.cam_item_advanced).setOnClickListener(actions);
			convertView.findViewById(R.id.cam_item_delete).setOnClickListener(actions);
			return convertView;
		}
	}

	// Only status, alias and cover show in a row; the other callbacks are not needed here.
	private class CameraListener implements IPCam.IPCam_Listener {
		/**
		 * Each of these three redraws every row, not only the row of the camera that changed.
		 */
		public void on_status_changed(IPCam ipcam) { m_adapter.notifyDataSetChanged(); }
		public void on_alias_changed(IPCam ipcam) { m_adapter.notifyDataSetChanged(); }
		public void on_cover_changed(IPCam ipcam) { m_adapter.notifyDataSetChanged(); }
		public void on_audio_status_changed(IPCam ipcam) {}
		public void on_video_status_changed(IPCam ipcam) {}
		public void on_speak_status_changed(IPCam ipcam) {}
		public void on_ir_video_status_changed(IPCam ipcam) {}
		public void on_local_record_status_changed(IPCam ipcam) {}
		public void on_tf_record_status_changed(IPCam ipcam) {}
		public void on_statistic(IPCam ipcam) {}
		public void on_comm_data(IPCam ipcam, byte[] data) {}
		public void on_monitored_status_changed(IPCam ipcam, String session, int monitored) {}
		public void on_register_comm_data_event_result(IPCam ipcam, IPCam.ERROR error) {}
		public void on_write_comm_result(IPCam ipcam, IPCam.ERROR error, int len) {}
		public void on_camera_arm_changed(IPCam ipcam) {}
		public void on_camera_alarm_changed(IPCam ipcam) {}
		public void on_camera_bell_changed(IPCam ipcam) {}
		public void on_camera_motor_changed(IPCam ipcam) {}
		public void on_camera_juyang_led_changed(IPCam ipcam) {}
		public void on_camera_meijing_led_changed(IPCam ipcam) {}
		public void on_camera_meijing_play_changed(IPCam ipcam) {}
		public void on_camera_dijia_mute_changed(IPCam ipcam) {}
		public void on_camera_dijia_power_changed(IPCam ipcam) {}
		public void on_camera_dijia_speed_changed(IPCam ipcam) {}
		public void on_camera_dijia_status_changed(IPCam ipcam) {}
		public void on_camera_working_scenes_changed(IPCam ipcam) {}
		public void on_camera_ewig_status_changed(IPCam ipcam) {}
		public void on_camera_power_down_changed(IPCam ipcam) {}
		public void on_camera_rf_changed_changed(IPCam ipcam) {}
		public void on_camera_wifi_changed(IPCam ipcam) {}
		public void on_camera_can_upgrade(IPCam ipcam) {}
		public void on_camera_tf_changed(IPCam ipcam) {}
		public void on_camera_tf_capacity(IPCam ipcam) {}
		public void on_camera_temperature_changed(IPCam ipcam) {}
		public void on_camera_recording_changed(IPCam ipcam) {}
		public void on_camera_sessions_changed(IPCam ipcam) {}
		public void on_camera_video_bgra(IPCam ipcam, int[] bgra, int width, int height) {}
		public void on_camera_video_yuv420p(IPCam ipcam, byte[] yuv420p, int width, int height) {}
		public void on_camera_video_data(IPCam ipcam, VIDEO_FRAME frame) {}
		public void on_camera_ir_frame(IPCam ipcam, IR_FRAME frame) {}
		public void on_tf_record_event(IPCam ipcam, boolean recording, int start_ts, boolean manual) {}
		public void on_tf_record2_progress(IPCam ipcam, int progress) {}
	}
}
