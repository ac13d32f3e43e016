/*
 * Plays live video from the camera that IPCamMgr.get_disposable_camera() returns. On every resume
 * the camera is fetched again, gets this activity as its listener and the video view, and
 * on_status_changed is called once directly. onPause undoes those steps, and onDestroy clears the
 * disposable camera only when the activity is really finishing. Of all the listener callbacks only
 * on_status_changed acts: it starts video when the camera is connected and its video is stopped,
 * and otherwise shows the disconnect dialog at most once for each activity instance.
 */
package com.obtevel.function;

import android.app.Activity;
import android.os.Bundle;

import com.obtevel.CameraDisconnectedDialog;
import com.obtevel.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;

/**
 * Live view of the disposable (collection) camera. A lost connection shows
 * CameraDisconnectedDialog, which closes the view; leaving clears the disposable camera.
 */
public class CollectionLiveActivity extends Activity implements IPCam.IPCam_Listener {
	private IPCamVideoView m_video_view;
	private IPCam m_ipcam;
	/**
	 * Set on the first status that is not CONNECTED and never reset, so later status changes while
	 * disconnected do not stack more dialogs.
	 */
	private boolean m_disconnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_live);
		m_video_view = (IPCamVideoView) findViewById(R.id.collection_video_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is fetched on each resume instead of once in onCreate; when there is none,
		// the activity closes instead of showing an empty view.
		m_ipcam = IPCamMgr.get_disposable_camera();
		if (m_ipcam == null) {
			finish();
			return;
		}
		m_ipcam.add_listener(this);
		m_ipcam.set_video_view(m_video_view);
		// Calling this directly acts on the current status now instead of at the next change: a
		// connected camera with stopped video starts playing, and any other status shows the
		// dialog.
		on_status_changed(m_ipcam);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// m_ipcam stays null when onResume found no camera. Stopping the video, detaching the view
		// and removing the listener reverse the resume steps, so each resume and pause pair leaves
		// the camera without this activity's hooks.
		if (m_ipcam != null) {
			m_ipcam.stop_video();
			m_ipcam.set_video_view(null);
			m_ipcam.remove_listener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Not when the view is only recreated (rotation).
		if (isFinishing())
			IPCamMgr.clear_disposable_camera();
	}

	@Override
	public void on_status_changed(IPCam ipcam) {
		if (ipcam.status() == IPCam.CONN_STATUS.CONNECTED) {
			// Video is requested only while the player is STOPPED, so repeated CONNECTED callbacks
			// during playback do not restart it.
			if (ipcam.video_status() == IPCam.PLAY_STATUS.STOPPED)
				ipcam.play_video(1);
		} else if (!m_disconnected) {
			// Shown once; its dismissal finishes this activity.
			m_disconnected = true;
			new CameraDisconnectedDialog(this).show();
		}
	}

	/**
	 * The remaining camera callbacks are not needed for live view and do nothing.
	 */
	@Override public void on_alias_changed(IPCam ipcam) {}
	@Override public void on_audio_status_changed(IPCam ipcam) {}
	@Override public void on_video_status_changed(IPCam ipcam) {}
	@Override public void on_speak_status_changed(IPCam ipcam) {}
	@Override public void on_ir_video_status_changed(IPCam ipcam) {}
	@Override public void on_local_record_status_changed(IPCam ipcam) {}
	@Override public void on_tf_record_status_changed(IPCam ipcam) {}
	@Override public void on_statistic(IPCam ipcam) {}
	@Override public void on_cover_changed(IPCam ipcam) {}
	@Override public void on_comm_data(IPCam ipcam, byte[] data) {}
	@Override public void on_monitored_status_changed(IPCam ipcam, String session, int monitored) {}
	@Override public void on_register_comm_data_event_result(IPCam ipcam, IPCam.ERROR error) {}
	@Override public void on_write_comm_result(IPCam ipcam, IPCam.ERROR error, int len) {}
	@Override public void on_camera_arm_changed(IPCam ipcam) {}
	@Override public void on_camera_alarm_changed(IPCam ipcam) {}
	@Override public void on_camera_bell_changed(IPCam ipcam) {}
	@Override public void on_camera_motor_changed(IPCam ipcam) {}
	@Override public void on_camera_juyang_led_changed(IPCam ipcam) {}
	@Override public void on_camera_meijing_led_changed(IPCam ipcam) {}
	@Override public void on_camera_meijing_play_changed(IPCam ipcam) {}
	@Override public void on_camera_dijia_mute_changed(IPCam ipcam) {}
	@Override public void on_camera_dijia_power_changed(IPCam ipcam) {}
	@Override public void on_camera_dijia_speed_changed(IPCam ipcam) {}
	@Override public void on_camera_dijia_status_changed(IPCam ipcam) {}
	@Override public void on_camera_working_scenes_changed(IPCam ipcam) {}
	@Override public void on_camera_ewig_status_changed(IPCam ipcam) {}
	@Override public void on_camera_power_down_changed(IPCam ipcam) {}
	@Override public void on_camera_rf_changed_changed(IPCam ipcam) {}
	@Override public void on_camera_wifi_changed(IPCam ipcam) {}
	@Override public void on_camera_can_upgrade(IPCam ipcam) {}
	@Override public void on_camera_tf_changed(IPCam ipcam) {}
	@Override public void on_camera_tf_capacity(IPCam ipcam) {}
	@Override public void on_camera_temperature_changed(IPCam ipcam) {}
	@Override public void on_camera_recording_changed(IPCam ipcam) {}
	@Override public void on_camera_sessions_changed(IPCam ipcam) {}
	@Override public void on_camera_video_bgra(IPCam ipcam, int[] bgra, int width, int height) {}
	@Override public void on_camera_video_yuv420p(IPCam ipcam, byte[] yuv420p, int width, int height) {}
	@Override public void on_camera_video_data(IPCam ipcam, VIDEO_FRAME frame) {}
	@Override public void on_camera_ir_frame(IPCam ipcam, IR_FRAME frame) {}
	@Override public void on_tf_record_event(IPCam ipcam, boolean recording, int start_ts, boolean manual) {}
	@Override public void on_tf_record2_progress(IPCam ipcam, int progress) {}
}
