// Stand-in for the JPush client SDK, which no registry serves here.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
	public int statusBarDrawable;
	public int notificationFlags;

	public BasicPushNotificationBuilder(Context context) {
	}
}
