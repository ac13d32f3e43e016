/*
 * Robolectric tests of the camera list against camera stubs started per test through
 * CameraTestSupport. Cameras are saved and registered with CamListTestSupport.add, the list is
 * opened, and rows are found by camera id and polled with wait_for while connection state changes.
 * The tests check the status text, the cover taken from played video, the add and search buttons,
 * the password dialog for refused logins, and deletion. tearDown stops the stub and removes every
 * id used here from Storage, so saved cameras do not appear in a later test's list.
 */
package com.obtevel.mainframe;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static com.obtevel.mainframe.CamListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obtevel.CameraLinkOptionsActivity;
import com.obtevel.InputPwdDialog;
import com.obtevel.R;
import com.obtevel.ScanCameraActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest {
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
        forget("LIST-1", "LIST-2", "LIST-3", "LIST-4");
    }

    private static String status(CamListActivity list, String id) {
        View row = row(list, id);
        // Returns null while the camera has no row, so the polling lambdas can call it before the
        // list catches up.
        return row == null ? null : text(row, R.id.cam_item_status);
    }

    @Test
    public void listShowsCamerasAndFollowsThem() throws Exception {
        stub = CameraTestSupport.start("LIST-1,Door,admin,123,0,");
        add("LIST-1", "Door", "123");
        CamListActivity list = open_list("LIST-1");
        assertEquals("Door", text(row(list, "LIST-1"), R.id.cam_item_alias));
        assertEquals(list.getString(R.string.connected), status(list, "LIST-1"));

        // The first frame played becomes the row's cover.
        IPCam cam = IPCamMgr.get_camera("LIST-1");
        // Playing video is expected to set cam.cover, and the row must show that same Bitmap
        // object, not another one.
        cam.play_video(1);
        wait_for(() -> cam.cover != null);
        ImageView cover = (ImageView) row(list, "LIST-1").findViewById(R.id.cam_item_cover);
        assertSame(cam.cover, ((BitmapDrawable) cover.getDrawable()).getBitmap());

        // A camera added later shows up; a camera gone is no longer connected.
        IPCamMgr.add_camera("LIST-2", "Yard", "admin", "", false);
        // The camera is added only to the manager, with an empty password, and must still appear
        // with the waiting-to-connect status. After LIST-1 vanishes, its status only has to leave
        // the connected text.
        wait_for(() -> list.getString(R.string.waiting_connect).equals(status(list, "LIST-2")));
        CameraTestSupport.vanish(stub, "LIST-1");
        wait_for(() -> !list.getString(R.string.connected).equals(status(list, "LIST-1")));

        list.findViewById(R.id.button_add_camera).performClick();
        assertEquals(CameraLinkOptionsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.button_lan_search).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(ScanCameraActivity.class.getName(), search.getComponent().getClassName());
        // The search screen must be started with the extra fromlist set to true.
        assertTrue(search.getBooleanExtra("fromlist", false));
    }

    private static AlertDialog tap(CamListActivity list, String id) {
        ListView lv = (ListView) list.findViewById(R.id.cam_list);
        View row = row(list, id);
        // Passes the row's child index as the click position, which equals the adapter position
        // only while the list is not scrolled. Idling afterwards lets the dialog show before it is
        // fetched.
        lv.performItemClick(row, lv.indexOfChild(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void wrongPasswordAsksForItAndReconnects() throws Exception {
        stub = CameraTestSupport.start("LIST-3,Gate,admin,123,0,", "LIST-4,Shed,admin,123,0,");
        // LIST-4 gets a single retry, so one failed connect locks it. LIST-3 keeps the default and
        // is expected to report 2 tries left after its failure.
        CameraTestSupport.params(stub, "LIST-4").put("auth_retries", "1");
        add("LIST-3", "Gate", "bad");
        add("LIST-4", "Shed", "bad");
        CamListActivity list = open_list(null);
        String bad_auth = list.getString(R.string.bad_auth_tap);
        wait_for(() -> bad_auth.equals(status(list, "LIST-3")) && bad_auth.equals(status(list, "LIST-4")));

        // One wrong try is counted; the dialog tells the tries left and takes the password.
        AlertDialog dialog = tap(list, "LIST-3");
        assertTrue(dialog instanceof InputPwdDialog);
        assertEquals(list.getString(R.string.badauth_detail1, 2), text(dialog.getWindow().getDecorView(), R.id.textview_prompt));
        ((EditText) dialog.findViewById(R.id.edittext_pwd)).setText("123");
        dialog.findViewById(R.id.button_connect_camera).performClick();
        assertFalse(dialog.isShowing());
        wait_for(() -> list.getString(R.string.connected).equals(status(list, "LIST-3")));
        // After reconnecting with "123", the new password must also be saved in Storage.
        assertEquals("123", stored("LIST-3").getPwd());

        // A locked camera only tells how long to wait.
        dialog = tap(list, "LIST-4");
        // The locked camera's prompt gives the 60-second lock delay, and both the password field
        // and the connect layout are hidden.
        assertEquals(list.getString(R.string.badauth_detail2, 60), text(dialog.getWindow().getDecorView(), R.id.textview_prompt));
        assertEquals(View.GONE, dialog.findViewById(R.id.edittext_pwd).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_connect_camera).getVisibility());
    }

    @Test
    public void deleteRemovesCameraFromStorageManagerAndList() throws Exception {
        // No stub is started here, yet deleting must remove the camera from the manager, Storage
        // and the list. press is true only if the dialog showed delete_camera_ok and then closed.
        add("LIST-2", "Porch", "");
        CamListActivity list = open_list(null);
        AlertDialog dialog = click(row(list, "LIST-2").findViewById(R.id.cam_item_delete));
        assertTrue(press(dialog, R.id.button_delete, list.getString(R.string.delete_camera_ok)));
        assertNull(IPCamMgr.get_camera("LIST-2"));
        assertNull(stored("LIST-2"));
        assertNull(row(list, "LIST-2"));
    }
}
