package com.obtevel;

import android.app.AlertDialog;

import com.obtevel.mainframe.CamListActivity;

/**
 * Confirms, then restores one camera's factory settings.
 */
public class RestoreCameraDialog extends AlertDialog {
    public RestoreCameraDialog(CamListActivity parent, String camera_id) {
        super(parent);
        // TODO issue 5
    }
}
