/*
 * Shows the share id, share link and a QR code for one camera, and lets the user copy them or pass
 * them on. onCreate asks WebService to share the camera named in the intent, registering this
 * activity as the listener. on_share_camera_result fills the views on success and sets isInit,
 * which gates every button in onClick. The screen finishes on resume when IPCamMgr reports it
 * needs a restart.
 */
package com.obtevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevel.qrcode.QrcodeEncode;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

@SuppressLint("NewApi")
public class MyShareQrcodeActivity extends Activity implements WebService.share_camera_listener{
    private TextView m_textview_share_id;
    private TextView m_textview_share_url;
    private ImageView m_qrcode;
    /**
     * Stays false until a successful share result, so onClick ignores taps while m_share_id and
     * m_share_url are still null.
     */
    private boolean isInit = false;
    private String m_share_id;
    private String m_share_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_qrcode);
        m_textview_share_id = (TextView) findViewById(R.id.share_id_text);
        m_textview_share_url = (TextView) findViewById(R.id.share_url_text);
        m_qrcode = (ImageView) findViewById(R.id.share_qrcode);

        Intent intent = getIntent();
        // The camera id must arrive in the extra "ipcam_obnolor_id".
        String camera_id = intent.getExtras().getString("ipcam_obnolor_id");
        // A non-NO_ERROR return shows a long toast straight away and leaves isInit false.
        if (WebService.ERROR.NO_ERROR != WebService.share_camera(camera_id, this)) {
            Tools.showLongToast(this, getString(R.string.share_info_download_failed));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (IPCamMgr.need_restart()) {
            finish();
        }
    }

    public void onClick(View v) {
        if (!isInit) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        switch(v.getId()) {
            case R.id.share_id_copy:
                clipboard.setText(m_share_id);
                Tools.showShortToast(this, getString(R.string.share_copy_success));
                break;
            case R.id.share_url_copy:
                clipboard.setText(m_share_url);
                Tools.showShortToast(this, getString(R.string.share_copy_success));
                break;
            case R.id.share_to_friend:
                // ShareObjectSelectActivity receives the id and link under the extras share_id and
                // share_url.
                Intent intent = new Intent(this, ShareObjectSelectActivity.class);
                intent.putExtra("share_id", m_share_id);
                intent.putExtra("share_url", m_share_url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void on_share_camera_result(WebService.ERROR error, String share_id, String share_url, String len) {
        if (error == WebService.ERROR.NO_ERROR) {
            isInit = true;
            m_share_id = share_id;
            m_textview_share_id.setText(m_share_id);
            m_share_url = share_url;
            m_textview_share_url.setText(m_share_url);
            // The QR code encodes the share id only, not the link.
            Bitmap bitmap = QrcodeEncode.StringToBitmap(share_id);
            m_qrcode.setImageBitmap(bitmap);
        } else {
            // A failed result shows a short toast and leaves isInit false, so the buttons stay
            // inert.
            Tools.showShortToast(this, getString(R.string.share_info_download_failed));
        }
    }
}
