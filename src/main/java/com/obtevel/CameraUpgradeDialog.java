package com.obtevel;

import android.app.AlertDialog;

import com.obtevel.mainframe.CamListActivity;
import com.obnolor.ipcam.IPCam;

/**
 * Upgrades a camera's firmware.
 */
public class CameraUpgradeDialog extends AlertDialog {
    public CameraUpgradeDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        // TODO issue 5
    }
}
