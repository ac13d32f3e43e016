/*
 * Asks the user to confirm removing a camera, then removes it locally and closes. The button
 * removes the camera from Storage, saves the camera list and removes it from IPCamMgr without
 * contacting a server. It then shows a success message and dismisses after two seconds. The
 * delete_camera_listener callback performs the same local removal on success and shows a failure
 * message otherwise. Both paths first restore cancelability.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.mainframe.CamListActivity;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;

public class DeleteCameraDialog extends AlertDialog implements WebService.delete_camera_listener {

	private STATE				m_state;
	
	private String				m_camera_id;
	
	private LinearLayout        m_layout_delete;
	private Button         		m_button_delete;
	
	private ImageView           m_imageview_running;
	private TextView           	m_textview_prompt;

	private AnimationDrawable 	m_animation_running;
	
	private void hide_all() {
		// Every redraw stops the animation first, so it runs only while the DELETE state is shown.
		m_animation_running.stop();
		
		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_layout_delete.setVisibility(View.GONE);
	}
	
	private void show_view() {
		hide_all();

		// WAIT_DELETE shows the prompt and delete button. DELETE shows the animation with a
		// progress prompt.
		switch(m_state) {
		case WAIT_DELETE:
			m_textview_prompt.setText(R.string.sure_delete_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_layout_delete.setVisibility(View.VISIBLE);
			break;
		case DELETE:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.deleting_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Redraws whatever m_state holds two seconds from now, replacing any message shown in the
	 * meantime.
	 */
	private void delay_show_view() {
		Runnable r = new Runnable() {
			public void run() {
				show_view();
			}
		};
		
		new Handler().postAtTime(r, SystemClock.uptimeMillis() + 2000);
	}
	
	
	private void show_error(int resId) {
		hide_all();
		
		m_textview_prompt.setText(resId);
		m_textview_prompt.setVisibility(View.VISIBLE);
	}
	
	private void delay_dismiss() {
		Runnable r = new Runnable() {
			public void run() {
				dismiss();
			}
		};
		
		// Two seconds on the uptime clock leaves the outcome message readable before the dialog
		// closes.
		new Handler().postAtTime(r, SystemClock.uptimeMillis() + 2000);
	}
	
	
	public DeleteCameraDialog(CamListActivity parent, String camera_id) {
		super(parent);
		
		m_camera_id = camera_id;
		
		setTitle("");
		setView(((LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_delete_camera, null, false) );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable(); 

		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
		
		m_layout_delete = (LinearLayout)findViewById(R.id.layout_delete);
		m_button_delete = (Button)findViewById(R.id.button_delete);
		m_button_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The order matters: the camera is removed from Storage, the list is saved so the
				// removal persists, and then IPCamMgr drops the camera.
				Storage.remove_camera(m_camera_id);
				Storage.save_cameras();
				IPCamMgr.remove_camera(m_camera_id);
				show_error(R.string.delete_camera_ok);
				delay_dismiss();
			}
		}); 

		m_state = STATE.WAIT_DELETE;
		
		show_view();
	}

	
	@Override
	public void on_delete_camera_result(WebService.ERROR error) {
		// Re-enables back and outside touches whatever the result.
		cancelable(true);
		
		if (WebService.ERROR.NO_ERROR == error) {
			// Local state changes only when the result is NO_ERROR. On error, the camera stays in
			// Storage and IPCamMgr.
			Storage.remove_camera(m_camera_id);
			Storage.save_cameras();
			
			IPCamMgr.remove_camera(m_camera_id);
			
			show_error(R.string.delete_camera_ok);
			delay_dismiss();
		} else {
			show_error(R.string.failed_delete_camera);
			delay_dismiss();
		}
	}

	private void cancelable(boolean cancelable) {
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}

	private enum STATE {
		WAIT_DELETE,
		DELETE,
	}
}
