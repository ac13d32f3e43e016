package com.obtevel;

import android.app.Activity;

/**
 * The way in to AddCollectionDialog.
 */
public class AddCollectionModelActivity extends Activity {
	// TODO issue 6
}
