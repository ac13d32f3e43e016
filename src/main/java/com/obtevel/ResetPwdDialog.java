package com.obtevel;

import android.app.AlertDialog;

import com.obtevel.mainframe.CamListActivity;
import com.obnolor.ipcam.IPCam;

/**
 * Sets a camera's password.
 */
public class ResetPwdDialog extends AlertDialog {
    public ResetPwdDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        // TODO issue 5
    }
}
