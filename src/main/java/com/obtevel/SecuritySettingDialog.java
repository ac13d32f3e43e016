/*
 * Dialog that switches HTTPS on or off for one camera. The user flips a toggle and presses set. If
 * the value changed, reset_https is sent with the dialog as listener, and the dialog moves from
 * WAIT_OPTION to SET_HTTPS and shows a running animation. on_reset_https_result stores and saves
 * the camera's new HTTPS value on success, shows a result message, and closes the dialog after
 * 2000 ms. While the request is pending the dialog cannot be cancelled.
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
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;

public class SecuritySettingDialog extends AlertDialog implements IPCam.reset_https_listener
{
    private CamListActivity m_parent;
    private IPCam           m_ipcam;
    /**
     * The choice the user is making. It starts as the camera's current value and is compared with
     * m_ipcam.https() to decide whether a request is needed at all.
     */
    private boolean         m_https;

    private enum STATE { WAIT_OPTION, SET_HTTPS; };

    private STATE m_state;
    
    private AnimationDrawable m_animation_running;
    private ImageView         m_imageview_running;
    private LinearLayout      m_layout_security;
    private TextView          m_textview_prompt;
    private ImageView         m_imageview_https;
    private Button            m_button_set;

    /**
     * Stops the animation so it does not run while hidden. show_view and show_error both build
     * their screen from this blank state.
     */
    private void hide_all()
    {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_security.setVisibility(View.GONE);
    }
    
    private void show_view()
    {
        hide_all();
        
        // WAIT_OPTION shows the prompt and the toggle row. SET_HTTPS shows only the animation and
        // an updating message, so nothing can be pressed while waiting.
        switch(m_state) {
        case WAIT_OPTION:
            m_textview_prompt.setText(R.string.security_setting);
            m_textview_prompt.setVisibility(View.VISIBLE);
            m_imageview_https.setImageResource(m_https ? R.drawable.select_on : R.drawable.select_off);
            m_layout_security.setVisibility(View.VISIBLE);
            break;
            
        case SET_HTTPS:
            m_animation_running.start();
            m_imageview_running.setVisibility(View.VISIBLE);
            m_textview_prompt.setText(R.string.updating_security_setting);
            m_textview_prompt.setVisibility(View.VISIBLE);
            break;
            
        default:
            
        }
    }
    
    private void delay_show_view()
    {
        Runnable mTask = new Runnable() { 
            public void run() {
                show_view();
            }  
        }; 
        new Handler().postAtTime(mTask, SystemClock.uptimeMillis() + 2000);
    }
    
    private void show_error(int message_id)
    {
        hide_all();
        
        m_textview_prompt.setText(message_id);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }
    
    /**
     * The two-second delay leaves the final message readable. Any exception thrown by dismiss is
     * swallowed.
     */
    private void delay_dismiss()
    {
        final Handler h = new Handler();
        
        Runnable mTask = new Runnable() {
            public void run() {
                try {
                    SecuritySettingDialog.this.dismiss();
                } catch(Exception e) {
                }
            }  
        }; 
        h.postAtTime(mTask, SystemClock.uptimeMillis() + 2000);
    }
    
    public SecuritySettingDialog(CamListActivity parent, String camera_id)
    {
        super(parent);

        m_parent = parent;
        // May be null. The constructor then stops before setView, and the show override keeps such
        // a dialog closed.
        m_ipcam = IPCamMgr.get_camera(camera_id);
        
        if(null == m_ipcam) {
            try {
                dismiss();
            } catch(Exception e) {                
            }
            return;
        }
        
        m_https = m_ipcam.https();

        setTitle("");
        LayoutInflater factory = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.dialog_security_setting, null, false);
        setView(textEntryView);
    }

    @Override
    public void show()
    {
        // Without a camera no view was set, so there is nothing to open.
        if (null != m_ipcam) super.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();
        
        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_layout_security = (LinearLayout)findViewById(R.id.layout_security);
        
        m_imageview_https = (ImageView)findViewById(R.id.https_button);
        m_imageview_https.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_https = !m_https;
                m_imageview_https.setImageResource(m_https ? R.drawable.select_on : R.drawable.select_off);
            }
        });

        m_button_set = (Button)findViewById(R.id.button_set);
        m_button_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing set with an unchanged choice closes the dialog without contacting the
                // camera.
                if(m_https == m_ipcam.https()) {
                    try {
                        SecuritySettingDialog.this.dismiss();
                    } catch(Exception e) {                        
                    }
                    return;
                }
                
                // NO_ERROR here only means the request was accepted. The real outcome comes later
                // through on_reset_https_result, because this dialog was passed as the listener.
                if(IPCam.ERROR.NO_ERROR == m_ipcam.reset_https(m_https, SecuritySettingDialog.this)) {
                    // Cancelling is blocked while waiting, so the dialog stays until the callback
                    // can report.
                    SecuritySettingDialog.this.cancelable(false);
                    m_state = STATE.SET_HTTPS;
                    SecuritySettingDialog.this.show_view();
                } else {
                    SecuritySettingDialog.this.show_error(R.string.failed_update_security_setting);
                    SecuritySettingDialog.this.delay_dismiss();
                }
            }
        });
        
        m_state = STATE.WAIT_OPTION;
        show_view();
    }

    @Override
    public void on_reset_https_result(IPCam ipcam, IPCam.ERROR error) {
        SecuritySettingDialog.this.cancelable(true);
        if(error == IPCam.ERROR.NO_ERROR) {
            // Stores the value read back from the camera rather than m_https, then writes the
            // camera list to storage.
            Storage.update_camera_https(m_ipcam.camera_id(), m_ipcam.https());
            Storage.save_cameras();
            
            // The success text reuses show_error, which only replaces the prompt text.
            SecuritySettingDialog.this.show_error(R.string.update_security_setting_ok);
            SecuritySettingDialog.this.delay_dismiss();
        } else {
            SecuritySettingDialog.this.show_error(R.string.failed_update_security_setting);
            SecuritySettingDialog.this.delay_dismiss();
        }
    }
    
    /**
     * Sets back-key cancel and outside-touch cancel together, so the dialog cannot be closed one
     * way while the other is blocked.
     */
    private void cancelable(boolean cancelable)
    {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);  
    }
}
