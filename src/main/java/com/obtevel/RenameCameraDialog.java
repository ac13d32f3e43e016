/*
 * Lets the user type a new name for one camera and sends it as save=1&alias=<encoded name> through
 * IPCam.set_params, with this dialog as the listener. The camera is looked up by id in IPCamMgr
 * each time it is needed. The field starts with the camera's current alias when the camera is
 * found. While the request is pending the dialog shows an animation and cannot be cancelled.
 * on_result writes the alias to Storage and saves it only on success, then shows the outcome and
 * dismisses after two seconds. The name typed at the click reaches on_result through m_alias.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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

import com.obtevel.mainframe.CamListActivity;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;

/**
 * Renames one camera: the new alias is written to the camera, then kept in Storage.
 */
public class RenameCameraDialog extends AlertDialog implements IPCam.set_params_listener {
    private String m_camera_id;
    /**
     * Set on each click before the request is sent and read by on_result; starts empty.
     */
    private String m_alias = "";

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_input;
    private EditText m_edittext_alias;

    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_input.setVisibility(View.GONE);
    }

    /**
     * Running state: the animation plus the renaming prompt, with the input hidden.
     */
    private void show_running() {
        hide_all();
        m_animation_running.start();
        m_imageview_running.setVisibility(View.VISIBLE);
        m_textview_prompt.setText(R.string.renaming_camera);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    private void show_error(int resId) {
        hide_all();
        m_textview_prompt.setText(resId);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    private void delay_dismiss() {
        Runnable dismiss_task = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        new Handler().postAtTime(dismiss_task, SystemClock.uptimeMillis() + 2000);
    }

    private void cancelable(boolean flag) {
        setCancelable(flag);
        setCanceledOnTouchOutside(flag);
    }

    public RenameCameraDialog(CamListActivity parent, String camera_id) {
        super(parent);
        m_camera_id = camera_id;

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        setView(inflater.inflate(R.layout.dialog_camera_input, null, false));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();
        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_layout_input = (LinearLayout)findViewById(R.id.layout_input);
        m_edittext_alias = (EditText)findViewById(R.id.edittext_input);
        m_edittext_alias.setHint(R.string.camera_name);
        // dialog_camera_input also carries the confirm field that ResetPwdDialog uses; renaming
        // needs a single field, so it is hidden.
        findViewById(R.id.edittext_confirm).setVisibility(View.GONE);

        IPCam camera = IPCamMgr.get_camera(m_camera_id);
        if (camera != null)
            m_edittext_alias.setText(camera.alias());

        Button button_set = (Button)findViewById(R.id.button_set);
        button_set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_alias = m_edittext_alias.getText().toString().trim();
                // A name that is empty after trimming does nothing: no request is sent, no message
                // appears and the input stays on screen.
                if (m_alias.isEmpty())
                    return;
                IPCam camera = IPCamMgr.get_camera(m_camera_id);
                // Uri.encode stops characters such as & and = from splitting the parameter string;
                // for example, Front & Back is sent as alias=Front%20%26%20Back. A camera no
                // longer in the manager counts as a failure before set_params is reached.
                if (camera == null || IPCam.ERROR.NO_ERROR != camera.set_params("save=1&alias=" + Uri.encode(m_alias), RenameCameraDialog.this)) {
                    show_error(R.string.failed_rename_camera);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    show_running();
                }
            }
        });

        hide_all();
        m_textview_prompt.setText(R.string.rename_camera);
        m_textview_prompt.setVisibility(View.VISIBLE);
        m_layout_input.setVisibility(View.VISIBLE);
    }

    @Override
    public void on_result(IPCam camera, IPCam.ERROR err) {
        cancelable(true);
        if (IPCam.ERROR.NO_ERROR == err) {
            // Storage changes only after the camera confirms, and it uses the trimmed name kept
            // from the click.
            Storage.update_camera_alias(m_camera_id, m_alias);
            Storage.save_cameras();
            show_error(R.string.rename_camera_ok);
        } else {
            show_error(R.string.failed_rename_camera);
        }
        delay_dismiss();
    }
}
