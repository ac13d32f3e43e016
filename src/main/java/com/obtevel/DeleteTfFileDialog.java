/*
 * Asks the user to confirm deleting one TF-card clip, identified by its row position in the parent
 * list. The layout is inflated in the constructor and installed in onCreate. Confirming calls the
 * parent's delete with the stored position and then closes the dialog. The list_tf_record2
 * callback is empty, so list results delivered here are ignored.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtevel.mainframe.CamTFCardFileListActivity;
import com.obnolor.ipcam.IPCam;

import java.util.ArrayList;

public class DeleteTfFileDialog extends AlertDialog implements IPCam.list_tf_record2_listener {

	private IPCam.list_tf_record2_listener.TF_RECORD2_INFO album;
	private CamTFCardFileListActivity m_parent;
	
	private View  group;
	private Button ok;
	private int m_position;
	private TextView delete_album_title;
	
	public DeleteTfFileDialog(CamTFCardFileListActivity parent, IPCam.list_tf_record2_listener.TF_RECORD2_INFO album, int position) {
		super(parent);

		m_parent = parent;
		this.album = album;
		m_position = position;
		
		setTitle("");
		group = ((LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_delete_dialog, null, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView replaces AlertDialog's own content with the inflated layout, so the
		// lookups below search that layout.
		setContentView(group);
		
		delete_album_title = (TextView)findViewById(R.id.delete_album_title);
		delete_album_title.setText(R.string.delete_clip);
		
		ok = (Button)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			 // Only the index is passed. The parent decides which record it refers to and performs
			 // the deletion.
			 m_parent.delete(m_position);
				 // Any exception from dismiss is caught and dropped, so the click handler does not
				 // throw after the delete has already run.
				 try{
				dismiss();
				 }catch(Exception e) {
					 
				 }
			}
		}); 
	}

	@Override
	public void on_list_tf_record2_result(
			com.obnolor.ipcam.IPCam ipCamClient,
			com.obnolor.ipcam.IPCam.ERROR errorCode,
			ArrayList<IPCam.list_tf_record2_listener.TF_RECORD2_INFO> tfRecord2List) {
	}
	
}
