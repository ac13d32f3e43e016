/*
 * Starts app-wide services once per process: push messaging and crash reporting first, then
 * storage, which must be initialised before the offline user is stored and made current, then the
 * web service and camera manager. The public static fields are shared state that other screens
 * read and write, and g_offline_mode is always set true at startup.
 */
package com.obtevel;

import android.app.Application;
import android.util.Log;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;
import com.obtevel.jpush.MessagePush;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedList;
import java.util.List;

public class ObnoLorApplication extends Application {

	/**
	 * An SSID and key pair, both empty until assigned.
	 */
	public static class WIFI_AP {
		public String key = "";
		public String ssid = "";
	}

	public static boolean g_current_user_valid = false;
	public static boolean g_offline_mode =false;
	public static List<WIFI_AP> wifi_list_store = new LinkedList<WIFI_AP>();
    public static boolean inited = false;
	public static final String OFFLINE_USER_ID = "offline";

	@Override
	public void onCreate() {
		super.onCreate();
        WIFI_AP wifi_ap = new WIFI_AP();
        Log.e("obnolor","application create");
		MessagePush.init(getApplicationContext()) ;
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		// No sign-in screen: the app runs as the offline user.
		g_offline_mode = true;
		Storage.init(getApplicationContext());
		Storage.update_user(OFFLINE_USER_ID, "", "", Storage.OFFLINE_USER, OFFLINE_USER_ID);
		Storage.set_current_user(OFFLINE_USER_ID);
		WebService.init(getApplicationContext());
		IPCamMgr.init(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
