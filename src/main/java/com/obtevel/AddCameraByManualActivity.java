package com.obtevel;

import android.app.Activity;

/**
 * Adds a camera by id, user and password (extras CameraType, IPCamID).
 */
public class AddCameraByManualActivity extends Activity {
	// TODO issue 8
}
