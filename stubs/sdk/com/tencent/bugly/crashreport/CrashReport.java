// Stand-in for the Bugly crash-report client SDK, which no registry serves here. It logs uncaught
// exceptions instead of uploading them.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
	private static String app_id = null;
	private static boolean handler_set = false;

	public static synchronized void initCrashReport(Context context, String appId, boolean isDebug) {
		app_id = appId;
		if (isDebug)
			Log.d("CrashReport", "init " + appId);
		if (handler_set)
			return;
		handler_set = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("CrashReport", "app " + app_id + ": uncaught in " + t.getName(), e);
				if (previous != null)
					previous.uncaughtException(t, e);
			}
		});
	}
}
