/*
 * Sets up the JPush client and keeps this device's push tags in step with the user's cameras. init
 * starts the library and installs notification builder 1, which auto-cancels on tap. setTag turns
 * each camera id into a tag and sends the whole set with no alias. Its callback retries the same
 * set 2 s later on result 6002, using the context and tags kept in static fields. The other
 * methods pass straight through to the library, and clear_notifications removes the notifications
 * whose ids MyReceiver collected.
 */
package com.obtevel.jpush;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.obtevel.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.util.Tools;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessagePush extends Activity {
	/**
	 * Context of the latest setTag call, reused by the delayed retry in mTagsCallback.
	 */
	private static Context m_context;
	/**
	 * Tags last sent; the set drops duplicate ids and keeps the cameras' order, and a retry
	 * resends it as it stands at that moment.
	 */
	private static Set<String> m_tagSet = new LinkedHashSet<String>();

    /**
     * MyReceiver sets this to true on each received notification.
     */
    public static boolean isAlarmed = false;
	
	private static void setStyleBasic(Context context) {
        // 通知栏样式 - 基础属性
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);   
        
        builder.statusBarDrawable = R.drawable.jpush_logo; // 设置通知栏的小图标
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; // 设置为点击后自动消失
        JPushInterface.setSilenceTime(context, 0, 0, 23, 59);
        JPushInterface.setPushNotificationBuilder(1, builder);
        } 

	public static void init(Context context){
		Log.e("obnolor", "context is " + context);

		JPushInterface.setDebugMode(true); 		// 设置开启日志,发布时请关闭日志
		JPushInterface.init(context);     		// 初始化JPush
        // 自定义通知样式
        setStyleBasic(context);
	}
	
    private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {
	        @Override
	        public void gotResult(int code, String alias, Set<String> tags) {
	            switch (code) {
	            case 0:
	                Log.e("obnolor", "set tag result: " + code);
	                break;
	            // Result 6002 schedules one more attempt with the current m_tagSet 2000 ms later;
	            // that attempt reports back here, so the retry repeats while the result stays
	            // 6002.
	            case 6002:
	                Log.e("obnolor", JPushInterface.isPushStopped(m_context)+","+JPushInterface.getConnectionState(m_context));
	                Log.e("obnolor", "set tag result: " + 6002);
	                Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
					        JPushInterface.setAliasAndTags(m_context, null, m_tagSet, mTagsCallback);
						}
					};
				
					Handler handler = new Handler();
					handler.postAtTime(runnable, SystemClock.uptimeMillis()+2000);
	                
	                break;
	            default:
	                Log.e("obnolor", "set tag result: " + code);
	                break;
	            }
        }
    };
    
	public static void setTag(Context context,LinkedHashMap<String, IPCam> map) {
		m_context = context;
	    Log.e("obnolor", "context is " + context);
		// Cleared first so that tags of cameras no longer in the map are dropped; an empty map
		// sends an empty set.
		m_tagSet.clear();
		for(IPCam ipcam : map.values()){
        	Log.e("obnolor", "set tag:id---------- --->>>>>:: " + ipcam.camera_id());
        	m_tagSet.add(Tools.replaceExceptonChar(ipcam.camera_id()));
        }
		
        JPushInterface.setAliasAndTags(m_context, null, m_tagSet, mTagsCallback);

	
	}
 
    public static void stopPush(Context context){
    	Log.e("obnolor", "context is " + context);
    	JPushInterface.stopPush(context);
    	Log.e("obnolor", "----stopPush--------");
    }
    
    public static boolean isPushStopped(Context context){
    	return JPushInterface.isPushStopped(context);
    }
    
    public static void resumePush(Context context){
    	Log.e("obnolor", "context is " + context);
		JPushInterface.resumePush(context);
    	Log.e("obnolor", "----resumePush------RegistrationID--");
    }
    
    public static void clear_notifications(Context context){
    	
      		// MyReceiver appended these ids, one per received notification; the list is emptied
      		// afterwards so each id is cleared once.
      		for(Integer i : MyReceiver.m_notification_id_list){
    			JPushInterface.clearNotificationById(context, i);
    		}
      	
    		MyReceiver.m_notification_id_list.clear();
    }
    
    public static void onPausePush(Context context){
    }

    public static void onResumePush(Context context){
    }
 


}
