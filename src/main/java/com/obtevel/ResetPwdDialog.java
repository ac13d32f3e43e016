/*
 * Asks for a new camera password twice and sends it as save=1&pwd1=<encoded password> through
 * IPCam.set_params, with this dialog as the listener. If the two entries differ, nothing is sent:
 * an error shows for two seconds and then the input returns. While the request is pending the
 * dialog shows an animation and cannot be cancelled. On success, on_result hands the new password
 * to IPCamMgr and Storage and saves Storage. Every outcome then shows a message and dismisses
 * after two seconds. The password reaches on_result through m_pwd.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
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
 * Sets a camera's password (typed twice). On success the manager reconnects with it and Storage
 * keeps it.
 */
public class ResetPwdDialog extends AlertDialog implements IPCam.set_params_listener {
    private IPCam m_ipcam;
    /**
     * Holds the password read at the last click; on_result depends on it, so it is set before
     * set_params is called.
     */
    private String m_pwd = "";

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_input;
    private EditText m_edittext_pwd;
    private EditText m_edittext_confirm;

    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_input.setVisibility(View.GONE);
    }

    /**
     * Input state: the password prompt and both fields; used at start and again after a mismatch.
     */
    private void show_input() {
        hide_all();
        m_textview_prompt.setText(R.string.camera_password);
        m_textview_prompt.setVisibility(View.VISIBLE);
        m_layout_input.setVisibility(View.VISIBLE);
    }

    private void show_error(int resId) {
        hide_all();
        m_textview_prompt.setText(resId);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same two-second uptime delay as delay_dismiss, but shows the input again instead of
     * closing, so the user can retype.
     */
    private void delay_show_input() {
        Runnable show_task = new Runnable() {
            @Override
            public void run() {
                show_input();
            }
        };
        new Handler().postAtTime(show_task, SystemClock.uptimeMillis() + 2000);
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

    public ResetPwdDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        m_ipcam = ipcam;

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
        m_edittext_pwd = (EditText)findViewById(R.id.edittext_input);
        m_edittext_pwd.setHint(R.string.password);
        m_edittext_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_edittext_confirm = (EditText)findViewById(R.id.edittext_confirm);

        Button button_set = (Button)findViewById(R.id.button_set);
        button_set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The password is not trimmed, so spaces count as characters; an empty password
                // with an empty confirmation passes the check and is sent.
                m_pwd = m_edittext_pwd.getText().toString();
                // Two different entries show the message, then the fields again.
                if (!m_pwd.equals(m_edittext_confirm.getText().toString())) {
                    show_error(R.string.pwd_error1);
                    delay_show_input();
                    return;
                }
                // Uri.encode escapes reserved characters so the password cannot add parameters;
                // for example, a&b=1 is sent as pwd1=a%26b%3D1.
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&pwd1=" + Uri.encode(m_pwd), ResetPwdDialog.this)) {
                    show_error(R.string.failed_set_pwd);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    hide_all();
                    m_animation_running.start();
                    m_imageview_running.setVisibility(View.VISIBLE);
                    m_textview_prompt.setText(R.string.setting_pwd);
                    m_textview_prompt.setVisibility(View.VISIBLE);
                }
            }
        });

        show_input();
    }

    @Override
    public void on_result(IPCam camera, IPCam.ERROR err) {
        cancelable(true);
        if (IPCam.ERROR.NO_ERROR == err) {
            // The manager is updated first, then Storage, and only on success, so a failed attempt
            // changes neither.
            IPCamMgr.update_camera_pwd(m_ipcam.camera_id(), m_pwd);
            Storage.update_camera_pwd(m_ipcam.camera_id(), m_pwd);
            Storage.save_cameras();
            show_error(R.string.set_pwd_ok);
        } else {
            show_error(R.string.failed_set_pwd);
        }
        delay_dismiss();
    }
}
