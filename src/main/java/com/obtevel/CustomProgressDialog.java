package com.obtevel;

import android.app.Dialog;
import android.content.Context;

/**
 * Progress dialog in the app's CustomDialog style.
 */
public class CustomProgressDialog extends Dialog {
	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomDialog);
	}
}
