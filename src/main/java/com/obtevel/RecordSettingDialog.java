/*
 * Menu of recording and TF card actions for one camera: open the card's file list, start or stop
 * scheduled recording, open the advanced recording web page, eject the card or format it. Start,
 * stop, eject and format each send a request to the IPCam with this dialog as listener. They then
 * switch m_state to a busy state with an animation and make the dialog non-cancelable until
 * on_result arrives. A request refused right away shows an error and closes the dialog after two
 * seconds. show_view redraws the dialog from m_state after clearing every view with hide_all.
 */
package com.obtevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.mainframe.CamListActivity;
import com.obtevel.mainframe.CamTFCardFileListActivity;
import com.obtevel.mainframe.CustomWebView;
import com.obnolor.ipcam.IPCam;

public class RecordSettingDialog extends AlertDialog implements IPCam.set_params_listener,
        IPCam.unplug_tf_listener,
        IPCam.format_tf_listener {

    /**
     * WAIT_CHOICE shows the six action rows; SET, EJECT and FORMAT each show the animation with
     * their own progress text.
     */
    private enum STATE {
        WAIT_CHOICE,
        SET,
        EJECT,
        FORMAT
    }

    private STATE m_state;

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_playback;
    private Button m_button_playback;
    private LinearLayout m_layout_start;
    private Button m_button_start;
    private LinearLayout m_layout_stop;
    private Button m_button_stop;
    private LinearLayout m_layout_advance;
    private Button m_button_advance;
    private LinearLayout m_layout_eject;
    private Button m_button_eject;
    private LinearLayout m_layout_format;
    private Button m_button_format;

    /**
     * Parent activity that starts the playback and advanced screens; the dialog itself is
     * dismissed right after.
     */
    private CamListActivity m_parent = null;
    private IPCam m_ipcam = null;

    /**
     * Stops the animation too, so switching from a busy state to a message does not leave it
     * running.
     */
    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_playback.setVisibility(View.GONE);
        m_layout_start.setVisibility(View.GONE);
        m_layout_stop.setVisibility(View.GONE);
        m_layout_advance.setVisibility(View.GONE);
        m_layout_eject.setVisibility(View.GONE);
        m_layout_format.setVisibility(View.GONE);
    }

    private void show_view() {
        hide_all();
        switch (m_state) {
            case WAIT_CHOICE:
                m_layout_playback.setVisibility(View.VISIBLE);
                m_layout_start.setVisibility(View.VISIBLE);
                m_layout_stop.setVisibility(View.VISIBLE);
                m_layout_advance.setVisibility(View.VISIBLE);
                m_layout_eject.setVisibility(View.VISIBLE);
                m_layout_format.setVisibility(View.VISIBLE);
                break;
            case SET:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.setting_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            case EJECT:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.ejecting_tf);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            case FORMAT:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.formating_tf);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Reused for success messages as well as errors: it clears everything and shows only the
     * prompt text.
     */
    private void show_error(int resId) {
        hide_all();
        m_textview_prompt.setText(resId);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    /**
     * The Handler uses the calling thread's looper and fires at 2000 ms of uptime from now, so
     * each message stays up about two seconds.
     */
    private void delay_dismiss() {
        Runnable dismiss_task = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(dismiss_task, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Sets Back-cancel and touch-outside-cancel together, so the two are always in step.
     */
    private void cancelable(boolean flag){
        setCancelable(flag);
        setCanceledOnTouchOutside(flag);
    }

    /**
     * Redraws from m_state after two seconds; the playback error uses it with m_state still
     * WAIT_CHOICE, so the menu comes back instead of the dialog closing.
     */
    private void delay_show_view() {
        Runnable show_task = new Runnable() {
            @Override
            public void run() {
                show_view();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(show_task, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Only inflates and installs the layout; widgets are looked up in onCreate, after AlertDialog
     * has built its content.
     */
    public RecordSettingDialog(CamListActivity parent, IPCam ipcam) {
        super(parent);
        m_parent = parent;
        m_ipcam = ipcam;

        setTitle("");
        LayoutInflater inflater = (LayoutInflater)parent.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_record_setting
                , null, false);
        setView(layout);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable)m_imageview_running.getDrawable();

        m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
        m_layout_playback = (LinearLayout)findViewById(R.id.layout_playback);
        m_button_playback = (Button)findViewById(R.id.button_playback);
        m_button_playback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback needs a connected camera and a TF status other than ERROR or NONE;
                // otherwise the message shows for two seconds and the menu returns.
                if (m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED ||
                        m_ipcam.tf_status() == IPCam.TF_STATUS.ERROR ||
                        m_ipcam.tf_status() == IPCam.TF_STATUS.NONE) {
                    show_error(R.string.cant_access_tf);
                    delay_show_view();
                    return;
                }
                Intent intent = new Intent(m_parent, CamTFCardFileListActivity.class);
                // CamTFCardFileListActivity receives the camera id under the extra id.
                intent.putExtra("id", m_ipcam.camera_id());
                m_parent.startActivity(intent);
                dismiss();
            }
        });
        m_layout_start = (LinearLayout)findViewById(R.id.layout_start);
        m_button_start = (Button)findViewById(R.id.button_start);
        m_button_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start sends save=1 and reinit_record=1 with a one-entry record_schedule_list;
                // stop sends the same flags with an empty list. Both use the SET progress state.
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_record=1&record_schedule_list=[{\"start\":0,\"end\":96,\"day\":127}]", RecordSettingDialog.this))  {
                    show_error(R.string.failed_set_camera);
                    // An immediately refused request closes the dialog after the message, without
                    // blocking cancel first.
                    delay_dismiss();
                } else {
                    // Cancel is blocked while waiting so the dialog stays open to show the outcome
                    // from on_result.
                    cancelable(false);
                    m_state = STATE.SET;
                    show_view();
                }
            }
        });

        m_layout_stop = (LinearLayout)findViewById(R.id.layout_stop);
        m_button_stop = (Button)findViewById(R.id.button_stop);
        m_button_stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params("save=1&reinit_record=1&record_schedule_list=[]", RecordSettingDialog.this)){
                    show_error(R.string.failed_set_camera);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    m_state = STATE.SET;
                    show_view();
                }
            }
        });

        m_layout_advance = (LinearLayout)findViewById(R.id.layout_advance);
        m_button_advance = (Button)findViewById(R.id.button_advance);
        m_button_advance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(m_parent, CustomWebView.class);
                // CustomWebView receives type record and the camera id under ipcam_id.
                intent.putExtra("type", "record");
                intent.putExtra("ipcam_id", m_ipcam.camera_id());
                m_parent.startActivity(intent);
                dismiss();
            }
        });

        m_layout_eject = (LinearLayout)findViewById(R.id.layout_eject);
        m_button_eject = (Button)findViewById(R.id.button_eject);
        m_button_eject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Eject and format follow the same pattern as start and stop, each with its own
                // failure text and busy state.
                if (IPCam.ERROR.NO_ERROR != m_ipcam.unplug_tf(RecordSettingDialog.this)) {
                    show_error(R.string.ejecting_tf_failed);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    m_state = STATE.EJECT;
                    show_view();
                }
            }
        });

        m_layout_format = (LinearLayout)findViewById(R.id.layout_format);
        m_button_format = (Button)findViewById(R.id.button_format);
        m_button_format.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (IPCam.ERROR.NO_ERROR != m_ipcam.format_tf(RecordSettingDialog.this)) {
                    show_error(R.string.formating_tf_failed);
                    delay_dismiss();
                } else {
                    cancelable(false);
                    m_state = STATE.FORMAT;
                    show_view();
                }
            }
        });

        // The menu is the first view shown each time the dialog is created.
        m_state = STATE.WAIT_CHOICE;
        show_view();
    }

    /**
     * This single method is the callback for all three listener interfaces, so set, eject and
     * format outcomes all show set_camera_ok or failed_set_camera. Cancel is re-enabled before the
     * message, and the dialog closes two seconds later.
     */
    @Override
    public void on_result(IPCam cam, IPCam.ERROR err) {
        cancelable(true);
        if (err == IPCam.ERROR.NO_ERROR) {
            show_error(R.string.set_camera_ok);
        } else {
            show_error(R.string.failed_set_camera);
        }
        delay_dismiss();
    }
}
