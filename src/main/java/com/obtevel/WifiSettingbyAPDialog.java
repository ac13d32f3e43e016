/*
 * Asks for the password of one access point chosen on ScanCameraAPActivity and sends the ssid, the
 * password and the auth value to the camera through IPCamMgr.discover_set_wifi. The dialog
 * registers as a manager listener only when the button is pressed, then waits for
 * on_discover_set_wifi_result for its own camera id; a good result then adds the camera through
 * AddCameraByManualActivity.add_camera. show_result ends every attempt: it removes the listener,
 * shows a message and dismisses after two seconds. While a request is pending the dialog cannot be
 * cancelled.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Wifi;

import java.util.ArrayList;

/**
 * Sends the chosen access point and its password to the camera; when the camera takes it, the
 * camera is added (user admin, empty password) and the parent closes.
 */
public class WifiSettingbyAPDialog extends AlertDialog implements IPCamMgr.IPCamMgr_Listener {
    private ScanCameraAPActivity m_parent;
    private Wifi.AP m_ap;

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_set_wifi;
    private EditText m_edittext_pwd;
    private Button m_button_set_wifi;

    public WifiSettingbyAPDialog(ScanCameraAPActivity parent) {
        super(parent);
        m_parent = parent;
        // The access point is fixed here from the parent's list and index, so the parent must hold
        // a valid m_ap_index before it creates the dialog; an out-of-range index throws in the
        // constructor.
        m_ap = parent.m_ap_list.get(parent.m_ap_index);

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Views are looked up in onCreate and not here, because the dialog only builds its
        // content, and so only finds these views, once it is created.
        View layout = inflater.inflate(R.layout.dialog_wifi_setting_by_ap
                , null, false);
        setView(layout);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        // The cast needs animation_connect to be an animation-list drawable; the image is hidden
        // and stays idle until a request has gone out.
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();
        m_imageview_running.setVisibility(View.GONE);

        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_textview_prompt.setText(String.format(m_parent.getResources().getString(R.string.wifi_pwd_of), m_ap.ssid));
        m_layout_set_wifi = (LinearLayout)findViewById(R.id.layout_set_wifi);
        m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);
        m_button_set_wifi = (Button)findViewById(R.id.button_set_wifi);
        m_button_set_wifi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is registered before the request is sent, so a quick result is not
                // missed; each call of show_result removes it again.
                IPCamMgr.add_listener(WifiSettingbyAPDialog.this);
                if (IPCam.ERROR.NO_ERROR != IPCamMgr.discover_set_wifi(m_parent.m_camera.camera_id, m_ap.ssid,
                        m_edittext_pwd.getText().toString(), m_ap.auth)) {
                    show_result(R.string.failed_set_camera_wifi, false);
                } else {
                    // Cancel is blocked while waiting, so the dialog stays up until a result
                    // arrives and show_result can remove the listener.
                    setCancelable(false);
                    m_layout_set_wifi.setVisibility(View.GONE);
                    m_animation_running.start();
                    m_imageview_running.setVisibility(View.VISIBLE);
                    m_textview_prompt.setText(R.string.setting_camera_wifi);
                }
            }
        });
    }

    // Shows the result for 2 seconds, then closes (with the parent once the camera is added).
    private void show_result(int resId, final boolean finish_parent) {
        // Undoes what the button did: the listener goes, cancel is allowed again, the animation
        // stops and the input stays hidden, so only the message shows.
        IPCamMgr.remove_listener(this);
        setCancelable(true);
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_layout_set_wifi.setVisibility(View.GONE);
        m_textview_prompt.setText(resId);

        Runnable dismiss_task = new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (finish_parent)
                    m_parent.finish();
            }
        };
        // postAtTime with uptimeMillis()+2000 amounts to a 2000 ms delay; new Handler() binds to
        // the calling thread's looper, so this must be called on a thread that has one.
        new Handler().postAtTime(dismiss_task, SystemClock.uptimeMillis() + 2000);
    }

    @Override
    public void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrypt_type, int signal) {
        // Manager listeners hear results for every camera, so results for other ids are ignored.
        if (!camera_id.equals(m_parent.m_camera.camera_id))
            return;

        // add_camera runs only when err is NO_ERROR; if it returns false, the user sees the same
        // failure text as for a rejected setting and the parent stays open.
        if (IPCam.ERROR.NO_ERROR == err && AddCameraByManualActivity.add_camera(camera_id, m_parent.m_camera.alias,
                "admin", "", m_parent.m_camera.https, CameraTypeMenu.CameraType.model_0)) {
            show_result(R.string.set_camera_wifi_ok, true);
        } else {
            show_result(R.string.failed_set_camera_wifi, false);
        }
    }

    /**
     * The other manager callbacks do nothing in this dialog.
     */
    @Override
    public void on_camera_added(String id) {}

    @Override
    public void on_camera_removed(String id) {}

    @Override
    public void on_cameras_cleared() {}

    @Override
    public void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
                                             int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array) {}
}
