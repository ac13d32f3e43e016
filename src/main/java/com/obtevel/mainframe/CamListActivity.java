package com.obtevel.mainframe;

import android.app.Activity;

/**
 * The camera list; parent of the camera setting dialogs.
 */
public class CamListActivity extends Activity {
	// TODO issue 5
}
