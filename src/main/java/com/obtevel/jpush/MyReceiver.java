/*
 * Reacts to JPush broadcasts. For a received notification it records the notification id, plays an
 * alarm sound, vibrates, and rebroadcasts the message text and extras under an app action; for a
 * connection change it only logs the state. The sound player, its sample id and the saved music
 * volume live in static fields, because each broadcast may reach a new receiver instance. The
 * first alarm creates the SoundPool and plays once the sample has loaded. Later alarms post
 * message 1 to SoundHandler straight away, which plays the sample and restores the music volume
 * 2.5 s later.
 */
package com.obtevel.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.obtevel.R;

import java.util.ArrayList;

public class MyReceiver extends BroadcastReceiver {
	
    private Vibrator vibrator;
	static SoundPool mSoundPool;
	static int soundId;
    static AudioManager am;
    private static int m_volume;
    private static int m_ring_volume;
    /**
     * Ids of notifications shown so far, cleared by MessagePush.clear_notifications.
     */
    public static ArrayList<Integer> m_notification_id_list = new ArrayList<Integer>();

    /**
     * Message 1 plays the alarm and, 2.5 s later, restores the music volume saved in m_volume.
     * Message 0 pauses and stops the sound.
     */
    private static Handler SoundHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
            	mSoundPool.autoPause();
            	mSoundPool.stop(soundId);
                break;
            case 1:
    			// Left and right volume 1, priority 0, no loop, normal rate.
    			mSoundPool.play(soundId, 1, 1, 0, 0, 1);
    			// Posted rather than slept, so the main thread stays free meanwhile.
    			postDelayed(new Runnable() {
    				public void run() {
    					am.setStreamVolume(AudioManager.STREAM_MUSIC, m_volume, 0);
    				}
    			}, 2500);
                break;
            default:
                break;
            }
        }
    };    
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			int nid = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			m_notification_id_list.add(nid);
			
			
			am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Saved so that SoundHandler can set the music stream back to it after the alarm.
			m_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_ring_volume = am.getStreamVolume(AudioManager.STREAM_RING);
                        Log.e("timeflys", "ipc music volume ------>>>" + m_volume);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
			
            // SoundPool.load is asynchronous, so the first alarm plays once its sample has loaded.
            if (mSoundPool == null) {
                initSoundPool(context);
            } else {
                SoundHandler.sendEmptyMessage(1);
            }
		    vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		    // Off and on times alternate in ms: four 400 ms pulses, each after a 400 ms pause, 3.2
		    // s in all; -1 plays the pattern once.
		    long[] pattern = {400, 400, 400, 400, 400, 400 ,400,400};
		    vibrator.vibrate(pattern, -1);
            processCustomMessage(context, bundle);
		} 
		if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
	    	boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", true);  
	    	Log.e("obnolor", "jpush connection: " + connected);
	    }
	}

	private static void initSoundPool(Context context){
		// One stream at a time on the music stream, which is the stream whose volume the handler
		// restores.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Set before load, so the load's completion is not missed.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool pool, int id, int status) {
				SoundHandler.sendEmptyMessage(1);
			}
		});
		soundId = mSoundPool.load(context, R.raw.alarm, 1);	
		
	}    
	
	// broadcast the received push message within the app
	private void processCustomMessage(Context context, Bundle bundle) {
            MessagePush.isAlarmed = true;
		// getString gives null for a missing key, and that null is passed on in the broadcast
		// extra.
		String message = bundle.getString("cn.jpush.android.MESSAGE");
		Log.e("obnolor", "--------processCustomMessage-------------------" + message );
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		Log.e("obnolor", "--------processCustomMessage---extras----------------" + extras );
		Intent msgIntent = new Intent("com.obnolor.jpush.MESSAGE_RECEIVED_ACTION");
		msgIntent.putExtra("message", message);
		msgIntent.putExtra("extras", extras);
                
		context.sendBroadcast(msgIntent);				
	}

}
