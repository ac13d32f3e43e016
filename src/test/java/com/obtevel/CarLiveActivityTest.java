/*
 * Tests the car live screen reached from the login screen, with the Wi-Fi connection faked through
 * Robolectric shadows. The first test starts a camera server and joins a network whose SSID begins
 * with that camera's alias. It clicks the car layout and builds CarLiveActivity from the started
 * intent. It then waits for video and audio, records a clip, takes a snapshot and opens the album.
 * The second test joins another network and expects a tip and an invisible video view. tearDown
 * stops the server, and stub is null when the second test runs.
 */
package com.obtevel;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;
import com.obtevel.mainframe.AlbumFileListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class CarLiveActivityTest {
    private static final String ID = "MEIXIN-H500-ID";
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
    }

    /**
     * Sets the SSID that the app's WifiManager reports in getConnectionInfo.
     */
    private static void connect_wifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Counts the local album items for ID whose image flag matches image and whose path ends with
     * ext.
     */
    private static long count(boolean image, String ext) {
        return Storage.get_local_records_list(ID).stream().filter(i -> i.getImage() == image && i.getPath().endsWith(ext)).count();
    }

    @Test
    public void carButtonPlaysRecordsSnapshotsAndOpensAlbum() throws Exception {
        stub = CameraTestSupport.start(ID + ",TIMEFLYS CAR,admin,,0,");
        connect_wifi("TIMEFLYS CAR 01");
        // Earlier local records are cleared so that get(0) and the snapshot count refer to this
        // run only.
        Storage.delete_local_records_list(ID);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.layout_car).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        CarLiveActivity car = Robolectric.buildActivity(CarLiveActivity.class, intent).setup().get();

        IPCam camera = IPCamMgr.get_camera(ID);
        IPCamVideoView view = car.findViewById(R.id.car_surface_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        wait_for(() -> camera.video_status() == IPCam.PLAY_STATUS.PLAYING && view.get_bitmap() != null);
        wait_for(() -> camera.audio_status() == IPCam.PLAY_STATUS.PLAYING);
        // The decoded bitmap is 320 pixels wide, and by this point the camera has a cover image.
        assertEquals(320, view.get_bitmap().getWidth());
        assertNotNull(camera.cover);

        car.findViewById(R.id.car_record).performClick();
        assertEquals(car.getString(R.string.record_started), ShadowToast.getTextOfLatestToast());
        // The half-second wait gives the recording time to collect frames before the second click
        // stops it.
        Thread.sleep(500);
        car.findViewById(R.id.car_record).performClick();
        assertEquals(car.getString(R.string.record_stopped), ShadowToast.getTextOfLatestToast());
        ALBUM_ITEM clip = Storage.get_local_records_list(ID).get(0);
        assertFalse(clip.getImage());
        // An AVI file starts with RIFF, then a 4-byte size, then "AVI ", so 12 bytes are enough to
        // check both tags. The file must also exceed 2000 bytes.
        try (RandomAccessFile avi = new RandomAccessFile(clip.getPath(), "r")) {
            byte[] head = new byte[12];
            avi.readFully(head);
            assertEquals("RIFF", new String(head, 0, 4));
            assertEquals("AVI ", new String(head, 8, 4));
            assertTrue(avi.length() > 2000);
        }

        car.findViewById(R.id.car_snaoshot).performClick();
        // The snapshot is saved asynchronously, so the test waits for exactly one .jpg image
        // before checking the toast.
        wait_for(() -> count(true, ".jpg") == 1);
        assertEquals(car.getString(R.string.snapshot_ok), ShadowToast.getTextOfLatestToast());

        car.findViewById(R.id.car_album).performClick();
        Intent album = shadowOf(car).getNextStartedActivity();
        // The album button starts AlbumFileListActivity with the camera id in the IPCamID extra.
        assertEquals(AlbumFileListActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(ID, album.getStringExtra("IPCamID"));
    }

    @Test
    public void otherWifiShowsTip() {
        connect_wifi("HOME");
        // The activity is built with no intent and under a non-matching SSID, so it shows
        // wifi_tips and hides the video view.
        CarLiveActivity car = Robolectric.buildActivity(CarLiveActivity.class).setup().get();
        assertEquals(car.getString(R.string.wifi_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, car.findViewById(R.id.car_surface_view).getVisibility());
    }
}
