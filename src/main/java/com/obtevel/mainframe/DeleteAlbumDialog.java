/*
 * Asks the user to confirm deleting a whole album. The constructor keeps the album id, the alias
 * and the parent AlbumActivity, and sets the album_delete_dialog layout as its view. onCreate
 * fills in the title and makes OK delete the stored records for the id, refresh the parent's list
 * and close the dialog.
 */
package com.obtevel.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtevel.R;
import com.obnolor.storage.Storage;

public class DeleteAlbumDialog extends AlertDialog {

	private TextView delete_album_title;
	private Button ok;

	String m_id = "";
	String m_alias = "";
	AlbumActivity m_parent;

	public DeleteAlbumDialog(AlbumActivity parent, String id, String alias) {
		super(parent);

		m_parent = parent;
		m_id = id;
		m_alias = alias;

		setTitle("");
		LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	// The view is set in the constructor because an AlertDialog needs it before it is shown;
    	// onCreate then looks up views inside it by id.
    	View v = inflater.inflate(R.layout.album_delete_dialog, null, false);
    	setView(v);
	}

	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		delete_album_title = (TextView)findViewById(R.id.delete_album_title);
		// The alias is placed into the delete_album format string.
		delete_album_title.setText(String.format(m_parent.getString(R.string.delete_album), m_alias));
		
		ok = (Button)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Storage.delete_local_records_list(m_id);
				// The refresh comes after the deletion so the parent's list no longer shows the
				// album.
				m_parent.update();
				
				// Any exception from dismiss is swallowed; the deletion has already happened by
				// then.
				try {
					DeleteAlbumDialog.this.dismiss();
				} catch (Exception e) {					
				}
			}
		});
	}
}
