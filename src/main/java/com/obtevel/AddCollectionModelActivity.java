package com.obtevel;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The way in to AddCollectionDialog: the dialog asks for a share id and its closing ends this
 * screen.
 */
public class AddCollectionModelActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_collection_model);
		AddCollectionDialog dialog = new AddCollectionDialog(this, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
