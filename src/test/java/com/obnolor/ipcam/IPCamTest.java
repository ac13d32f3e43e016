/*
 * Checks how IPCam cameras held by IPCamMgr move through connection states against a stub camera
 * network started by CameraTestSupport. Each camera's statuses are recorded as "STATUS/ERROR"
 * strings. The first test adds a list camera before any stub exists, starts the stub with it and a
 * disposable camera, and checks that both connect; it then makes both vanish and checks that only
 * the list camera goes back to waiting. The second test checks the retry countdown and the lock
 * delay after wrong passwords. tearDown stops whichever stub the test stored in the shared field.
 */
package com.obnolor.ipcam;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static org.junit.Assert.*;

import com.obnolor.ipcam.IPCam.CONN_STATUS;
import com.obnolor.ipcam.IPCam.ERROR;
import com.obnolor.ipcammgr.IPCamMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCamTest {
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
    }

    // Every status the camera reports, as "STATUS/ERROR".
    private static List<String> watch(IPCam camera) {
        List<String> seen = new ArrayList<>();
        // The listener ignores the callback's arguments and reads status and error from the camera
        // when the callback arrives, so each entry is the camera's state at that moment.
        camera.add_listener(CameraTestSupport.listener((name, args) -> {
            if (name.equals("on_status_changed"))
                seen.add(camera.status() + "/" + camera.error());
        }));
        return seen;
    }

    private static String last(List<String> seen) {
        // Returns an empty string on an empty list, so wait_for conditions can call this before
        // the first status arrives.
        return seen.isEmpty() ? "" : seen.get(seen.size() - 1);
    }

    @Test
    public void waitsUntilFoundConnectsAndAfterLossOnlyAListCameraTriesAgain() throws Exception {
        IPCamMgr.add_camera("CAM-1", "one", "admin", "pw", false);
        IPCam kept = IPCamMgr.get_camera("CAM-1");
        List<String> kept_seen = watch(kept);
        // The stub is not running yet, so the list camera's first reported state is a wait with
        // DEVICE_NO_DISCOVERED.
        wait_for(() -> last(kept_seen).equals("WAIT_CONNECTING/DEVICE_NO_DISCOVERED"));

        stub = CameraTestSupport.start("CAM-1,one,admin,pw,0,", "CAM-2,two,admin,pw,0,");
        assertTrue(IPCamMgr.set_disposable_camera("CAM-2", "admin", "pw", true));
        IPCam once = IPCamMgr.get_disposable_camera();
        List<String> once_seen = watch(once);
        wait_for(() -> kept.status() == CONN_STATUS.CONNECTED && once.status() == CONN_STATUS.CONNECTED);
        assertEquals("[WAIT_CONNECTING/DEVICE_NO_DISCOVERED, CONNECTING/NO_ERROR, AUTHING/NO_ERROR, CONNECTED/NO_ERROR]",
                kept_seen.toString());
        // Unlike the list camera's CONNECTING step, the disposable camera passes through
        // P2P_CONNECTING, which is expected three entries before its latest status.
        assertEquals("P2P_CONNECTING/NO_ERROR", once_seen.get(once_seen.size() - 3));
        assertEquals("two", once.alias());
        // Only the list camera marks its discovered entry as used; the disposable camera leaves
        // CAM-2 unmarked.
        assertTrue(IPCamMgr.get_discovered_cameras_list().get("CAM-1").used);
        assertFalse(IPCamMgr.get_discovered_cameras_list().get("CAM-2").used);

        CameraTestSupport.vanish(stub, "CAM-1");
        CameraTestSupport.vanish(stub, "CAM-2");
        // After the loss, the list camera reports IDLE/DEVICE_BROKEN and then returns to waiting
        // for discovery, while CAM-1 is dropped from the discovered list.
        wait_for(() -> last(kept_seen).equals("WAIT_CONNECTING/DEVICE_NO_DISCOVERED")
                && !IPCamMgr.get_discovered_cameras_list().containsKey("CAM-1"));
        assertTrue(kept_seen.contains("IDLE/DEVICE_BROKEN"));
        assertEquals("IDLE/DEVICE_BROKEN", last(once_seen));
        // The disposable camera stays IDLE after the loss, so play_video refuses with BAD_STATUS
        // instead of trying again.
        assertEquals(ERROR.BAD_STATUS, once.play_video(0));
    }

    @Test
    public void wrongPasswordsCountDownThenLockForTheDelay() throws Exception {
        stub = CameraTestSupport.start("CAM-3,three,admin,good,0,");
        CameraTestSupport.params(stub, "CAM-3").put("auth_lock_delay", "1");
        IPCamMgr.add_camera("CAM-3", "three", "admin", "bad", false);
        IPCam camera = IPCamMgr.get_camera("CAM-3");
        List<String> seen = watch(camera);
        // Trace: refusals 1 and 2 leave 2 and then 1 retries, after each of which "bad" is set
        // again. Refusal 3 leaves 0 retries, and "good" is set. That attempt still makes refusal 4
        // with 0 retries, because the lock is in force.
        int[] expected_retries = {2, 1, 0, 0};
        String[] next_pwd = {"bad", "bad", "good", null};
        for (int i = 0; i < expected_retries.length; i++) {
            final int refusals = i + 1;
            // Waits until exactly i+1 BAD_AUTH refusals have been recorded, so each check reads
            // the counters after that refusal.
            wait_for(() -> seen.stream().filter("IDLE/BAD_AUTH"::equals).count() == refusals);
            assertEquals(expected_retries[i], camera.times_of_retry_auth());
            assertEquals(1, camera.delay_of_retry_auth());
            if (next_pwd[i] != null)
                IPCamMgr.update_camera_pwd("CAM-3", next_pwd[i]);
        }
        // Sleeps past the one-second auth_lock_delay set for CAM-3 above, so the correct password
        // is accepted and the camera connects.
        Thread.sleep(1100);
        IPCamMgr.update_camera_pwd("CAM-3", "good");
        wait_for(() -> camera.status() == CONN_STATUS.CONNECTED);
    }
}
