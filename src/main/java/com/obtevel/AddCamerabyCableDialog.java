/*
 * Shows a dialog for one camera found on the LAN, labelled with its alias and id and prefilled
 * with the user admin. On Add it passes the typed user and password, plus the camera's id, alias
 * and https flag, to AddCameraByManualActivity.add_camera with model_1. Success dismisses the
 * dialog and finishes the parent search screen. Failure only shows a toast and leaves the dialog
 * open for another try.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;
import com.obnolor.util.Tools;

/**
 * Adds a discovered camera with the user and password typed; the search screen then closes.
 */
public class AddCamerabyCableDialog extends AlertDialog {
    private ScanCameraActivity m_parent;
    private DISCOVERED_CAMERA_INFO m_info;

    private EditText m_edittext_user;
    private EditText m_edittext_pwd;

    public AddCamerabyCableDialog(ScanCameraActivity parent, DISCOVERED_CAMERA_INFO info) {
        // The parent scan activity serves both as the dialog's context and as the screen finished
        // after a successful add.
        super(parent);
        m_parent = parent;
        m_info = info;

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_add_camera_by_cable
                , null, false);
        setView(layout);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        textview_prompt.setText(m_info.alias + " (" + m_info.camera_id + ")");
        m_edittext_user = (EditText)findViewById(R.id.edittext_user);
        m_edittext_user.setText("admin");
        m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);

        Button button_add = (Button)findViewById(R.id.button_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id and alias come from the discovery record, not from the user; a camera
                // already in the manager makes add_camera return false, so the failure toast is
                // shown.
                if (AddCameraByManualActivity.add_camera(m_info.camera_id, m_info.alias,
                        m_edittext_user.getText().toString(), m_edittext_pwd.getText().toString(),
                        m_info.https, CameraTypeMenu.CameraType.model_1)) {
                    Tools.showShortToast(m_parent, m_parent.getString(R.string.add_camera_ok));
                    dismiss();
                    m_parent.finish();
                } else {
                    Tools.showShortToast(m_parent, m_parent.getString(R.string.failed_add_camera));
                }
            }
        });
    }
}
