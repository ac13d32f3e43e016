package com.obtevel;

import android.app.AlertDialog;

/**
 * Sends the chosen access point and its password to the camera.
 */
public class WifiSettingbyAPDialog extends AlertDialog {
    public WifiSettingbyAPDialog(ScanCameraAPActivity parent) {
        super(parent);
        // TODO issue 8
    }
}
