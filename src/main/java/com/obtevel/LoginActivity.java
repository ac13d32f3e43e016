/*
 * Start screen that lets the user choose between a car camera view and the home camera list, and
 * asks before quitting on Back. onCreate only sets the layout. onResume restarts IPCamMgr when it
 * reports that a restart is needed, then wires the title and the two buttons, so the listeners are
 * set again on every resume. The car button makes sure a fixed car camera entry exists in IPCamMgr
 * before opening CarLiveActivity.
 */
package com.obtevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevel.mainframe.MainFrame;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.USER_INFO;

import java.util.ArrayList;

public class LoginActivity extends Activity{
    private IPCam m_ipcam;
    private TextView layout_textview_title;
    private RelativeLayout home,car;
    private Button layout_home,layout_car;

    private RelativeLayout verify_code_layout;
    private EditText user_text;
    private EditText pwd_text;
    private ImageView gray_line;
    private EditText verify_code_text;
    private WebView verify_code;
    private ListView user_list_view;
    private boolean users_list_view_show = false;
    private ArrayList<USER_INFO> users_list = new ArrayList<USER_INFO>();

    private CustomProgressDialog progressDialog = null;
    private ImageView tipsPic = null;

    private int m_login_type = 1;
    private String m_login_id = "";
    private String m_login_token = "";
    /**
     * Fixed id and alias of the car camera that the car button registers with IPCamMgr on first
     * use.
     */
    private String I500_ID = "MEIXIN-H500-ID";
    private String I500_Alias = "TIMEFLYS CAR";

    private Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("obnolor", "login create !!!!!"+ObnoLorApplication.g_current_user_valid);
        setContentView(R.layout.layout_car_or_ipc_activity);


    }




    public void onDelete(View v) {
        int vid = v.getId();
    }

    /**
     * Called from onResume rather than onCreate, so it runs on every return to this screen; each
     * call replaces the previous click listeners instead of stacking them.
     */
    private void initWidgets(){
        layout_textview_title = (TextView)findViewById(R.id.ivTitleName);
        layout_textview_title.setText(R.string.layout_login_title_text);

        layout_car = (Button)findViewById(R.id.layout_car);
        layout_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("status","--status-direct go---");
                // The camera is added only when get_camera finds no entry, so repeated taps do not
                // register it twice; it is added with the fixed alias, user admin and an empty
                // password.
                if (IPCamMgr.get_camera(I500_ID) == null) {
                    IPCamMgr.add_camera(I500_ID, I500_Alias, "admin", "", false);
                }
                // This activity is not finished here, so leaving CarLiveActivity returns to this
                // screen.
                Intent intent = new Intent(LoginActivity.this,CarLiveActivity.class);
                startActivity(intent);
            }
        });
        layout_home = (Button)findViewById(R.id.layout_home);
        layout_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("test","button home ");
               Intent intent = new Intent(LoginActivity.this,MainFrame.class);
                startActivity(intent);
                // Finishing after starting MainFrame removes this screen from the back stack, so
                // Back in MainFrame does not come back here.
                LoginActivity.this.finish();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back never reaches super, which would finish the activity on its key-up and leave the
        // prompt behind.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) super.dispatchKeyEvent(event);
        // Only the first ACTION_DOWN of Back (repeat count 0) opens the exit prompt, so holding
        // the key does not stack prompts.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Only the positive button finishes the activity; cancelling the prompt leaves the
            // screen open.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.CustomDialog));
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.exit_tip));
            builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.e("obnolor", "quit !!!");
                    LoginActivity.this.finish();
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume, before initWidgets, so the buttons are wired only after any
        // pending manager restart.
        if (IPCamMgr.need_restart()) {
            IPCamMgr.restart();
        }
        initWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
