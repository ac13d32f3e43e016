package com.obtevel;

import android.app.Activity;

/**
 * Cable link prompt, on to the LAN search.
 */
public class CableLinkPromptActivity extends Activity {
	// TODO issue 8
}
