/*
 * Asks the user to confirm deleting a collection, then deletes it and shows the outcome before
 * closing itself. In online mode, the button calls WebService.remove_collection with this dialog
 * as listener. If the call is accepted, the dialog becomes non-cancelable and switches to the
 * DELETE state with a running animation. on_remove_collection_result removes the collection from
 * Storage only on success, shows the result and dismisses after two seconds. In offline mode, the
 * button removes the collection from Storage at once. show_view and show_error both start from
 * hide_all, so exactly one screen is visible at a time.
 */
package com.obtevel;

import android.app.Activity;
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

import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;

public class CollectionDeleteDialog extends AlertDialog implements WebService.remove_collection_listener {

	private STATE				m_state;
	
	private String				m_Share_id;

	private LinearLayout        m_layout_connect_camera;
	private Button         		m_button_connect_camera;
	private ImageView           m_imageview_running;

	private TextView           	m_textview_prompt;
	
	private Activity			m_parent;

	private AnimationDrawable 	m_animation_running;
	
	protected CollectionDeleteDialog(Activity parent,String Share_id) {
		super(parent);
		
		m_Share_id = Share_id;
		m_parent	= parent;
		setTitle("");
		setView(((LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.collection_delete_dialog, null, false) );

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable(); 
		// The animation starts at once, even though its image stays hidden until the DELETE state.
		// show_view starts it again there.
		m_animation_running.start();

		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
		
		m_layout_connect_camera = (LinearLayout)findViewById(R.id.layout_connect_camera);
		m_button_connect_camera = (Button)findViewById(R.id.button_connect_camera);
		m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// In offline mode, no server request is made and only local storage changes.
				if (!ObnoLorApplication.g_offline_mode)
				{
					WebService.ERROR error = WebService.remove_collection(m_Share_id, CollectionDeleteDialog.this);
							
					// A NO_ERROR return only means the request went out. The dialog then waits in
					// the DELETE state for on_remove_collection_result.
					if (WebService.ERROR.NO_ERROR == error) {
						// Back and outside touches cannot close the dialog until the result
						// callback restores cancelability.
						cancelable(false);
						m_state = STATE.DELETE;
						show_view();
					} else {
						show_error(R.string.failed_delete_collection);
						delay_dismiss();
					}
				
		    	}
				else
				{
					// The offline path deletes locally and reports the same success message as a
					// confirmed server deletion.
					Storage.remove_collection(m_Share_id);
					show_error(R.string.delete_collection_ok);
					delay_dismiss();
				}
			}
		}); 

		// Every dialog opens in the confirmation state.
		m_state = STATE.WAIT_DELETE;
		
		show_view();
	}
	
	private void hide_all() {
		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_layout_connect_camera.setVisibility(View.GONE);
	}
	
	private void show_view() {
		hide_all();

		// WAIT_DELETE shows the prompt and the button. DELETE shows the animation and a progress
		// prompt without the button.
		switch(m_state) {
		case WAIT_DELETE:
			m_textview_prompt.setText(R.string.sure_delete_collection);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_layout_connect_camera.setVisibility(View.VISIBLE);
			break;
		case DELETE:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.deleting_collection);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Reuses the prompt text for both success and failure messages, with everything else hidden.
	 */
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
		
		// postAtTime uses the uptime clock, so the dismiss runs two seconds from now. The Handler
		// is bound to the creating thread's looper.
		new Handler().postAtTime(r, SystemClock.uptimeMillis() + 2000);
	}
	
	/**
	 * Controls both the back key and touches outside the dialog together.
	 */
	private void cancelable(boolean cancelable) {
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}
	
	private enum STATE {
		WAIT_DELETE,
		DELETE,
	}

	@Override
	public void on_remove_collection_result(WebService.ERROR error, String collection_id) {
		// Cancelability returns as soon as any result arrives, whether success or failure.
		cancelable(true);
		
		if (WebService.ERROR.NO_ERROR == error) {
			// The local record is removed only after the server reports success. On failure,
			// Storage is left unchanged.
			Storage.remove_collection(m_Share_id);
			
			show_error(R.string.delete_collection_ok);
			delay_dismiss();
		} else {
			show_error(R.string.failed_delete_collection);
			delay_dismiss();
		}
	}
}
