package com.obtevel;

import android.app.AlertDialog;

import com.obtevel.mainframe.CamListActivity;

/**
 * Renames one camera.
 */
public class RenameCameraDialog extends AlertDialog {
    public RenameCameraDialog(CamListActivity parent, String camera_id) {
        super(parent);
        // TODO issue 5
    }
}
