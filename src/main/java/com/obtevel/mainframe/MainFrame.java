package com.obtevel.mainframe;

import android.app.Activity;

/**
 * Home: camera list, collections and album.
 */
public class MainFrame extends Activity {
	// TODO issue 5
}
