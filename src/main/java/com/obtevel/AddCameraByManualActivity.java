/*
 * Collects a camera id, user and password from a form and registers the camera in two places:
 * first in Storage, which is saved at once, then in IPCamMgr. The manager's answer decides the
 * outcome: success shows a toast and closes the screen, failure shows a toast and keeps the form
 * open. The camera model comes from the launching intent and falls back to model_0, and the id
 * field may be prefilled from the IPCamID extra. The static add_camera is also called by
 * AddCamerabyCableDialog. On resume the screen finishes if IPCamMgr reports that it needs a
 * restart.
 */
package com.obtevel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;

/**
 * Adds a camera by id, user and password (extras CameraType, IPCamID).
 */
public class AddCameraByManualActivity extends Activity {
	private CameraTypeMenu.CameraType m_type;
	private EditText m_edittext_id;
	private EditText m_edittext_user;
	private EditText m_edittext_pwd;

	/**
	 * Adds a camera to Storage (saved) and IPCamMgr, its obj_id its own id. False for an empty id
	 * or one already in the list.
	 */
	public static boolean add_camera(String id, String alias, String user, String pwd, boolean https,
			CameraTypeMenu.CameraType type) {
		// An empty id, or one the manager already holds, returns false before anything is written,
		// so a duplicate never reaches Storage.
		if (id.equals("") || IPCamMgr.get_camera(id) != null)
			return false;

		CAMERA_INFO camera_info = new CAMERA_INFO();
		camera_info.setId(id);
		camera_info.setObj_id(id);
		camera_info.setAlias(alias);
		camera_info.setHttps(https);
		camera_info.setModel(type.ordinal());
		camera_info.setUser(user);
		camera_info.setPwd(pwd);
		// Storage is written and saved before IPCamMgr is asked, so the returned value is only the
		// manager's answer.
		Storage.add_camera(camera_info);
		Storage.save_cameras();
		return IPCamMgr.add_camera(id, alias, user, pwd, https);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_camera_by_manual);

		TextView tv_title = (TextView)findViewById(R.id.ivTitleName);
		tv_title.setText(R.string.add_by_manual);

		// getSerializableExtra gives null when the extra is absent, and model_0 is then used.
		m_type = (CameraTypeMenu.CameraType)getIntent().getSerializableExtra("CameraType");
		if (m_type == null)
			m_type = CameraTypeMenu.CameraType.model_0;

		m_edittext_id = (EditText)findViewById(R.id.edittext_id);
		String id = getIntent().getStringExtra("IPCamID");
		// A missing IPCamID extra leaves the field empty rather than null.
		m_edittext_id.setText(id == null ? "" : id);
		m_edittext_user = (EditText)findViewById(R.id.edittext_user);
		m_edittext_user.setText("admin");
		m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);

		Button button_add = (Button)findViewById(R.id.button_add);
		button_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimmed, so surrounding spaces neither pass the empty check nor make a different
				// id; the user and password are passed untrimmed.
				String id = m_edittext_id.getText().toString().trim();
				// A camera found on the LAN gives its alias and https flag.
				DISCOVERED_CAMERA_INFO info = IPCamMgr.get_discovered_cameras_list().get(id);
				// With no discovery record the alias is the id itself and https is false.
				if (add_camera(id, (info == null) ? id : info.alias, m_edittext_user.getText().toString(),
						m_edittext_pwd.getText().toString(), (info != null) && info.https, m_type)) {
					Tools.showShortToast(AddCameraByManualActivity.this, getString(R.string.add_camera_ok));
					finish();
				} else {
					Tools.showShortToast(AddCameraByManualActivity.this, getString(R.string.failed_add_camera));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (IPCamMgr.need_restart()) {
			finish();
			return;
		}
	}
}
