/*
 * Drives the camera list's settings dialogs against a local camera server and checks each change
 * both on the camera side and in the app. setUp puts one file on a temporary card folder, starts a
 * server for SET-1 that uses that folder, adds the camera and opens the list. Tests click row and
 * menu buttons, which give back AlertDialogs, then press dialog buttons and compare the result
 * prompt. params is read after each press, so it shows what the camera received. tearDown stops
 * the server and forgets both test ids.
 */
package com.obtevel;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static com.obtevel.mainframe.CamListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obtevel.mainframe.CamListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private static final String ID = "SET-1";
    @Rule public TemporaryFolder tf = new TemporaryFolder();
    private Object stub;
    private Map<String, String> params;
    private CamListActivity list;
    private IPCam cam;

    @Before
    public void setUp() throws Exception {
        // The empty rec_30.avi gives the card one file, so the format step can be checked by the
        // folder ending up empty.
        new File(tf.getRoot(), "rec_30.avi").createNewFile();
        stub = CameraTestSupport.start(ID + ",Desk,admin,123,0," + tf.getRoot());
        params = CameraTestSupport.params(stub, ID);
        add(ID, "Desk", "123");
        list = open_list(ID);
        cam = IPCamMgr.get_camera(ID);
    }

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
        // SET-2 is forgotten here as well because requestsToAnUnconnectedCameraAreRefusedAtOnce
        // adds it, and tearDown runs even when that test fails.
        forget(ID, "SET-2");
    }

    /**
     * Clicks the button with the given id on the list row of camera id and returns the dialog that
     * click reports.
     */
    private AlertDialog open(String id, int button) {
        return click(row(list, id).findViewById(button));
    }

    // A row of the camera's advanced menu, and the dialog it opens.
    private AlertDialog advanced(int setting) {
        return click(open(ID, R.id.cam_item_advanced).findViewById(setting));
    }

    @Test
    public void alarmArmScheduleDisarmReadBackFromCamera() throws Exception {
        // Each pass reopens the alarm dialog and waits for the arm layout. It checks that the
        // previously chosen button is drawn in opaque red, presses the next button, and expects
        // arm_schedule to equal its index: arm 0, schedule 1, disarm 2. The first pass expects
        // disarm to be highlighted.
        int[] buttons = {R.id.button_arm, R.id.button_schedule_arm, R.id.button_disarm};
        int highlighted = R.id.button_disarm;
        for (int i = 0; i < buttons.length; i++) {
            AlertDialog dialog = open(ID, R.id.cam_item_alarm);
            wait_for(() -> dialog.findViewById(R.id.layout_arm).getVisibility() == View.VISIBLE);
            assertEquals(0xffff0000, ((Button) dialog.findViewById(highlighted)).getCurrentTextColor());
            assertTrue(press(dialog, buttons[i], list.getString(R.string.set_camera_ok)));
            assertEquals(String.valueOf(i), params.get("arm_schedule"));
            highlighted = buttons[i];
        }
    }

    @Test
    public void recordStartStopFormatEjectAndFailedFormat() throws Exception {
        String ok = list.getString(R.string.set_camera_ok);
        // Start writes a single schedule entry and stop empties the list to [], both read back
        // from the camera's parameters.
        assertTrue(press(open(ID, R.id.cam_item_record), R.id.button_start, ok));
        assertEquals("[{\"start\":0,\"end\":96,\"day\":127}]", params.get("record_schedule_list"));
        assertTrue(press(open(ID, R.id.cam_item_record), R.id.button_stop, ok));
        assertEquals("[]", params.get("record_schedule_list"));
        assertTrue(press(open(ID, R.id.cam_item_record), R.id.button_format, ok));
        // Format leaves the card folder with no files, and eject leaves the camera reporting no
        // card.
        assertEquals(0, tf.getRoot().list().length);
        assertTrue(press(open(ID, R.id.cam_item_record), R.id.button_eject, ok));
        assertEquals(IPCam.TF_STATUS.NONE, cam.tf_status());

        // Without a card the camera answers with an error, and the file list cannot open.
        assertTrue(press(open(ID, R.id.cam_item_record), R.id.button_format, list.getString(R.string.failed_set_camera)));
        // With no card, playback shows cant_access_tf instead of starting an activity. After the 2
        // s prompt, the playback layout is visible again.
        AlertDialog dialog = open(ID, R.id.cam_item_record);
        dialog.findViewById(R.id.button_playback).performClick();
        assertEquals(list.getString(R.string.cant_access_tf), text(dialog.getWindow().getDecorView(), R.id.textview_prompt));
        assertNull(shadowOf(list).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_playback).getVisibility());
    }

    @Test
    public void advancedRowsChangeTheCamera() throws Exception {
        // The rename is checked in three places: the camera's alias parameter, the stored camera
        // and the list row's alias text.
        AlertDialog dialog = advanced(R.id.camera_name_set);
        ((EditText) dialog.findViewById(R.id.edittext_input)).setText("Den");
        assertTrue(press(dialog, R.id.button_set, list.getString(R.string.rename_camera_ok)));
        assertEquals("Den", params.get("alias"));
        assertEquals("Den", stored(ID).getAlias());
        assertEquals("Den", text(row(list, ID), R.id.cam_item_alias));

        assertTrue(press(advanced(R.id.upgrade_set), R.id.button_confirm, list.getString(R.string.upgrade_camera_ok)));
        assertEquals("1", params.get("upgrade"));
        assertTrue(press(advanced(R.id.reboot_set), R.id.button_reboot, list.getString(R.string.reboot_camera_ok)));
        assertTrue(press(advanced(R.id.factory_set), R.id.button_confirm, list.getString(R.string.restore_camera_ok)));
        // A factory restore brings the alias back to Desk, the alias the server was started with.
        assertEquals("Desk", params.get("alias"));

        // The camera's server restarts as HTTPS; later requests go there. The stand-in's
        // certificate is made first: keytool can take longer than the app waits for an answer.
        java.lang.reflect.Method certificate = Class.forName("CameraStub").getDeclaredMethod("ssl");
        // getDeclaredMethod with setAccessible lets the test call ssl even when it is not public;
        // invoking it with null works because it is static.
        certificate.setAccessible(true);
        certificate.invoke(null);
        dialog = advanced(R.id.safe_set);
        dialog.findViewById(R.id.https_button).performClick();
        assertTrue(press(dialog, R.id.button_set, list.getString(R.string.update_security_setting_ok)));
        assertEquals("1", params.get("https"));
        // The HTTPS switch is checked on the live camera object as well as in the stored settings.
        assertTrue(cam.https());
        assertTrue(stored(ID).getHttps());

        // Two different entries send nothing and ask again.
        dialog = advanced(R.id.user_set);
        ((EditText) dialog.findViewById(R.id.edittext_input)).setText("456");
        ((EditText) dialog.findViewById(R.id.edittext_confirm)).setText("457");
        dialog.findViewById(R.id.button_set).performClick();
        assertEquals(list.getString(R.string.pwd_error1), text(dialog.getWindow().getDecorView(), R.id.textview_prompt));
        // After the 2 s error prompt the input layout is shown again, so only the confirm field
        // needs correcting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_input).getVisibility());
        ((EditText) dialog.findViewById(R.id.edittext_confirm)).setText("456");
        // The earlier steps reboot the camera and restart it on HTTPS, so the press waits until
        // the camera reports CONNECTED again.
        wait_for(() -> cam.status() == IPCam.CONN_STATUS.CONNECTED);
        assertTrue(press(dialog, R.id.button_set, list.getString(R.string.set_pwd_ok)));
        assertEquals("456", params.get("pwd1"));
        assertEquals("456", stored(ID).getPwd());
    }

    @Test
    public void requestsToAnUnconnectedCameraAreRefusedAtOnce() throws Exception {
        // SET-2 is added with an empty password and no server is started for it, so it stays
        // unconnected.
        add("SET-2", "Attic", "");
        // The rows that need a connection do nothing and leave the menu open.
        AlertDialog menu = open("SET-2", R.id.cam_item_advanced);
        for (int setting : new int[] {R.id.ptz_set, R.id.internet_set, R.id.push_language_set,
                R.id.user_set, R.id.upgrade_set, R.id.reboot_set, R.id.factory_set}) {
            // For each of these rows, click returns the same menu dialog: no new dialog is shown
            // and no activity is started.
            assertSame(menu, click(menu.findViewById(setting)));
            assertTrue(menu.isShowing());
            assertNull(shadowOf(list).getNextStartedActivity());
        }
        menu.dismiss();

        AlertDialog alarm = open("SET-2", R.id.cam_item_alarm);
        // The alarm dialog shows failed_set_camera at once and closes after 2 s.
        assertEquals(list.getString(R.string.failed_set_camera), text(alarm.getWindow().getDecorView(), R.id.textview_prompt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(alarm.isShowing());
        AlertDialog rename = click(open("SET-2", R.id.cam_item_advanced).findViewById(R.id.camera_name_set));
        ((EditText) rename.findViewById(R.id.edittext_input)).setText("Loft");
        assertTrue(press(rename, R.id.button_set, list.getString(R.string.failed_rename_camera)));
        // The failed rename leaves the stored alias unchanged.
        assertEquals("Attic", stored("SET-2").getAlias());

        // The camera goes while its menu is open: the security row then opens nothing.
        menu = open("SET-2", R.id.cam_item_advanced);
        // Removing the camera from the manager while its menu is open makes the security row's
        // dialog fail to show.
        IPCamMgr.remove_camera("SET-2");
        assertFalse(click(menu.findViewById(R.id.safe_set)).isShowing());
    }
}
