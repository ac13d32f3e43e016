/*
 * Screen for a camera's sharing settings: whether sharing is on, whether shared users get audio,
 * the share password and the share QR code. initwidget requests the "group2" and "pwd2"
 * parameters, and on_result fills cur_auth and the password hint from the reply. Toggles and rows
 * open a ShareSettingDialog with the updated cur_auth, and setting_listener adjusts the screen
 * from the dialog's outcome. The rows below the share toggle show only while sharing is on.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity implements IPCam.get_params_listener, View.OnClickListener
{
    private IPCam        m_ipcam;
    private ImageView    share_auth_select;
    private ImageView    audio_auth_select;
    /**
     * Share permission bits as read from "group2". Bit 0 means sharing is on and bit 3 means audio
     * is allowed. For example, 9 (binary 1001) has both on, and 1 has sharing without audio.
     */
    private int          cur_auth = 0;
    private TextView     share_pwd_tipes;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        setContentView(R.layout.activity_share_select); 
        
        
		
        Bundle tempbundle=getIntent().getExtras();
		String ipcamid=tempbundle.getString("ipcam_id");
	        m_ipcam = IPCamMgr.get_camera(ipcamid);
	        
	        initwidget();
        
    }
    
    private void initwidget()
    {
            	
	        share_auth_select=(ImageView)findViewById(R.id.share_auth_select);
	        share_auth_select.setOnClickListener(this);
	        share_auth_select.setImageResource(R.drawable.select_off);
	         
	         
			audio_auth_select=(ImageView)findViewById(R.id.audio_auth_select);
			audio_auth_select.setOnClickListener(this);
			audio_auth_select.setImageResource(R.drawable.select_off);
			
			share_pwd_tipes = (TextView)findViewById(R.id.share_pwd_tipes);
			share_pwd_tipes.setText(getString(R.string.share_pwd_not));
			
			
			

	        // Asks the camera for the share bits and password. The share toggle is locked until
	        // on_result arrives. If the request cannot be sent, the screen closes.
	        if(IPCam.ERROR.NO_ERROR != m_ipcam.get_params("group2=&pwd2=", this))
	        {
	       	    Tools.showShortToast(ShareActivity.this, getString(R.string.shara_camera_disconnect));
	       	    finish();
	        }
	        else
	        {
	            share_auth_select.setClickable(false);
	        }
	        
	        // The secondary rows stay hidden until a reply shows that sharing is on.
	        hide_all();
    }

	@Override
    protected void onResume()
    {
        super.onResume();
        if(IPCamMgr.need_restart()) {
            finish();
            return;
        }
    }   
    
    @Override
    public void on_result(IPCam ipcam, IPCam.ERROR error, JSONObject result) 
    {
    	share_auth_select.setClickable(true);
        if(error == IPCam.ERROR.NO_ERROR)
        {
        	String pwd = null;
        	
        	try {
        		cur_auth = result.getInt("group2");
        		pwd      = result.getString("pwd2");
			} catch (JSONException e) {
				Tools.showShortToast(ShareActivity.this, getString(R.string.shara_camera_disconnect));
				finish();
			}
        	
        	if(null != pwd && !pwd.equals(""))
        		share_pwd_tipes.setText(getString(R.string.share_pwd_yes));
        	
        	// A value of zero or below means sharing is off. Negatives are turned into 0, and the
        	// rows stay hidden.
        	if(cur_auth <= 0)
        	{
        		cur_auth = 0;
        	    return;
        	}
        	
        	show_all();
   				
            share_auth_select.setImageResource(R.drawable.select_on);
            // Bit 3 of the share permissions enables audio
			if(((cur_auth>>3)&0x01) == 1)
				audio_auth_select.setImageResource(R.drawable.select_on);
			
            return;
        }
        Tools.showShortToast(ShareActivity.this, getString(R.string.shara_camera_disconnect));
        finish();
    }
    
    private void close_share_auth()
    {
    	share_auth_select.setImageResource(R.drawable.select_off);
    	audio_auth_select.setImageResource(R.drawable.select_off);
    	// Every bit is cleared before the dialog is built, so the dialog receives 0 and audio is
    	// switched off along with sharing.
    	cur_auth = 0;
    	
    	ShareSettingDialog setting_dlg = new ShareSettingDialog(this, m_ipcam, ShareSettingDialog.ShareSettingModel.SHARE_AUTH_CLOSE, cur_auth, new setting_listener());
        setting_dlg.show();	
    }
    
    private void open_share_auth()
    {
    	share_auth_select.setImageResource(R.drawable.select_on);
    	// Only bit 0 is set, so an audio bit already stored is kept. For example, 8 becomes 9.
    	cur_auth |= 0x01;
    	
    	ShareSettingDialog setting_dlg = new ShareSettingDialog(this, m_ipcam, ShareSettingDialog.ShareSettingModel.SHARE_AUTH_OPEN, cur_auth, new setting_listener());
        setting_dlg.show();	
    }

    private void close_audio_auth()
    {
    	audio_auth_select.setImageResource(R.drawable.select_off);
    	// Clears only bit 3. For example, 9 becomes 1, so sharing stays on.
    	cur_auth &= ~0x08;
    }
    
    private void open_audio_auth()
    {
    	audio_auth_select.setImageResource(R.drawable.select_on);
    	cur_auth |= 0x08;
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		    case R.id.share_auth_select:

		    	// Reads bit 0 alone, so an audio bit does not change which branch runs.
		    	if((cur_auth&0x01) == 1) {
		    		close_share_auth();		    		
		    	}
		    	else {
		    		open_share_auth();
		    	}
			    break;
			    
		    case R.id.audio_auth_select:
		    	
		    	if(((cur_auth >> 3)&0x01) == 1)
		    		close_audio_auth();
		    	else
		    		open_audio_auth();
				
		    	// The dialog gets cur_auth after the audio bit has been toggled above, so it
		    	// carries the new setting.
		    	ShareSettingDialog setting_dlg = new ShareSettingDialog(this, m_ipcam, ShareSettingDialog.ShareSettingModel.AUDIO_AUTH_SETTING, cur_auth, new setting_listener());
                setting_dlg.show();	

			    break;
			    
		    case R.id.share_pwd_setting:
		    	
		    	ShareSettingDialog setting_dlg2 = new ShareSettingDialog(this, m_ipcam, ShareSettingDialog.ShareSettingModel.SHARE_PWD_SETTING, cur_auth, new setting_listener());
                setting_dlg2.show();		    	
		    	break;
		    	
		    case R.id.my_share:
		    	Intent qrcode_intent = new Intent(this, MyShareQrcodeActivity.class);
		    	// The QR code screen is keyed by obnolor_id, not by the ipcam_id extra.
		    	qrcode_intent.putExtra("ipcam_obnolor_id", m_ipcam.obnolor_id);
		    	startActivity(qrcode_intent); 
		    	
			    break;
		}
	}
	
	/**
	 * Turns a dialog outcome into a screen change. FAILED closes the screen, and the share results
	 * show or hide the secondary rows. The password results only swap the hint text.
	 */
	private class setting_listener implements ShareSettingDialog.share_setting_listener
	{	
		@Override
		public void on_share_setting_result(ShareSettingDialog.share_setting_listener.SHARE_SETTING_RESULT result) 
		{
			switch(result)
			{
			case FAILED:
				finish();
				break;
				
			case SHARE_CAMERA_OK:
				show_all();
				break;
				
			case DISSHARE_CAMERA_OK:
		    	hide_all();
		    	break;
		    	
			case SET_PWD_OK:
				share_pwd_tipes.setText(getString(R.string.share_pwd_yes));
				break;
				
			case CLEAR_PWD_OK:
				share_pwd_tipes.setText(getString(R.string.share_pwd_not));
				break;
			}
		}
		
	}
	
	private void hide_all()
	{
		((RelativeLayout)findViewById(R.id.audio_auth_layout)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.share_pwd_setting)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.my_share)).setVisibility(View.GONE);
	}
	
	private void show_all()
	{
		((RelativeLayout)findViewById(R.id.audio_auth_layout)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.share_pwd_setting)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.my_share)).setVisibility(View.VISIBLE);
	}
	
}
