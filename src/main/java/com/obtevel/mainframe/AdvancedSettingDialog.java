/*
 * Shows a settings menu for one camera and opens the chosen tool from it. The constructor inflates
 * the layout and hands it to setView before the dialog is shown. onCreate then finds each row and
 * attaches one shared EventListener. Renaming and security settings open whatever the camera's
 * state; every other row does nothing unless the camera status is CONNECTED. Web-based settings
 * start CustomWebView with a type of ptz, ip or push plus the camera id, while the rest open a
 * dialog. The menu dismisses itself after each action except the firmware upgrade.
 */
package com.obtevel.mainframe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtevel.CameraUpgradeDialog;
import com.obtevel.R;
import com.obtevel.RebootCameraDialog;
import com.obtevel.RenameCameraDialog;
import com.obtevel.ResetPwdDialog;
import com.obtevel.RestoreCameraDialog;
import com.obtevel.SecuritySettingDialog;
import com.obnolor.ipcam.IPCam;

public class AdvancedSettingDialog extends AlertDialog {

	/**
	 * Context for every child dialog and started activity, so those live on after this menu is
	 * dismissed.
	 */
	private CamListActivity m_Activity = null;
	/**
	 * Camera all actions apply to; its status, read at the moment of the tap, gates most rows.
	 */
	private IPCam m_ipcam = null;
	private ImageView advanced_setting_close;
	private LinearLayout user_setting, reboot_device,alise_setting,internt_setting,ptz_setting, safe_setting, restore_factory_setting;
	private LinearLayout upgrade_setting, push_language_set;
	
	
	public AdvancedSettingDialog(CamListActivity activity, IPCam ipcam) {
		super(activity);
		m_Activity = activity;
		m_ipcam = ipcam;
		setTitle("");	
		// Inflated with no parent; setView installs it, and the rows become findable in onCreate.
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_advanced_setting_dialog,null, false);
		setView(view);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One listener serves every row and switches on the view id.
		EventListener el = new EventListener();
		
		
		advanced_setting_close = (ImageView) findViewById(R.id.advanced_setting_close);
		advanced_setting_close.setOnClickListener(el);
		
		
		
		alise_setting = (LinearLayout) findViewById(R.id.camera_name_set);
		alise_setting.setOnClickListener(el);
		
		user_setting = (LinearLayout) findViewById(R.id.user_set);
		user_setting.setOnClickListener(el);
		
		internt_setting = (LinearLayout) findViewById(R.id.internet_set);
		internt_setting.setOnClickListener(el);
		
		safe_setting = (LinearLayout) findViewById(R.id.safe_set);
		safe_setting.setOnClickListener(el);
		
		ptz_setting = (LinearLayout) findViewById(R.id.ptz_set);
		ptz_setting.setOnClickListener(el);
		
		upgrade_setting = (LinearLayout) findViewById(R.id.upgrade_set);
		upgrade_setting.setOnClickListener(el);
		
		push_language_set = (LinearLayout) findViewById(R.id.push_language_set);
		push_language_set.setOnClickListener(el);
		
		reboot_device = (LinearLayout) findViewById(R.id.reboot_set);
		reboot_device.setOnClickListener(el);
		

		restore_factory_setting = (LinearLayout) findViewById(R.id.factory_set);
		restore_factory_setting.setOnClickListener(el);
	}

	private class EventListener implements View.OnClickListener {
		public void onClick(View v) {
    		int id = v.getId();
    		switch (id){
    		case R.id.advanced_setting_close:
    			AdvancedSettingDialog.this.dismiss();
    			break;

    		case R.id.camera_name_set:
    			RenameCameraDialog dlg = new RenameCameraDialog(m_Activity,m_ipcam.camera_id());
    			dlg.show();
    			AdvancedSettingDialog.this.dismiss();
    			break;
    			
    		case R.id.user_set:
    				// Returning here leaves the menu open, so a tap on a disconnected camera has
    				// no visible effect.
    				if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
    				ResetPwdDialog setting_dlg = new ResetPwdDialog(m_Activity, m_ipcam);
    	    		setting_dlg.show();
    	    		AdvancedSettingDialog.this.dismiss();
    			break;
    			
    		// Braces keep this browserIntent local; without them it would clash with the one
    		// declared under internet_set.
    		case R.id.ptz_set: {
    				if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
    				
                	Intent browserIntent;
                	browserIntent = new Intent(m_Activity, CustomWebView.class);
                	browserIntent.putExtra("type", "ptz");
                	browserIntent.putExtra("ipcam_id", m_ipcam.camera_id());
                	
                	m_Activity.startActivity(browserIntent);
                	AdvancedSettingDialog.this.dismiss();
    			break;
    		}
    			
    		case R.id.internet_set: {
    				if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
                	Intent browserIntent;
                	browserIntent = new Intent(m_Activity, CustomWebView.class);
                	browserIntent.putExtra("type", "ip");
                	browserIntent.putExtra("ipcam_id", m_ipcam.camera_id());
                	
                	m_Activity.startActivity(browserIntent);
    				  
                	AdvancedSettingDialog.this.dismiss();
    			break;
    		}
    			
    		// Opens with only the camera id and no connection check.
    		case R.id.safe_set:
    				SecuritySettingDialog ssdialog = new SecuritySettingDialog(m_Activity, m_ipcam.camera_id());
    	    		ssdialog.show();
    	    		AdvancedSettingDialog.this.dismiss();
    			break;
    			
    		// This case keeps the menu open behind the upgrade dialog.
    		case R.id.upgrade_set:
    				if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
        			CameraUpgradeDialog cud = new CameraUpgradeDialog(m_Activity,m_ipcam);
        			cud.show();
    			break;
    		case R.id.reboot_set:
    			if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
    			RebootCameraDialog rcdialog = new RebootCameraDialog(m_Activity,m_ipcam.camera_id());
    			rcdialog.show();
    			AdvancedSettingDialog.this.dismiss();
    		    break;
    		case R.id.factory_set:
    			if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
    			RestoreCameraDialog rcd = new RestoreCameraDialog(m_Activity,m_ipcam.camera_id());
    			rcd.show();
    			AdvancedSettingDialog.this.dismiss();
    			break;
    		// Same web view as the ptz and ip settings, with type push.
    		case R.id.push_language_set:
    			if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) return;
				Intent browserIntent = new Intent(m_Activity, CustomWebView.class);
				browserIntent.putExtra("type", "push");
				browserIntent.putExtra("ipcam_id", m_ipcam.camera_id());
				
				m_Activity.startActivity(browserIntent);
				AdvancedSettingDialog.this.dismiss();
    			break;
    		}
    	}
	}	
	
}
