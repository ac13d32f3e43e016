package com.obtevel;

import android.app.AlertDialog;

import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;

/**
 * Adds a discovered camera with the user and password typed.
 */
public class AddCamerabyCableDialog extends AlertDialog {
    public AddCamerabyCableDialog(ScanCameraActivity parent, DISCOVERED_CAMERA_INFO info) {
        super(parent);
        // TODO issue 8
    }
}
