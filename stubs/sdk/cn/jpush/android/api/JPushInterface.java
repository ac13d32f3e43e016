// Stand-in for the JPush client SDK, which no registry serves here. It keeps the push state in
// memory; pushes themselves reach the app as the intents named below.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static boolean debug_mode = false;
	private static boolean inited = false;
	private static boolean stopped = false;
	private static boolean connected = false;
	private static int[] silence_time = null;
	private static Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();
	private static String alias = "";
	private static Set<String> tags = new LinkedHashSet<String>();

	public static void setDebugMode(boolean enable) {
		debug_mode = enable;
	}

	public static void init(Context context) {
		inited = true;
		set_connected(context, !stopped);
	}

	public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
		if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
				|| startMinute < 0 || startMinute > 59 || endMinute < 0 || endMinute > 59)
			return;
		silence_time = new int[] {startHour, startMinute, endHour, endMinute};
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
		if (id == null || builder == null)
			return;
		builders.put(id, builder);
	}

	/**
	 * A null alias leaves the alias as it is. The callback runs on the main thread with 0, or
	 * 6005 / 6006 / 6007 for a tag with a bad character, a tag over 40 bytes, or over 1000 tags,
	 * or 6002 (time-out) while not connected, which changes nothing.
	 */
	public static void setAliasAndTags(Context context, String new_alias, Set<String> new_tags, final TagAliasCallback callback) {
		int code = 0;
		if (new_tags != null) {
			if (new_tags.size() > 1000)
				code = 6007;
			for (String tag : new_tags) {
				if (code != 0)
					break;
				if (tag == null || tag.getBytes(StandardCharsets.UTF_8).length > 40)
					code = 6006;
				else if (!valid_tag(tag))
					code = 6005;
			}
		}
		if (code == 0 && !connected)
			code = 6002;
		if (code == 0) {
			if (new_alias != null)
				alias = new_alias;
			if (new_tags != null)
				tags = new LinkedHashSet<String>(new_tags);
		}
		if (callback == null)
			return;
		final int result = code;
		final String result_alias = alias;
		final Set<String> result_tags = new LinkedHashSet<String>(tags);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(result, result_alias, result_tags);
			}
		});
	}

	private static boolean valid_tag(String tag) {
		if (tag.isEmpty())
			return false;
		for (int i = 0; i < tag.length(); i++) {
			char c = tag.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && "@!#$&*+=.|".indexOf(c) < 0)
				return false;
		}
		return true;
	}

	public static void stopPush(Context context) {
		stopped = true;
		set_connected(context, false);
	}

	public static void resumePush(Context context) {
		stopped = false;
		set_connected(context, inited);
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static boolean getConnectionState(Context context) {
		return connected;
	}

	public static void clearNotificationById(Context context, int notificationId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(notificationId);
	}

	/**
	 * Tells the app's receivers of a change, as the SDK does with ACTION_CONNECTION_CHANGE.
	 */
	private static void set_connected(Context context, boolean state) {
		if (connected == state)
			return;
		connected = state;
		if (debug_mode)
			Log.d("JPush", "connection " + state);
		Intent intent = new Intent(ACTION_CONNECTION_CHANGE);
		intent.putExtra(EXTRA_CONNECTION_CHANGE, state);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
