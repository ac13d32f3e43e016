/*
 * Shows a status dialog while a saved collection is turned into a live camera connection. onCreate
 * asks WebService for the collection's camera. on_get_collection_camera_result registers that
 * camera in IPCamMgr as the disposable camera and subscribes to it. on_status_changed then maps
 * each connection status to a STATE that show_view draws. On CONNECTED the dialog opens
 * CollectionLiveActivity and closes without clearing the disposable camera; on any failure it
 * shows a message and closes two seconds later, and the dismiss listener unsubscribes and clears
 * the camera unless CONNECTED was reached.
 */
package com.obtevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.function.CollectionLiveActivity;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;

/**
 * Implements IPCam_Listener only to react to on_status_changed; every other camera callback below
 * is empty.
 */
public class CameraCollectionConnectDialog
	extends AlertDialog
    implements IPCam.IPCam_Listener,WebService.get_collection_camera_listener
{
    /**
     * Selects which screen show_view builds; it is set only in onCreate and in on_status_changed.
     */
    private enum STATE {
        GET_COLLECTION_CAMERA,
        P2P_CONNECT,
        CONNECT,
        AUTH,
        WAIT_CONNECT,
        INPUT_PWD
    }
    
    /**
     * The dialog is built on this activity, which is also used to start the live activity and to
     * read format strings.
     */
    private Activity m_parent;
    /**
     * Supplies the collection id for the web and storage calls, and the user and password handed
     * to IPCamMgr.
     */
    private Storage.COLLECTION_INFO m_collection;
    private TextView m_textview_prompt;
    private EditText m_edittext_pwd;
    private TextView m_textview_error;
    private Button m_button_connect_camera;
    private Button m_button_reconnect_camera;
    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private LinearLayout m_layout_connect_camera;
    private LinearLayout m_layout_reconnect_camera;
    private STATE m_state;
    /**
     * Lowered only when the camera reaches CONNECTED, so the activity started there still finds
     * the disposable camera after the dialog closes; in every other case onDismiss clears it.
     */
    private boolean m_clear_disposable_camera = true;
    /**
     * Raised as soon as a dismissal is scheduled or happens; the web callback returns early while
     * it is true, so a closing dialog never sets up a camera.
     */
    private boolean m_dismissed = false;
    
    /**
     * setView has to be called before the dialog is created, so the layout is inflated here and
     * the view lookups wait for onCreate.
     */
    protected CameraCollectionConnectDialog(Activity parent,Storage.COLLECTION_INFO collection)
    {
        super(parent);
        m_collection = collection;
        m_parent = parent;
        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View main_view = inflater.inflate(R.layout.dialog_collection_connect_status, null, false);
    	setView(main_view);
    }
    
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
		// The animation is started once here; show_view only toggles the image view's visibility.
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();
		m_animation_running.start();
		
		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
		m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);
		m_textview_error = (TextView)findViewById(R.id.textview_error);
		
		m_layout_connect_camera = (LinearLayout)findViewById(R.id.layout_connect_camera);
		m_button_connect_camera = (Button)findViewById(R.id.button_connect_camera);
		m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The password is saved to storage before it is applied to the camera, so it is
				// kept even when the update call fails.
				String new_pwd = m_edittext_pwd.getText().toString();
				Storage.update_collection_pwd(m_collection.collection_id, new_pwd);
				
                // On success nothing changes here; the password screen stays until
                // on_status_changed reports another status.
                if (IPCamMgr.update_disposable_camera_pwd(new_pwd) == false) {
                    show_error(R.string.failed_connect_camera);
                    delay_dismiss();
                    return;
                }
			}
		});
	
		m_layout_reconnect_camera = (LinearLayout)findViewById(R.id.layout_reconnect_camera);
		m_button_reconnect_camera = (Button)findViewById(R.id.button_reconnect_camera);
		m_button_reconnect_camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // A false return from the reset ends the dialog with the same generic connect
                // error as other failures.
                if (IPCamMgr.reset_disposable_camera() == false) {
                    show_error(R.string.failed_connect_camera);
                    delay_dismiss();
                    return;
                }
			}
		});
		
		// This listener runs whichever way the dialog closes, so unsubscribing and clearing the
		// camera are done once here instead of in each path.
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A web result arriving after back or cancel is dropped too.
				m_dismissed = true;
				// Unsubscribes so that a closed dialog receives no more status callbacks.
				IPCam disposable_camera = IPCamMgr.get_disposable_camera();
				if (disposable_camera != null) {
					disposable_camera.remove_listener(CameraCollectionConnectDialog.this);
				}
				// This is false only after CONNECTED, which leaves the camera in IPCamMgr for the
				// activity started there.
				if (m_clear_disposable_camera) {
					IPCamMgr.clear_disposable_camera();
				}
			}
		});
		
		// The progress screen is drawn before the request is sent, so the spinner is visible while
		// the lookup runs; the answer comes back through on_get_collection_camera_result.
		m_state = STATE.GET_COLLECTION_CAMERA;
		show_view();
		
		WebService.get_collection_camera(m_collection.collection_id, this);
	}

	/**
	 * Handles the web lookup. INVALID_SHARE_ID marks the collection invalid in storage, NO_ERROR
	 * sets up and subscribes to the disposable camera, and any other error shows a fetch failure.
	 * Each failure closes the dialog after two seconds.
	 */
	@Override
	public void on_get_collection_camera_result(WebService.ERROR error,
			String camera_id, boolean use_p2p) {
		if (m_dismissed) {
			return;
		}
		
        if (error == WebService.ERROR.INVALID_SHARE_ID) {
        	Storage.update_collection_valid(m_collection.collection_id, false);
    		show_error(R.string.invalid_collection);
    		delay_dismiss();
    		return;
    	}
		
		if (error == WebService.ERROR.NO_ERROR) {
			// Uses the user and password stored with the collection; a false return means no
			// disposable camera could be set up.
			if (IPCamMgr.set_disposable_camera(camera_id, m_collection.user, m_collection.pwd,use_p2p) == false) {
				show_error(R.string.failed_connect_camera);
	    		delay_dismiss();
				return;
			}
			
			// The subscription is added only after set_disposable_camera succeeds; from here on
			// on_status_changed decides what the dialog shows.
			IPCamMgr.get_disposable_camera().add_listener(this);
		}
		else {
			show_error(R.string.failed_to_get_collection_camera);
    		delay_dismiss();
			return;
		}
	}
    
    /**
     * Maps the connection status to a screen. IDLE with BAD_AUTH asks for a password, IDLE with
     * NO_ERROR is ignored, and any other IDLE error closes the dialog. The connecting statuses
     * each switch the progress screen, and CONNECTED hands over to the live activity.
     */
    @Override
    public void on_status_changed(IPCam camera) {
        IPCam.CONN_STATUS status = camera.status();
        
        switch (status)
        {
        case IDLE:
            {
                IPCam.ERROR error = camera.error();
                if (error == IPCam.ERROR.BAD_AUTH) {
                	m_state = STATE.INPUT_PWD;
                	show_view();
                	return;
                }
                else if (error == IPCam.ERROR.NO_ERROR) {
                	// An idle camera with no error is not treated as a failure, so the current
                	// screen stays as it is.
                	return;
                }
                show_error(R.string.failed_connect_camera);
                delay_dismiss();
            }
            break;
        case AUTHING:
        	m_state = STATE.AUTH;
        	show_view();
            break;
        case CONNECTED:
            {
        		Intent intent = new Intent(m_parent, CollectionLiveActivity.class);
				m_parent.startActivity(intent);
				
				// Both flags are set before dismiss runs: the dismiss listener then keeps the
				// camera for the new activity, and a late web result is ignored.
				m_clear_disposable_camera = false;
			
            	m_dismissed = true;
            	// Any exception from dismiss is ignored here, in the same way as in delay_dismiss.
            	try {
            		dismiss();
            	}
            	catch (Exception ex) {
            	}
            }
            break;
        case CONNECTING:
        	m_state = STATE.CONNECT;
        	show_view();
            break;
        case P2P_CONNECTING:
        	m_state = STATE.P2P_CONNECT;
        	show_view();
            break;
        case WAIT_CONNECTING:
        	m_state = STATE.WAIT_CONNECT;
        	show_view();
        	break;
        default:
            break;
        }
    }
    
    /**
     * Sets every optional part to GONE so that each screen starts from the prompt alone; the
     * prompt view itself is never hidden.
     */
    private void hide_all() {
    	m_imageview_running.setVisibility(View.GONE);
    	m_textview_error.setVisibility(View.GONE);
    	m_layout_connect_camera.setVisibility(View.GONE);
    	m_edittext_pwd.setVisibility(View.GONE);
    	m_layout_reconnect_camera.setVisibility(View.GONE);
    }
    
    /**
     * Error screen: only the prompt stays visible, showing the given string resource.
     */
    private void show_error(int res_id) {
		hide_all();
		m_textview_prompt.setText(res_id);
    }
    
    /**
     * Redraws the dialog from m_state. The three connecting states show the spinner, a prompt and
     * the reconnect button. WAIT_CONNECT drops the spinner and adds the camera's error text.
     * INPUT_PWD shows either the password field or a wait message followed by closing.
     */
    private void show_view() {
    	hide_all();
    	
        switch (m_state)
        {
        // There is no reconnect button here, because no disposable camera has been set up at this
        // point.
        case GET_COLLECTION_CAMERA:
    	    m_imageview_running.setVisibility(View.VISIBLE);
    	    m_textview_prompt.setText(R.string.getting_collection_camera);
        	break;
        case P2P_CONNECT:
    	    m_imageview_running.setVisibility(View.VISIBLE);
    	    m_textview_prompt.setText(R.string.p2p_connecting);
    	    m_layout_reconnect_camera.setVisibility(View.VISIBLE);
        	break;
        case CONNECT:
    	    m_imageview_running.setVisibility(View.VISIBLE);
    	    m_textview_prompt.setText(R.string.connecting);
    	    m_layout_reconnect_camera.setVisibility(View.VISIBLE);
        	break;
        case AUTH:
    	    m_imageview_running.setVisibility(View.VISIBLE);
    	    m_textview_prompt.setText(R.string.authing);
    	    m_layout_reconnect_camera.setVisibility(View.VISIBLE);
        	break;
        case WAIT_CONNECT:
    	    m_textview_prompt.setText(R.string.waiting_connect);
    	    show_camera_error();
		    m_layout_reconnect_camera.setVisibility(View.VISIBLE);
        	break;
        case INPUT_PWD:
    	    {
    	        IPCam disposable_camera = IPCamMgr.get_disposable_camera();
		        // At 0 no input is offered: delay_of_retry_auth is formatted into badauth_detail2
		        // and the dialog closes. Otherwise a count of 3, for example, is formatted into
		        // badauth_detail1 and the password field is shown.
		        if (disposable_camera.times_of_retry_auth() == 0) {
				    m_textview_prompt.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail2),disposable_camera.delay_of_retry_auth()));
	                delay_dismiss();
		        }
		        else {
				    m_textview_prompt.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail1),disposable_camera.times_of_retry_auth()));
		            m_layout_connect_camera.setVisibility(View.VISIBLE);
		            m_edittext_pwd.setVisibility(View.VISIBLE);
		        }
    	    }
    	    break;
        }
    }
    
    // Most error texts are string resource ids offset by the error value
    private void show_camera_error() {
	    // Called only from the WAIT_CONNECT screen. It picks the text from the camera's current
	    // error, and the error view is made visible after whichever branch ran.
	    IPCam disposable_camera = IPCamMgr.get_disposable_camera();
	    
	    IPCam.ERROR ipcam_error = disposable_camera.error();
	    switch (ipcam_error)
	    {
		case INTERNAL_ERROR:
		case BAD_PARAM:
		case BAD_STATUS:
	    	m_textview_error.setText(ipcam_error.value + 2131165222);
			break;
		case BAD_ID:
	    	m_textview_error.setText(R.string.ERROR_BAD_ID);
			break;
	    case BAD_AUTH:
		    if (disposable_camera.times_of_retry_auth() == 0) {
			    m_textview_error.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail2),disposable_camera.delay_of_retry_auth()));
		    	m_textview_error.setText(ipcam_error.value + 2131165219);
		    }
		    else {
			    m_textview_error.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail1),disposable_camera.times_of_retry_auth()));
		    	m_textview_error.setText(ipcam_error.value + 2131165219);
		    }
	    	break;
		case RUDP_TIMEOUT:
		case RELAY_PEER_TIMEOUT:
	    	m_textview_error.setText(ipcam_error.value + 2131165230);
			break;
		case DEVICE_BROKEN:
		case RUDP_CLOSED:
		case RELAY_CLOSED:
		case CLOSED_BY_DEVICE:
	    	m_textview_error.setText(ipcam_error.value + 2131165220);
			break;
		case DEVICE_TOO_MANY_SESSIONS:
		case RELAY_TOO_MANY_SESSIONS:
	    	m_textview_error.setText(ipcam_error.value + 2131165219);
    		break;
		case P2P_INVALID_ID:
			m_textview_error.setText(R.string.P2P_ERROR_INVALID_DEVICE_ID);
			break;
		case P2P_TOO_MANY_SESSIONS:
	    	m_textview_error.setText(ipcam_error.value + 2131165219);
			break;
		case P2P_DEVICE_OFFLINE:
			m_textview_error.setText(R.string.P2P_ERROR_DEVICE_NOT_ONLINE);
			break;
		case P2P_TIMEOUT:
	    	m_textview_error.setText(ipcam_error.value + 2131165230);
			break;
		case P2P_SERVER_ERROR:
	    	// Unlike the other offset cases, this one resolves the id to a string first and passes
	    	// that text to setText.
	    	m_textview_error.setText(m_parent.getResources().getString(ipcam_error.value + 2131165222));
			break;
	    case DEVICE_INTERNAL_ERROR:
	    case DEVICE_BAD_PARAM:
	    case DEVICE_FORBIDDEN:
	    case DEVICE_OPERATION_FAIL:
	    case DEVICE_BAD_STATUS:
	    case DEVICE_BAD_PACKET:
		case RECORD_UNSUPPORT_CODEC:
		case RECORD_PARAM_CHANGED:
	    	m_textview_error.setText(ipcam_error.value + 2131165222);
			break;
		case CANCELED:
		    m_textview_error.setText(R.string.CANCELEDD);
		    break;
		case RESTART_CONN:
		    m_textview_error.setText(R.string.RESTART_CONN);
		    break;
		case DEVICE_NO_DISCOVERED:
		    m_textview_error.setText(R.string.DEVICENO_DISCOVERED);
		    break;
		case DEVICE_DONE:
		    m_textview_error.setText(R.string.DEVICE_DONEE);
		    break;
		case RELAY_TIMEOUT:
	    	m_textview_error.setText(ipcam_error.value + 2131165230);
		    break;
		case RECORD_DISK:
			m_textview_error.setText(R.string.ERROR_RECORD_DISK);
			break;
		case P2P_UNKNOWN:
		    m_textview_error.setText(ipcam_error.value + 2131165222);
		    break;
		// Any error without its own case falls back to ERROR_OTHER.
		default:
	    	m_textview_error.setText(R.string.ERROR_OTHER);
			break;	        
	    }
	    
	    m_textview_error.setVisibility(View.VISIBLE);	
    }
    
    // @{ interface
    @Override
    public void on_comm_data(IPCam camera, byte[] data) {
    }

    /**
     * The remaining listener callbacks are empty; this dialog reacts only to connection status.
     */
    @Override
    public void on_monitored_status_changed(IPCam camera, String id,
            int monitored) {
    }

    @Override
    public void on_register_comm_data_event_result(IPCam ipcam,
            IPCam.ERROR result) {
    }

    @Override
    public void on_write_comm_result(IPCam ipcam, IPCam.ERROR result, int flag) {
    }

    @Override
    public void on_alias_changed(IPCam camera) {
    }

    @Override
    public void on_audio_status_changed(IPCam camera) {
    }

    @Override
    public void on_video_status_changed(IPCam camera) {
    }

    @Override
    public void on_speak_status_changed(IPCam camera) {

    }

    @Override
    public void on_statistic(IPCam camera) {
    }

    @Override
    public void on_camera_arm_changed(IPCam camera) {
    }

    @Override
    public void on_camera_alarm_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_bell_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_motor_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_juyang_led_changed(IPCam camera) {
    }

    @Override
    public void on_camera_meijing_led_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_meijing_play_changed(IPCam camera) {
    }
    
    @Override
    public void on_cover_changed(IPCam camera) {
    }

    @Override
    public void on_camera_dijia_mute_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_dijia_power_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_dijia_speed_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_dijia_status_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_working_scenes_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_ewig_status_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_power_down_changed(IPCam camera) {
    }
    
    @Override
    public void on_camera_rf_changed_changed(IPCam camera) {
    }

    @Override
    public void on_camera_wifi_changed(IPCam camera) {
    }

    @Override
    public void on_camera_can_upgrade(IPCam camera) {
    }

    @Override
    public void on_local_record_status_changed(IPCam camera) {
    }

    @Override
    public void on_camera_video_bgra(IPCam camera, int[] bgra_data, int width,
            int height) {
    }
    
    @Override
    public void on_camera_video_yuv420p(IPCam camera, byte[] yuv420p_data, int width, int height) {
    }

    @Override
    public void on_camera_video_data(IPCam camera, VIDEO_FRAME frame) {
    }
    
    @Override
    public void on_camera_ir_frame(IPCam camera, IR_FRAME frame) {
    }

    @Override
    public void on_camera_tf_changed(IPCam camera) {
    }

    @Override
    public void on_camera_tf_capacity(IPCam camera) {
    }

    @Override
    public void on_camera_temperature_changed(IPCam camera) {
    }

    @Override
    public void on_camera_recording_changed(IPCam camera) {
    }

    @Override
    public void on_camera_sessions_changed(IPCam camera) {
    }

    @Override
    public void on_tf_record_event(IPCam camera, boolean recording, int start_ts,
            boolean manual) {
    }
    
    @Override
    public void on_tf_record_status_changed(IPCam camera) {
    }
    
    @Override
    public void on_ir_video_status_changed(IPCam camera) {
    }
    
    @Override
    public void on_tf_record2_progress(IPCam camera, int progress) {
    }
    // @}
    
    private void delay_dismiss() {
		// Keeps the current message on screen for two seconds before closing. m_dismissed is
		// raised at once, so the web callback ignores results during the wait.
		Runnable dismiss_task = new Runnable() {

			@Override
			public void run() {
		    	try {
		    		dismiss();
		    	}
		    	catch (Exception ex) {
		    	}
			}
		};	
		m_dismissed = true;
	    // Handler() binds to the calling thread's looper, and uptimeMillis plus 2000 schedules the
	    // dismiss two seconds from now.
	    new Handler().postAtTime(dismiss_task,SystemClock.uptimeMillis() + 2000);
    }
}
