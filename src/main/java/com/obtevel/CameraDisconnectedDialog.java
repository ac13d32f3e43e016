/*
 * Shows a short camera-disconnected notice and then closes the parent activity. onCreate sets the
 * prompt, installs a dismiss listener that finishes the parent, and schedules a dismiss two
 * seconds later. Because finishing the parent happens in the dismiss listener, it runs whether the
 * dialog times out or is closed earlier.
 */
package com.obtevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CameraDisconnectedDialog
	extends AlertDialog
{
    private Activity m_parent;
    private TextView m_textview_prompt;
    
    private void delay_dismiss() {
		Runnable dismiss_task = new Runnable() {

			@Override
			public void run() {
		    	try {
		    		dismiss();
		    	}
		    	catch (Exception ex) {
		    	}
			}
		};	
	    // The posted dismiss runs on the thread that called onCreate, 2000 ms of uptime later.
	    new Handler().postAtTime(dismiss_task,SystemClock.uptimeMillis() + 2000);
    }
    
    public CameraDisconnectedDialog(Activity parent)
    {
        super(parent);
        m_parent = parent;
        
        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View main_view = inflater.inflate(R.layout.dialog_camera_disconnected, null, false);
    	setView(main_view);
    }
    
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
		m_textview_prompt.setText(R.string.camera_disconnected);

		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			    // Whatever way the dialog closes, the activity underneath is closed with it.
			    m_parent.finish();
			}
		});
		
		delay_dismiss();
	}
	
}
