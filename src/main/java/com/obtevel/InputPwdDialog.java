/*
 * Prompts for a new camera password after an authentication failure. The constructor inflates the
 * dialog layout and sets it as the view. onCreate then finds the widgets, wires the connect button
 * and picks the prompt from the camera's retry counters. Pressing connect pushes the typed
 * password to IPCamMgr, copies the camera's password into Storage, saves the camera list and
 * closes the dialog.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.mainframe.CamListActivity;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;

public class InputPwdDialog extends AlertDialog {
    private CamListActivity m_parent = null;
    private IPCam m_ipcam;

    private TextView m_textview_prompt;
    private EditText m_edittext_pwd;
    private LinearLayout m_layout_connect_camera;
    private Button m_button_connect_camera;

    public InputPwdDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        m_parent = parent;
        m_ipcam = ipcam;


        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_input_pwd
                , null, false);
        setView(layout);
    }

    /**
     * Widgets are looked up here because AlertDialog builds its content, from the view set in the
     * constructor, only during onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);
        m_layout_connect_camera = (LinearLayout)findViewById(R.id.layout_connect_camera);
        m_button_connect_camera = (Button)findViewById(R.id.button_connect_camera);

        m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage receives m_ipcam.pwd(), read back from the camera object after the
                // manager update, not the text field itself; save_cameras then persists the list.
                IPCamMgr.update_camera_pwd(m_ipcam.camera_id(), m_edittext_pwd.getText().toString());
                Storage.update_camera_pwd(m_ipcam.camera_id(), m_ipcam.pwd());
                Storage.save_cameras();
                try {
                    dismiss();
                } catch (Exception e) {}
            }
        });

        // With no retries left, the prompt shows the retry delay and the password field and
        // connect row are hidden, so the dialog only informs. Otherwise the prompt is formatted
        // with the remaining retry count, for example 3.
        if (m_ipcam.times_of_retry_auth() == 0) {
            m_textview_prompt.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail2), m_ipcam.delay_of_retry_auth()));
            m_edittext_pwd.setVisibility(View.GONE);
            m_layout_connect_camera.setVisibility(View.GONE);
        } else {
            m_textview_prompt.setText(String.format(m_parent.getResources().getString(R.string.badauth_detail1), m_ipcam.times_of_retry_auth()));
        }
    }
}
