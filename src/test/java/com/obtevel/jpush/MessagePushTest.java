/*
 * Checks the app's JPush wiring: push is connected at startup, push tags follow the camera list,
 * and tag changes made while push is stopped are delivered after it resumes. tags() reads the
 * SDK's current tag set, and the @Before hook empties the camera manager so that each test starts
 * with no cameras.
 */
package com.obtevel.jpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obtevel.mainframe.MainFrame;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The tags the push host holds: a null tag set changes nothing and reports them.
    private Set<String> tags() {
        // The callback's tags are stored in an array, and the looper is idled so the callback has
        // run before the method returns.
        final Set<?>[] result = new Set<?>[1];
        JPushInterface.setAliasAndTags(app, null, null, (code, alias, tags) -> result[0] = tags);
        shadowOf(Looper.getMainLooper()).idle();
        return (Set<String>) result[0];
    }

    private static Set<String> set(String... tags) {
        return new HashSet<String>(Arrays.asList(tags));
    }

    @Before
    public void removeOtherCameras() {
        for (String id : new ArrayList<String>(IPCamMgr.get_cameras_list().keySet()))
            IPCamMgr.remove_camera(id);
    }

    @Test
    public void startInitsPushAndHomeKeepsTagsEqualToCameras() {
        assertTrue(JPushInterface.getConnectionState(app));
        assertFalse(MessagePush.isPushStopped(app));

        IPCamMgr.add_camera("CAM-1", "Door", "admin", "", false);
        Robolectric.buildActivity(MainFrame.class).setup();
        // Tags are the camera IDs with '-' replaced by '_', so CAM-1 becomes CAM_1 while CAM.2
        // keeps its dot.
        assertEquals(set("CAM_1"), tags());
        // Once the home screen is up, adding and removing cameras updates the tags with no
        // explicit setTag call.
        IPCamMgr.add_camera("CAM.2", "Yard", "admin", "", false);
        assertEquals(set("CAM_1", "CAM.2"), tags());
        IPCamMgr.remove_camera("CAM-1");
        IPCamMgr.remove_camera("CAM.2");
        assertEquals(set(), tags());
    }

    @Test
    public void tagsSetWhileStoppedAreResentAfterResume() {
        IPCamMgr.add_camera("CAM-3", "Gate", "admin", "", false);
        MessagePush.setTag(app, IPCamMgr.get_cameras_list());
        assertEquals(set("CAM_3"), tags());

        // While push is stopped, the change to an empty tag set is held back even after five
        // seconds; resumePush delivers it within two.
        MessagePush.stopPush(app);
        assertTrue(MessagePush.isPushStopped(app));
        assertFalse(JPushInterface.getConnectionState(app));
        IPCamMgr.remove_camera("CAM-3");
        MessagePush.setTag(app, IPCamMgr.get_cameras_list());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(set("CAM_3"), tags());

        MessagePush.resumePush(app);
        assertTrue(JPushInterface.getConnectionState(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(set(), tags());
    }
}
