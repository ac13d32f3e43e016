/*
 * Shows a full-screen live view of the camera registered under I500_ID, but only while the phone's
 * current Wi-Fi SSID contains I500_Alias. Each onResume runs wifi_tips, which either hides the
 * video with a tip or attaches the video view and this listener to the camera and starts video and
 * audio once it is connected. onPause reverses that attachment, ending any local recording first.
 * Toolbar clicks drive local recording, snapshots, the album screen and back. Recording shows a
 * time label fed by a one-second Timer through UI_Handler. Every IPCam callback except
 * on_status_changed is empty.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevel.mainframe.AlbumFileListActivity;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCam.CONN_STATUS;
import com.obnolor.ipcam.IPCam.ERROR;
import com.obnolor.ipcam.IPCam.PLAY_STATUS;
import com.obnolor.ipcam.IPCam.Snapshot_Listener;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.util.Wifi;

import java.util.Timer;
import java.util.TimerTask;

public class CarLiveActivity extends Activity 
								implements 	IPCamVideoView.IPCamVideoView_Listener,
											IPCam.IPCam_Listener
{
	/**
	 * Starts GONE in init_widgets and becomes visible only when wifi_tips finds the camera.
	 */
	private IPCamVideoView CarVideoView;
	
	
	private ImageView btn_back;
	
	private ImageView record_time_flick;
	private ImageView car_record_info;
	private TextView car_record_time;
	
	private LinearLayout layout_record;
	private LinearLayout layout_snapshot;
	private LinearLayout layout_album;
	
	/**
	 * Stays null until wifi_tips finds a matching SSID and a camera. IsPlayVideo gates the record
	 * and snapshot actions that dereference it.
	 */
	private IPCam m_ipcam;
	
	private Timer timer;
    /**
     * Two-digit strings written by the timer task and read by the TIME_UPDATE case of UI_Handler,
     * so the label is always built from the last completed tick.
     */
    private String s,m,h;
    
    /**
     * Created in onCreate, so its messages run on the main thread. It handles TIME_UPDATE to
     * redraw the elapsed time, 1 to play the shutter sound, and 0 to stop it.
     */
    private Handler UI_Handler;
    private Handler SnapshotHandler;
    
    private SoundPool mSoundPool;
    private int soundId;
    private int sec,min,hour;
    /**
     * Chosen so it does not collide with the sound messages 0 and 1 handled by the same handler.
     */
    private final int TIME_UPDATE = 100;
    
    private LinearLayout BottomBar; 
    private RelativeLayout TopBar;
    
    /**
     * Key used for IPCamMgr.get_camera and Storage.get_local_records_list, and passed to the album
     * screen.
     */
    private String I500_ID = "MEIXIN-H500-ID";
    /**
     * Matched as a substring of the connected SSID, and passed to the album screen as the alias.
     */
    private String I500_Alias = "TIMEFLYS CAR";
    
    private boolean isRecording = false;
    private boolean m_bars_hidden  = false;
    private boolean IsPlayVideo = false;
    private boolean m_exit = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout is measured without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_car_video_activity);
		init_widgets();
		UI_Handler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
				case TIME_UPDATE:
					car_record_time.setText(h + ":" + m + ":" + s);
					break;
				case 1:
					// Left volume 1, right volume 0.5, priority 0, no loop, normal rate.
					mSoundPool.play(soundId, 1, 0.5f, 0, 0, 1);
					break;
				case 0:
					mSoundPool.autoPause();
					mSoundPool.stop(soundId);
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * The record indicator and time label start INVISIBLE and are shown only while recording.
	 */
	private void init_widgets(){
		btn_back = (ImageView) findViewById(R.id.arrow_back_btn);

		record_time_flick = (ImageView) findViewById(R.id.car_record_image);
		car_record_info = (ImageView) findViewById(R.id.car_record_info);
		car_record_info.setVisibility(View.INVISIBLE);
		car_record_time = (TextView) findViewById(R.id.car_record_time);
		car_record_time.setVisibility(View.INVISIBLE);
		
		layout_record = (LinearLayout) findViewById(R.id.car_record);
		layout_snapshot = (LinearLayout) findViewById(R.id.car_snaoshot);
		layout_album = (LinearLayout) findViewById(R.id.car_album);
		
		CarVideoView = (IPCamVideoView) findViewById(R.id.car_surface_view);
		CarVideoView.setVisibility(View.GONE);
		BottomBar = (LinearLayout) findViewById(R.id.landscape_toolbar);
		TopBar = (RelativeLayout) findViewById(R.id.arrow_back);
		
	}
	/**
	 * Runs on every onResume. IsPlayVideo ends up true only on the branch where the SSID matches,
	 * and it is set before the camera lookup.
	 */
	private void wifi_tips(){
		
		String ssid = Wifi.get_current_connect_ssid();
		
		if (!ssid.contains(I500_Alias)){
			
			IsPlayVideo = false ;
			CarVideoView.setVisibility(View.INVISIBLE);
			Log.e("ipc300", "Storage.get_local_records_list(I500_ID).size()--->>"
					+ Storage.get_local_records_list(I500_ID).size());
			Tools.showLongToast(this, this.getResources().getString(R.string.wifi_tips));
			
		}else{
			IsPlayVideo = true ;
			m_ipcam = IPCamMgr.get_camera(I500_ID);
			// No camera registered under I500_ID closes the screen rather than showing an empty
			// view.
			if (m_ipcam == null){
				this.finish();
			}else{
				CarVideoView.set_listener(this);
				m_ipcam.add_listener(this);
				CarVideoView.setVisibility(View.VISIBLE);
				m_ipcam.set_video_view(CarVideoView);
				
				Log.e("ipc300", "m_ipcam.status()" + "------>>" + m_ipcam.status());
				// Playback is requested here only if the camera is already connected. Otherwise
				// on_status_changed starts it when the status becomes CONNECTED.
				if (m_ipcam.status() == CONN_STATUS.CONNECTED){
					m_ipcam.play_video(1);
					m_ipcam.play_audio_without_player();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (m_ipcam != null){
			if (m_ipcam.status() == CONN_STATUS.CONNECTED){
				if (isRecording){
					m_ipcam.stop_local_record();
					StopTimerTask();
					isRecording = false;
					car_record_info.setVisibility(View.GONE);
					car_record_time.setVisibility(View.GONE);
					setFlickerAnimationoff(car_record_info);
				}
				m_ipcam.stop_video();
				m_ipcam.stop_audio();
			}
			CarVideoView.set_listener(null);
			m_ipcam.set_video_view(null);
			m_ipcam.remove_listener(this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the camera manager before wifi_tips looks up the camera.
		if (IPCamMgr.need_restart()){
			IPCamMgr.restart();
		}
		wifi_tips();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The snapshot sound's pool goes with the screen.
		if (mSoundPool != null) mSoundPool.release();
	}

	/**
	 * A toggle on recording plus three one-shot actions. Record and snapshot do nothing unless
	 * wifi_tips has set IsPlayVideo.
	 */
	public void onClick(View view){
		switch(view.getId()){
		case R.id.car_record:
			
			if (IsPlayVideo){
				if (!isRecording){	
					Tools.showShortToast(this, this.getResources().getString(R.string.record_started));		
					// The label is reset and the timer started before start_local_record. The
					// returned path is only logged.
					car_record_time.setText("00:00:00");
					car_record_time.setVisibility(View.VISIBLE);
					isRecording = true;		
					StartTimerTask();
					car_record_info.setVisibility(View.VISIBLE);
					setFlickerAnimation(car_record_info);
					
					String path = m_ipcam.start_local_record();
					Log.e("log", "path: " + path);
				} else {
					Tools.showShortToast(this, this.getResources().getString(R.string.record_stopped));		
					car_record_time.setVisibility(View.GONE);
					StopTimerTask();
					isRecording = false;
					car_record_info.setVisibility(View.GONE);
					setFlickerAnimationoff(car_record_info);
					m_ipcam.stop_local_record();			
				}
			}
			
			break;
		case R.id.car_snaoshot:		
			if (IsPlayVideo){
			// snapshot reports its immediate result as an ERROR. Any value other than NO_ERROR
			// shows the failure toast, and on success the listener later receives the file url.
			if (ERROR.NO_ERROR != m_ipcam.snapshot(new Snapshot_Listener() {
				
				@Override
				public void on_snapshot_result(String url) {
					// The sound pool is created lazily on the first snapshot. SoundPool.load is
					// asynchronous, so the 500 ms sleep gives the sample time to load before
					// message 1 plays it; this blocks the callback's thread meanwhile.
					if (mSoundPool == null ){
						initSoundPool();
						SystemClock.sleep(500);
						UI_Handler.sendEmptyMessage(1);
					}else {
						UI_Handler.sendEmptyMessage(1);
						}
					Tools.showShortToast(CarLiveActivity.this, getResources().getString(R.string.snapshot_ok));
					Tools.add_media(CarLiveActivity.this, url);
				}
			})){
				Tools.showShortToast(CarLiveActivity.this, getResources().getString(R.string.failed_snapshot));
			}}
			break;
		case R.id.car_album:
			
			// The album opens only when at least one local record exists for I500_ID.
			if (Storage.get_local_records_list(I500_ID).size() != 0){
				Intent intent = new Intent(this, AlbumFileListActivity.class);
				intent.putExtra("IPCamID", I500_ID);
				intent.putExtra("IPCamAlias", I500_Alias);
				startActivity(intent);
			}else {
				Tools.showLongToast(this, getString(R.string.no_album_file));
			}
			break;
		case R.id.arrow_back_btn:
			finish();
			break;
		}
    }

	/**
	 * Fades alpha from 1 to 0 over 500 ms and then back, repeating forever, so one full blink
	 * takes 1000 ms.
	 */
	private void setFlickerAnimation(ImageView iv) {  
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);  
        anim.setInterpolator(new LinearInterpolator());  
        anim.setRepeatCount(Animation.INFINITE);  
        anim.setRepeatMode(Animation.REVERSE);  
        iv.setAnimation(anim);  
    } 	
	/**
	 * Replaces the blink with an animation that holds alpha at 0, so the indicator stays invisible
	 * instead of returning to full opacity.
	 */
	private void setFlickerAnimationoff(ImageView iv) {  
        AlphaAnimation anim = new AlphaAnimation(0.0f, 0.0f);  
        anim.setDuration(1000);  
        anim.setInterpolator(new LinearInterpolator());  
        anim.setRepeatCount(Animation.INFINITE);  
        anim.setRepeatMode(Animation.REVERSE);  
        iv.setAnimation(anim);  
    }
	private void initSoundPool(){
        // Holds one stream at a time on the music stream; the capture sample is loaded once and
        // reused for every snapshot.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = mSoundPool.load(this, R.raw.capture, 1);
    }
	
	/**
	 * Each start uses a new Timer, because a cancelled Timer cannot schedule again. With delay 0
	 * the first tick runs at once, so the label reads 00:00:01 right after starting.
	 */
	private void StartTimerTask(){	
		sec = 0;
		min = 0;
		hour = 0;
		s = null;
    	m = null;
    	h = null;
    	timer = new Timer();
    	timer.schedule(new TimerTask(){
			@Override
			public void run() {
				sec++;
				// Carry: a tick at 00:59:59 makes sec 60, which sets sec 0 and min 60, then min 0
				// and hour 1, giving 01:00:00.
				if (sec == 60){sec = 0;min++;}
				if (min == 60){min = 0;hour++;}
				// Pads each field to two digits. From hour 100 on, the hour shows three digits.
				if (hour < 10) {h = "0" + hour;} else {h = ""+ hour;}
				if (min < 10) {m = "0" + min;} else {m = "" + min;}
				if (sec < 10) {s = "0" + sec;} else {s = "" + sec;}
				Message msg = new Message();
				msg.what = TIME_UPDATE;
				// Ticks run on the Timer's own thread, so the label is updated through UI_Handler.
				UI_Handler.sendMessage(msg);
			}}, 0,1000);
	}
	/**
	 * Shown callers invoke it only while isRecording is true, after StartTimerTask has created the
	 * timer. The label is reset for the next recording.
	 */
	private void StopTimerTask(){
		sec = 0;
		min = 0;
		hour = 0;
		timer.cancel();
		car_record_time.setText("00:00:00");
	}


	@Override
	public void on_touch_event(TOUCH_EVENT event) {
		switch(event) {
		case CLICK:
			if (m_bars_hidden){
				m_bars_hidden = false;
				TopBar.setVisibility(View.VISIBLE);
				BottomBar.setVisibility(View.VISIBLE);
			}else{
				m_bars_hidden = true;
				TopBar.setVisibility(View.GONE);
				BottomBar.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void on_status_changed(IPCam ipcam) {
		Log.e("ipc300", "ipcam---status---->>" + ipcam.status() );
		if (ipcam.status() == CONN_STATUS.CONNECTED){
			if (ipcam.video_status() != PLAY_STATUS.PLAYING){
				ipcam.play_video(1);
			}
			ipcam.play_audio_without_player();
		}
	}

	@Override
	public void on_alias_changed(IPCam ipcam) {
		
	}
	
	@Override
	public void on_audio_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_alarm_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_arm_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_bell_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_can_upgrade(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_mute_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_power_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_speed_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_ewig_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_ir_frame(IPCam ipcam, IR_FRAME frame) {
		
	}

	@Override
	public void on_camera_juyang_led_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_meijing_led_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_meijing_play_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_motor_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_power_down_changed(IPCam ipcam) {
		
	}

	/**
	 * isRecording is driven by onClick and onPause, not by this callback.
	 */
	@Override
	public void on_camera_recording_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_rf_changed_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_sessions_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_temperature_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_tf_capacity(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_tf_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_video_bgra(IPCam ipcam, int[] bgras, int width,
			int height) {
		
	}

	@Override
	public void on_camera_video_data(IPCam ipcam, VIDEO_FRAME frame) {
		
	}

	@Override
	public void on_camera_video_yuv420p(IPCam ipcam, byte[] yuv420p, int width,
			int height) {
		
	}

	@Override
	public void on_camera_wifi_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_working_scenes_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_comm_data(IPCam ipcam, byte[] data) {
		
	}

	@Override
	public void on_cover_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_ir_video_status_changed(IPCam ipcam) {
		
	}

	
	/**
	 * Local record state changes are ignored; the on-screen indicator follows isRecording only.
	 */
	@Override
	public void on_local_record_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_monitored_status_changed(IPCam ipcam, String session,
			int monitor) {
		
	}

	@Override
	public void on_register_comm_data_event_result(IPCam ipcam,ERROR error) {
		
	}

	@Override
	public void on_speak_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_statistic(IPCam ipcam) {
		
	}

	@Override
	public void on_tf_record2_progress(IPCam ipcam, int progress) {
		
	}

	@Override
	public void on_tf_record_event(IPCam ipcam, boolean recording, int start_ts,
			boolean manual) {
		
	}

	@Override
	public void on_tf_record_status_changed(IPCam ipcam) {
		
	}

	/**
	 * Playback is started from on_status_changed instead of here.
	 */
	@Override
	public void on_video_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_write_comm_result(IPCam ipcam, ERROR error, int len) {
		
	}

}
