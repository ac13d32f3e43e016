/*
 * Lets the user switch a camera's alarm mode among three arm_schedule values, or open an advanced
 * alarm page. onCreate shows the running animation and asks the camera for arm_schedule. The JSON
 * reply fills arm_schedule, and alarm_layout_init then shows four option rows with the current
 * mode in red and attaches the button handlers. A mode button sends a saved set_params request and
 * keeps the dialog in SET until the two-argument on_result shows the outcome for 2 seconds and
 * closes it. Every failure to read the current mode closes the dialog.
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
import com.obtevel.mainframe.CustomWebView;
import com.obnolor.ipcam.IPCam;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSettingDialog extends AlertDialog implements IPCam.set_params_listener, IPCam.get_params_listener
{
    /**
     * WAIT_CHOICE shows the four option rows; SET shows the animation and a setting prompt while a
     * write is pending.
     */
    private enum STATE {WAIT_CHOICE, SET}

    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_prompt;
    private LinearLayout m_layout_arm;
    private Button m_button_arm;
    private LinearLayout m_layout_disarm;
    private Button m_button_disarm;
    private LinearLayout m_layout_advance;
    private Button m_button_advance;
    private LinearLayout m_layout_schedule_arm;
    private Button m_button_schedule_arm;

    /**
     * Last value read from the camera; 0, 1 and 2 are the values sent by the arm, schedule-arm and
     * disarm buttons, and it only picks which button is highlighted.
     */
    private int arm_schedule;

    private CamListActivity m_parent;
    private IPCam m_ipcam;

    private STATE m_state;

    /**
     * Also hides the prompt, so show_view and show_error must make it visible again themselves.
     */
    private void hide_all()
    {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_layout_arm.setVisibility(View.GONE);
        m_layout_disarm.setVisibility(View.GONE);
        m_layout_advance.setVisibility(View.GONE);
        m_layout_schedule_arm.setVisibility(View.GONE);
    }

    private void show_view()
    {
        hide_all();
        switch (m_state)
        {
            case WAIT_CHOICE:
                m_layout_arm.setVisibility(View.VISIBLE);
                m_layout_disarm.setVisibility(View.VISIBLE);
                m_layout_advance.setVisibility(View.VISIBLE);
                m_layout_schedule_arm.setVisibility(View.VISIBLE);
                break;

            case SET:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.setting_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private void show_error(int err)
    {
        hide_all();
        m_textview_prompt.setText(err);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    /**
     * Closes 2 seconds later so the shown message stays readable; the Handler posts to the calling
     * thread's Looper.
     */
    private void delay_dismiss()
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                dismiss();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(runner, SystemClock.uptimeMillis() + 2000);
    }

    public AlarmSettingDialog(CamListActivity parent, IPCam cam)
    {
        super(parent);
        m_parent = parent;
        m_ipcam = cam;
        setTitle("");
        setView((((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_alarm_setting, null, false)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();

        m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);


        m_layout_arm = (LinearLayout) findViewById(R.id.layout_arm);
        m_button_arm = (Button) findViewById(R.id.button_arm);

        m_layout_disarm = (LinearLayout) findViewById(R.id.layout_disarm);
        m_button_disarm = (Button) findViewById(R.id.button_disarm);

        m_layout_advance = (LinearLayout) findViewById(R.id.layout_advance);
        m_button_advance = (Button) findViewById(R.id.button_advance);

        m_layout_schedule_arm = (LinearLayout) findViewById(R.id.layout_schedule_arm);
        m_button_schedule_arm = (Button) findViewById(R.id.button_schedule_arm);

        // Shows the loading look without setting m_state; the option rows stay hidden until the
        // parameters arrive.
        hide_all();
        m_animation_running.start();
        m_imageview_running.setVisibility(View.VISIBLE);
        // If the request cannot be started, the failure shows and the dialog closes after 2 s
        // (a dismiss inside onCreate would be lost). Otherwise the answer arrives in on_result.
        if (IPCam.ERROR.NO_ERROR != m_ipcam.get_params("arm_schedule=", this))
        {
            show_error(R.string.failed_set_camera);
            delay_dismiss();
        }
    }

    /**
     * Click listeners are attached only here, so the mode buttons act only after a successful
     * read. Example: a reply with arm_schedule 1 turns the schedule-arm text opaque red
     * (0xffff0000 in ARGB), while a value outside 0 to 2 highlights nothing.
     */
    private void alarm_layout_init()
    {
        m_state = STATE.WAIT_CHOICE;
        show_view();
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_layout_arm.setVisibility(View.VISIBLE);
        m_layout_disarm.setVisibility(View.VISIBLE);
        m_layout_advance.setVisibility(View.VISIBLE);
        m_layout_schedule_arm.setVisibility(View.VISIBLE);

        // highlight the currently active mode
        if(arm_schedule == 2)
            m_button_disarm.setTextColor(0xffff0000);
        else if(arm_schedule == 0)
            m_button_arm.setTextColor(0xffff0000);
        else if(arm_schedule == 1)
            m_button_schedule_arm.setTextColor(0xffff0000);

        m_button_arm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each mode request also carries save=1 and reinit_alarm=1. If it cannot be sent,
                // the failure shows and the dialog closes; otherwise cancelling is turned off so
                // the dialog stays open for the reply.
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params
                        ("save=1&reinit_alarm=1&arm_schedule=0", AlarmSettingDialog.this))
                {
                    show_error(R.string.failed_set_camera);
                    delay_dismiss();
                }
                else
                {
                    cancelable(false);
                    m_state = STATE.SET;
                    show_view();
                }

            }
        });

        m_button_disarm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params
                        ("save=1&reinit_alarm=1&arm_schedule=2", AlarmSettingDialog.this))
                {
                    show_error(R.string.failed_set_camera);
                    delay_dismiss();
                }
                else
                {
                    cancelable(false);
                    m_state = STATE.SET;
                    show_view();
                }
            }
        });

        m_button_advance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens CustomWebView with type "alarming" and the camera's id, then closes this
                // dialog at once without sending any request.
                Intent intent = new Intent(m_parent, CustomWebView.class);
                intent.putExtra("type", "alarming");
                intent.putExtra("ipcam_id", m_ipcam.camera_id());
                m_parent.startActivity(intent);
                dismiss();
            }
        });

        m_button_schedule_arm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (IPCam.ERROR.NO_ERROR != m_ipcam.set_params
                        ("save=1&reinit_alarm=1&arm_schedule=1", AlarmSettingDialog.this))
                {
                    show_error(R.string.failed_set_camera);
                    delay_dismiss();
                }
                else
                {
                    cancelable(false);
                    m_state = STATE.SET;
                    show_view();
                }

            }
        });



    }

    /**
     * Handles the reply to a mode change: cancelling is allowed again, and the success or failure
     * text is shown before the delayed close.
     */
    @Override
    public void on_result(IPCam cam, IPCam.ERROR err)
    {
        cancelable(true);

        if (err == IPCam.ERROR.NO_ERROR)
            show_error(R.string.set_camera_ok);
        else
            show_error(R.string.failed_set_camera);

        delay_dismiss();
    }

    /**
     * Governs both the back key and outside touches, which are locked only between sending a mode
     * and its reply.
     */
    private void cancelable(boolean c)
    {
        setCancelable(c);
        setCanceledOnTouchOutside(c);
    }

    /**
     * A missing or non-integer arm_schedule throws JSONException; that case and an error result
     * both close the dialog at once without a message, unlike the 2-second message on the write
     * path.
     */
    @Override
    public void on_result(IPCam cam, IPCam.ERROR err, JSONObject jso)
    {
        if(err == IPCam.ERROR.NO_ERROR)
        {
            try
            {
                arm_schedule = jso.getInt("arm_schedule");
                alarm_layout_init();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                dismiss();
            }
        }
        else
        {
            dismiss();
        }

    }
}
