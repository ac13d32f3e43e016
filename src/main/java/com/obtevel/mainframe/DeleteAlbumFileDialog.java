/*
 * Asks the user to confirm deleting one image or clip from an album's file list. It reuses the
 * album_delete_dialog layout, and onCreate picks the title from whether the item is an image. OK
 * first deletes the file at the item's path through Storage. It then asks the parent
 * AlbumFileListActivity to drop the entry at the stored position, and finally closes the dialog.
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
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;

public class DeleteAlbumFileDialog extends AlertDialog {

	private TextView delete_album_title;
	private Button ok;

	private ALBUM_ITEM m_item;
	private AlbumFileListActivity m_parent;
	/**
	 * The list index taken when the dialog was created and passed back unchanged to
	 * AlbumFileListActivity.delete.
	 */
	private int m_position;

	public DeleteAlbumFileDialog(AlbumFileListActivity parent, ALBUM_ITEM item, int position) {
		super(parent);

		m_parent = parent;
		m_item = item;
		m_position = position;

		setTitle("");
		LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(R.layout.album_delete_dialog, null, false);
    	setView(v);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		delete_album_title = (TextView)findViewById(R.id.delete_album_title);
		// The title says "image" when the item reports getImage() as true, and "clip" otherwise.
		if (m_item.getImage())
			delete_album_title.setText(R.string.delete_image);
		else
			delete_album_title.setText(R.string.delete_clip);
		
		ok = (Button)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Storage.delete_local_records_list_file(m_item.getPath());
				// The parent removes its list entry only after Storage has deleted the file.
				m_parent.delete(m_position);
				
				DeleteAlbumFileDialog.this.dismiss();
			}
		});
	}
}
