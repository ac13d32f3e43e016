/*
 * Confirms and performs a reboot of one camera, looked up by id in IPCamMgr when the button is
 * pressed. The dialog starts in WAIT_REBOOT, showing the question and the reboot button. A
 * successful request moves it to REBOOT, which shows a running animation, and makes the dialog
 * non-cancelable. The camera reports back through on_result, which restores cancelability, shows
 * success or failure and closes the dialog two seconds later. show_view redraws the whole dialog
 * from m_state, always starting from hide_all.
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

public class RebootCameraDialog extends AlertDialog implements IPCam.set_params_listener {
    private enum STATE {
        WAIT_REBOOT,
        REBOOT
    }

    private STATE m_state;

    private String m_camera_id;

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_reboot;
    private Button m_button_reboot;

    /**
     * Also stops the animation, so leaving REBOOT through show_error does not keep it running
     * while hidden.
     */
    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_reboot.setVisibility(View.GONE);
    }

    private void show_view() {
        hide_all();
        switch (m_state) {
            case WAIT_REBOOT:
                m_textview_prompt.setText(R.string.sure_reboot_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                m_layout_reboot.setVisibility(View.VISIBLE);
                break;
            case REBOOT:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.rebooting_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void delay_show_view() {
        Runnable show_task = new Runnable() {
            @Override
            public void run() {
                show_view();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(show_task, SystemClock.uptimeMillis() + 2000);
    }

    private void show_error(int resId) {
        hide_all();
        m_textview_prompt.setText(resId);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    /**
     * The Handler binds to the calling thread's looper, and the post fires 2000 ms of uptime
     * later, so a message stays on screen for about two seconds before the dialog closes.
     */
    private void delay_dismiss() {
        Runnable dismiss_task = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(dismiss_task, SystemClock.uptimeMillis() + 2000);
    }

    public RebootCameraDialog(CamListActivity parent, String camera_id) {
        super(parent);
        m_camera_id = camera_id;

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_reboot_camera
                , null, false);
        setView(layout);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();

        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_layout_reboot = (LinearLayout)findViewById(R.id.layout_reboot);
        m_button_reboot = (Button)findViewById(R.id.button_reboot);
        m_button_reboot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera is fetched per tap, so a camera removed from the manager since the
                // dialog opened yields the failure message instead of a null dereference.
                IPCam camera = IPCamMgr.get_camera(m_camera_id);
                if (camera == null || IPCam.ERROR.NO_ERROR != camera.set_params("reboot=1", RebootCameraDialog.this)) {
                    // On an immediate failure the dialog stays cancelable and closes itself after
                    // the delay.
                    show_error(R.string.failed_reboot_camera);
                    delay_dismiss();
                } else {
                    // Touch-outside and Back are blocked while the reboot is pending, so the
                    // dialog remains open to receive on_result; on_result turns them back on.
                    cancelable(false);
                    m_state = STATE.REBOOT;
                    show_view();
                }
            }
        });

        m_state = STATE.WAIT_REBOOT;
        show_view();
    }

    @Override
    public void on_result(IPCam camera, IPCam.ERROR err) {
        // Both outcomes end the same way: a prompt-only view via show_error, then a delayed
        // dismiss.
        cancelable(true);
        if (IPCam.ERROR.NO_ERROR == err) {
            show_error(R.string.reboot_camera_ok);
            delay_dismiss();
        } else {
            show_error(R.string.failed_reboot_camera);
            delay_dismiss();
        }
    }

    private void cancelable(boolean flag){
        setCancelable(flag);
        setCanceledOnTouchOutside(flag);
    }
}
