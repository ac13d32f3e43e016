package com.obtevel.function;

import android.app.Activity;

/**
 * Live view of the disposable (collection) camera.
 */
public class CollectionLiveActivity extends Activity {
	// TODO issue 6
}
