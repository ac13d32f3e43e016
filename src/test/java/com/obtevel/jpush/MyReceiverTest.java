/*
 * Tests the push receiver by imitating the push SDK's notification-received broadcast for an alarm
 * on camera CAM-1 with alarm ID 1001. push() posts notification 7, broadcasts the intent and idles
 * the main looper so the receiver runs. The first test checks the effects: the notification ID is
 * recorded, the alarm sound plays once loaded, the device vibrates, the message is re-broadcast
 * and MessagePush.isAlarmed is set. The second checks that with the home screen open the alarm
 * picture viewer starts, and that the recorded notification is cleared when home resumes.
 */
package com.obtevel.jpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.obtevel.R;
import com.obtevel.mainframe.AlarmPicPreViewActivity;
import com.obtevel.mainframe.MainFrame;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private static final String EXTRAS = "{\"id\":\"CAM-1\",\"aid\":\"1001\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // m_notification_id_list is static and outlives each test, so it is emptied here, because
        // both tests assert its exact contents.
        MyReceiver.m_notification_id_list.clear();
    }

    // What the push SDK does on an alarm push: shows notification 7, then tells the app.
    private void push() {
        nm.notify(7, new Notification.Builder(app, "push").setSmallIcon(R.drawable.jpush_logo).build());
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, "Motion alarm");
        intent.putExtra(JPushInterface.EXTRA_EXTRA, EXTRAS);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushRecordsIdSoundsVibratesAndForwards() {
        long start = SystemClock.uptimeMillis();
        push();
        // The main thread is not held up; the alarm plays once its sample has loaded.
        assertEquals(start, SystemClock.uptimeMillis());
        assertEquals(Collections.singletonList(7), MyReceiver.m_notification_id_list);
        // The shadow SoundPool reports a load only when told to; playback starts from the load
        // callback, which is why the looper is idled before the play check.
        shadowOf(MyReceiver.mSoundPool).notifyResourceLoaded(R.raw.alarm, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(MyReceiver.mSoundPool).wasResourcePlayed(R.raw.alarm));
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A single vibration, with repeat -1, using an 8-entry on/off pattern.
        assertEquals(8, shadowOf(vibrator).getPattern().length);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // Several broadcasts are recorded, including the one push() sent, so the last one with the
        // forwarding action is picked; if none matches, forwarded stays null and the next line
        // fails.
        Intent forwarded = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.obnolor.jpush.MESSAGE_RECEIVED_ACTION".equals(i.getAction()))
                forwarded = i;
        assertEquals("Motion alarm", forwarded.getStringExtra("message"));
        assertEquals(EXTRAS, forwarded.getStringExtra("extras"));
        assertTrue(MessagePush.isAlarmed);
    }

    @Test
    public void alarmPushOnHomeOpensAlarmPicturesAndClearsNotification() {
        ActivityController<MainFrame> home = Robolectric.buildActivity(MainFrame.class).setup();
        push();
        // With the home screen showing, the push opens AlarmPicPreViewActivity with the camera and
        // alarm IDs taken from the extras JSON, while notification 7 is still shown.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AlarmPicPreViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CAM-1", started.getStringExtra("id"));
        assertEquals("1001", started.getStringExtra("aid"));
        assertNotNull(shadowOf(nm).getNotification(7));

        // Back on the home screen the recorded notification goes.
        home.pause().resume();
        // Pausing and then resuming home triggers the clearing: the notification is cancelled and
        // its recorded ID is removed.
        assertNull(shadowOf(nm).getNotification(7));
        assertTrue(MyReceiver.m_notification_id_list.isEmpty());
    }
}
