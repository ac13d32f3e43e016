package com.obtevel.mainframe;

import android.app.Activity;

/**
 * A camera's TF-card records (extra "id").
 */
public class CamTFCardFileListActivity extends Activity {
	public void delete(int position) {
		// TODO issue 5
	}
}
