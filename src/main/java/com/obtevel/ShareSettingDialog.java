/*
 * Runs one camera sharing change chosen by ShareSettingModel and reports its outcome as a
 * SHARE_SETTING_RESULT when the dialog is dismissed. SHARE_AUTH_OPEN and SHARE_AUTH_CLOSE first
 * call the web service to share or stop sharing the camera and, on success, send group2 to the
 * camera; SHARE_PWD_SETTING waits for two matching passwords and sends pwd2; any other model sends
 * group2 at once. Every camera request ends in on_result, which records the result and schedules
 * dismissal two seconds later. While a request is pending the dialog cannot be cancelled.
 */
package com.obtevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.ShareSettingDialog.share_setting_listener.SHARE_SETTING_RESULT;
import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

public class ShareSettingDialog extends AlertDialog implements IPCam.set_params_listener,WebService.share_camera_listener,WebService.disshare_camera_listener{

	public interface share_setting_listener {
		public enum SHARE_SETTING_RESULT {
			FAILED,
			SHARE_CAMERA_OK,
			DISSHARE_CAMERA_OK,
			SET_PWD_OK,
			CLEAR_PWD_OK,			
			/**
			 * Default result, reported if the dialog closes before any outcome and also after a
			 * successful AUDIO_AUTH_SETTING, for which on_result sets no other value.
			 */
			OTHERS
		}

		public void on_share_setting_result(SHARE_SETTING_RESULT result);
	}

	/**
	 * ENTER_PWD shows the password fields; SETTING shows the running animation and a saving
	 * prompt.
	 */
	private enum STATE {
		ENTER_PWD,

		SETTING
	}
	public enum ShareSettingModel {
		SHARE_PWD_SETTING,

		SHARE_AUTH_OPEN,
		
		SHARE_AUTH_CLOSE,
		
		AUDIO_AUTH_SETTING
	}
	private EditText m_edittext_pwd1;
	private EditText m_edittext_pwd2;
	private TextView m_textview_pwd_level;
	private TextView m_textview_prompt;
	private LinearLayout m_linearlayout_reset_pwd;
	private ImageView m_imageview_running;
	private AnimationDrawable m_animation_running;
	private Button m_button_sure;
	
	private STATE m_state;
	private ShareSettingModel m_model;
	private share_setting_listener m_listener;
	private Activity m_parent;
	private IPCam m_ipcam;
	/**
	 * Sent to the camera as the group2 parameter.
	 */
	private int m_group=0;
	private SHARE_SETTING_RESULT m_result = SHARE_SETTING_RESULT.OTHERS;
	/**
	 * Password captured on confirm; an empty value makes a successful save report CLEAR_PWD_OK
	 * instead of SET_PWD_OK.
	 */
	private String m_pwd = "";

	/**
	 * Only inflates the layout; views are looked up in onCreate, so the helpers below need the
	 * dialog to have been created.
	 */
	protected ShareSettingDialog(Activity parent, IPCam ipcam,	ShareSettingModel model, int group, share_setting_listener listener) {
		super(parent);
		m_parent = parent;
		m_listener = listener;
		m_model = model;
		m_group = group;
		m_ipcam = ipcam;
		setView(((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_share_setting,	null, false));
	}
	
	/**
	 * Blanks the status area and stops the animation, so each view state starts from nothing.
	 */
	private void hide_all()
	{
		m_animation_running.stop();
		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_linearlayout_reset_pwd.setVisibility(View.GONE);
	}

	private void show_view() {
		hide_all();
		switch (m_state) {
			case ENTER_PWD: {
				m_textview_prompt.setText(R.string.share_pwd_input);
				m_textview_prompt.setVisibility(View.VISIBLE);
				m_linearlayout_reset_pwd.setVisibility(View.VISIBLE);
				
			}
			break;

			case SETTING: {
				m_animation_running.start();
				m_imageview_running.setVisibility(View.VISIBLE);
				m_textview_prompt.setText(R.string.share_setting_save);
				m_textview_prompt.setVisibility(View.VISIBLE);
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Redraws the current state 2000 ms of uptime later, leaving an error on screen that long; the
	 * Handler binds to the calling thread's looper.
	 */
	private void delay_show_view()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				show_view();
			}
		};
		Handler h = new Handler();
		h.postAtTime(r, SystemClock.uptimeMillis() + 2000);
	}

	private void show_error(int resid)
	{
		hide_all();
		m_textview_prompt.setText(resid);
		m_textview_prompt.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the dialog two seconds later so the last message stays readable; any exception from
	 * dismiss is swallowed.
	 */
	private void delay_dismiss()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					dismiss();
				} catch (Exception ex) {}
			}
		};
		Handler h = new Handler();
		h.postAtTime(r, SystemClock.uptimeMillis() + 2000);
	}

	@Override
	public void dismiss() {
		if (m_listener != null) 
			m_listener.on_share_setting_result(m_result);
		// A later dismiss, such as the delayed one after the user closed the dialog, reports nothing.
		m_listener = null;
		super.dismiss();
	}

	/**
	 * Back key and outside touches are switched together: off while a request is pending, back on
	 * once its result arrives.
	 */
	private void cancelable(boolean enable) {
		setCancelable(enable);
		setCanceledOnTouchOutside(enable);
	}
	
	/**
	 * Levels 0, 3, 4 and 5 have their own label and colour; any other level, such as 2, falls to
	 * the level-1 label in 0xFF009966.
	 */
	private void passwordStrength(String pwd) {
		int level = Tools.passwordStrength(pwd);
		if (level == 0) {
			m_textview_pwd_level.setText(R.string.pwd_level_0);
			m_textview_pwd_level.setTextColor(0xFFFF9966);
		} else if (level == 5) {
			m_textview_pwd_level.setText(R.string.pwd_level_5);
			m_textview_pwd_level.setTextColor(0xFFFF0000);
		} else if (level == 4) {
			m_textview_pwd_level.setText(R.string.pwd_level_4);
			m_textview_pwd_level.setTextColor(0xFFFF3300);
		} else if (level == 3) {
			m_textview_pwd_level.setText(R.string.pwd_level_3);
			m_textview_pwd_level.setTextColor(0xFF33FF00);
		} else {
			m_textview_pwd_level.setText(R.string.pwd_level_1);
			m_textview_pwd_level.setTextColor(0xFF009966);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();
		m_animation_running.start();

		m_linearlayout_reset_pwd = (LinearLayout) findViewById(R.id.layout_reset_pwd);
		m_edittext_pwd1 = (EditText) findViewById(R.id.edittext_pwd1);
		m_edittext_pwd1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Strength follows each edit of the first field only; appending an empty string
				// turns the CharSequence into a String.
				passwordStrength(s + "");
			}
		});
		m_edittext_pwd2 = (EditText) findViewById(R.id.edittext_pwd2);
		m_textview_pwd_level = (TextView) findViewById(R.id.textview_pwd_level);
		m_textview_pwd_level.setTextColor(0xFFFF9966);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);

		m_button_sure = (Button) findViewById(R.id.button_sure);
		m_button_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_pwd = m_edittext_pwd1.getText().toString();
				String pwd2 = m_edittext_pwd2.getText().toString();
				// Two empty fields also match, which sends an empty pwd2, later reported as
				// CLEAR_PWD_OK.
				if (m_pwd.equals(pwd2)) {
					// Uri.encode escapes the password for the query string, so a&b is sent as
					// a%26b; a return other than NO_ERROR is handled as immediate failure,
					// otherwise the outcome arrives in on_result.
					if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_guest=1&pwd2=" + Uri.encode(m_pwd), ShareSettingDialog.this)) {
						show_error(R.string.share_setting_save_failed);
						m_result = SHARE_SETTING_RESULT.FAILED;
						delay_dismiss();
					} else {
						cancelable(false);
						m_state = STATE.SETTING;
						show_view();
					}
				} else {
					show_error(R.string.pwd_error1);
					// The mismatch message shows for two seconds, then the password view returns.
					delay_show_view();
				}
			}
		});	
		// Sharing changes go through the web service first; group2 is sent to the camera only in
		// its callback.
		if (m_model == ShareSettingModel.SHARE_AUTH_OPEN) {
			if (WebService.ERROR.NO_ERROR != WebService.share_camera(m_ipcam.obnolor_id, this)) {
				show_error(R.string.share_setting_save_failed);
				m_result = SHARE_SETTING_RESULT.FAILED;
				delay_dismiss();
			} else {
				cancelable(false);
				m_state = STATE.SETTING;
				show_view();
			}
		} else if (m_model == ShareSettingModel.SHARE_AUTH_CLOSE) {
			if (WebService.ERROR.NO_ERROR != WebService.disshare_camera(m_ipcam.obnolor_id, this)) {
				show_error(R.string.share_setting_save_failed);
				m_result = SHARE_SETTING_RESULT.FAILED;
				delay_dismiss();
			} else {
				cancelable(false);
				m_state = STATE.SETTING;
				show_view();
			}
		} else if (m_model == ShareSettingModel.SHARE_PWD_SETTING) {
			m_state = STATE.ENTER_PWD;
			show_view();
		} else {
			// Any other model, including AUDIO_AUTH_SETTING, sends group2 directly.
			if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_guest=1&group2=" + m_group, this)) {
				show_error(R.string.share_setting_save_failed);
				m_result = SHARE_SETTING_RESULT.FAILED;
				delay_dismiss();
			} else {
				cancelable(false);
				m_state = STATE.SETTING;
				show_view();
			}
		}
	}
	
	@Override
	public void on_result(IPCam ipcam, IPCam.ERROR error) {
		cancelable(true);
		if (error == IPCam.ERROR.NO_ERROR) {			
			show_error(R.string.share_setting_save_success);
			if (m_model == ShareSettingModel.SHARE_PWD_SETTING) {
				if (m_pwd.equals("")){
					m_result = SHARE_SETTING_RESULT.CLEAR_PWD_OK;
				}else{
					m_result = SHARE_SETTING_RESULT.SET_PWD_OK;
				}
			} else if (m_model == ShareSettingModel.SHARE_AUTH_OPEN){
				m_result = SHARE_SETTING_RESULT.SHARE_CAMERA_OK;			
			} else if (m_model == ShareSettingModel.SHARE_AUTH_CLOSE){
				m_result = SHARE_SETTING_RESULT.DISSHARE_CAMERA_OK;			
			}
		} else {
			show_error(R.string.share_setting_save_failed);
			m_result = SHARE_SETTING_RESULT.FAILED;
		}
		delay_dismiss();
	}
	
	@Override
	public void on_share_camera_result(WebService.ERROR error, String cam_id, String url, String expire) {
		if (error == WebService.ERROR.NO_ERROR) {
			if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_guest=1&group2=" + m_group, this)) {
				cancelable(true);
				show_error(R.string.share_setting_save_failed);
				m_result = SHARE_SETTING_RESULT.FAILED;
				delay_dismiss();
			}
		} else {
			cancelable(true);
			show_error(R.string.share_setting_save_failed);
			m_result = SHARE_SETTING_RESULT.FAILED;
			delay_dismiss();
		}
	}
	
	@Override
	public void on_disshare_camera_result(WebService.ERROR error) {
		if (error == WebService.ERROR.NO_ERROR) {
			if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_guest=1&group2=" + m_group, this)) {
				cancelable(true);
				show_error(R.string.share_setting_save_failed);
				m_result = SHARE_SETTING_RESULT.FAILED;
				delay_dismiss();
			}
		} else {
			cancelable(true);
			show_error(R.string.share_setting_save_failed);
			m_result = SHARE_SETTING_RESULT.FAILED;
			delay_dismiss();
		}
	}

}
