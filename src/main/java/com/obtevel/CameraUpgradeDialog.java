/*
 * Runs a firmware upgrade for one camera through three states that share one layout: a
 * confirmation prompt with a button, a running animation while the request is pending, and a
 * result message. onCreate looks up the views that every helper uses, so no helper may run before
 * it. The confirm button sends upgrade=1 through IPCam.set_params with this dialog as the
 * listener. on_result then shows the outcome and schedules dismissal two seconds later. While the
 * request is pending, neither Back nor a touch outside the dialog closes it.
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

/**
 * Confirms, then asks one camera to upgrade its firmware. Shows progress until the camera replies,
 * then closes itself.
 */
public class CameraUpgradeDialog extends AlertDialog implements IPCam.set_params_listener {
    private IPCam m_ipcam;

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_confirm;

    /**
     * Stops the animation and hides every part, so each state starts from a blank view and then
     * shows only its own pieces.
     */
    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_confirm.setVisibility(View.GONE);
    }

    private void show_error(int resId) {
        hide_all();
        m_textview_prompt.setText(resId);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses two seconds after the call, measured on the uptime clock, so the final message
     * stays readable; Handler() binds to the looper of the calling thread.
     */
    private void delay_dismiss() {
        Runnable dismiss_task = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        new Handler().postAtTime(dismiss_task, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Switches Back and outside-touch cancellation together; false is set only while a request is
     * pending, so the user cannot close the dialog then.
     */
    private void cancelable(boolean flag) {
        setCancelable(flag);
        setCanceledOnTouchOutside(flag);
    }

    public CameraUpgradeDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        m_ipcam = ipcam;

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.dialog_camera_confirm, null, false));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();
        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_layout_confirm = (LinearLayout)findViewById(R.id.layout_confirm);

        Button button_confirm = (Button)findViewById(R.id.button_confirm);
        button_confirm.setText(R.string.upgrade_firmware);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A refused call shows the failure and closes after two seconds; an accepted call
                // locks the dialog and shows progress until on_result arrives.
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("upgrade=1", CameraUpgradeDialog.this)) {
                    show_error(R.string.failed_upgrade_camera);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    hide_all();
                    m_animation_running.start();
                    m_imageview_running.setVisibility(View.VISIBLE);
                    m_textview_prompt.setText(R.string.upgrading_camera);
                    m_textview_prompt.setVisibility(View.VISIBLE);
                }
            }
        });

        hide_all();
        m_textview_prompt.setText(R.string.sure_upgrade_camera);
        m_textview_prompt.setVisibility(View.VISIBLE);
        m_layout_confirm.setVisibility(View.VISIBLE);
    }

    @Override
    public void on_result(IPCam camera, IPCam.ERROR err) {
        // Cancellation is allowed again before the final message, and the dialog closes two
        // seconds later whatever the result.
        cancelable(true);
        show_error(IPCam.ERROR.NO_ERROR == err ? R.string.upgrade_camera_ok : R.string.failed_upgrade_camera);
        delay_dismiss();
    }
}
