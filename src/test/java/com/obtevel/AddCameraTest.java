/*
 * Drives the add-camera screens in Robolectric against a stub network of four cameras. The flows
 * covered are choosing Wi-Fi or cable, sending Wi-Fi settings through a camera's access-point
 * list, LAN search with rescans and the add dialog, and manual entry by id. setUp adds ADD-USED to
 * the list and waits until all four stub cameras are discovered. tearDown stops the stub and
 * forgets the cameras added. The helpers click views, idle the main looper so lists and dialogs
 * are built, and return the next started Intent or the latest dialog.
 */
package com.obtevel;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static com.obnolor.util.WifiTest.ap;
import static com.obtevel.mainframe.CamListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obtevel.mainframe.CamListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    private static final String NEW = "ADD-NEW";
    private Object stub;

    // The car camera and one already in the list are on the LAN too; both stay hidden.
    @Before
    public void setUp() throws Exception {
        // Each stub entry gives id, alias, user and password, then a number.
        stub = CameraTestSupport.start("MEIXIN-H500-ID,TIMEFLYS CAR,admin,,0", "ADD-USED,Used,admin,,0",
                NEW + ",Porch,admin,pw1,0", "ADD-GONE,Gone,admin,,0");
        add("ADD-USED", "Used", "");
        wait_for(() -> IPCamMgr.get_discovered_cameras_list().size() == 4);
    }

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
        forget("ADD-USED", NEW);
    }

    private static Intent next(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Returns the Intent the click started, which the next activity is then built from.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView list(Object holder, int id) {
        // Idles the main looper first so the adapter has been filled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) (holder instanceof AlertDialog ? ((AlertDialog) holder).findViewById(id)
                : ((android.app.Activity) holder).findViewById(id));
    }

    private static AlertDialog tap(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog, which is the one this click opened when the click opens
        // one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static int position(ListView lv, String item) {
        return ((android.widget.ArrayAdapter<String>) lv.getAdapter()).getPosition(item);
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private void assertAdded(String user_pwd, int model) throws Exception {
        assertEquals(NEW, stored(NEW).getObj_id());
        assertEquals(user_pwd, stored(NEW).getUser() + "/" + stored(NEW).getPwd());
        assertEquals(model, stored(NEW).getModel());
        // Both the saved entry and the manager's camera carry NEW as their id.
        assertEquals(NEW, IPCamMgr.get_camera(NEW).obnolor_id);
    }

    @Test
    public void linkOptionsLeadToWifiOrCablePrompt() {
        CameraLinkOptionsActivity options = Robolectric.buildActivity(CameraLinkOptionsActivity.class).setup().get();
        Intent wifi = next(options, R.id.image_wifi);
        assertEquals(WifiLinkPromptActivity.class.getName(), wifi.getComponent().getClassName());
        // The Wi-Fi choice passes camera type model_0 and finishes the options screen.
        assertEquals(CameraTypeMenu.CameraType.model_0, wifi.getSerializableExtra("CameraType"));
        assertTrue(options.isFinishing());
        options = Robolectric.buildActivity(CameraLinkOptionsActivity.class).setup().get();
        assertEquals(CableLinkPromptActivity.class.getName(),
                next(options, R.id.image_ether).getComponent().getClassName());
    }

    @Test
    public void wifiLinkSendsChosenApToCameraWhichIsAdded() throws Exception {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(ap("Home", "[WPA2-PSK-CCMP][ESS]", -50), ap("Cafe", "[ESS]", -90)));
        WifiLinkPromptActivity prompt = Robolectric.buildActivity(WifiLinkPromptActivity.class).setup().get();
        AlertDialog sound = click(prompt.findViewById(R.id.button_show_ap));
        ListView aps = list(sound, R.id.listview_wifi);
        assertEquals(2, aps.getAdapter().getCount());
        // Expected icons: Home, locked WPA2 at -50, shows the full locked icon; Cafe, open at -90,
        // shows the weakest.
        int[] icons = {R.drawable.wifi_full_locked, R.drawable.wifi_10};
        for (int i = 0; i < 2; i++) {
            ImageView icon = (ImageView) aps.getAdapter().getView(i, null, aps).findViewById(R.id.wifi_signal_power);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        sound.dismiss();

        Intent intent = next(prompt, R.id.button_next);
        ScanCameraAPActivity scan = Robolectric.buildActivity(ScanCameraAPActivity.class, intent).setup().get();
        ListView cameras = list(scan, R.id.listview_camera);
        // Of the four stub cameras, the car camera and ADD-USED are hidden, leaving Porch and
        // Gone.
        assertEquals(2, cameras.getAdapter().getCount());
        AlertDialog choose = tap(cameras, position(cameras, "Porch (" + NEW + ")"));
        AlertDialog setting = tap(list(choose, R.id.listview_wifi), 0);
        // Picking access point 0, Home, closes the chooser and opens the settings dialog.
        assertFalse(choose.isShowing());
        type(setting, R.id.edittext_pwd, "secret");
        assertTrue(press(setting, R.id.button_set_wifi, scan.getString(R.string.set_camera_wifi_ok)));
        Map<String, String> params = CameraTestSupport.params(stub, NEW);
        // The camera receives Home's SSID, the typed password and the WPA2PSK ordinal.
        assertEquals("Home/secret/" + IPCam.WIFI_AUTH.WPA2PSK.ordinal(),
                params.get("wifi_ssid") + "/" + params.get("wifi_pwd") + "/" + params.get("wifi_auth"));
        assertTrue(scan.isFinishing());
        // Wi-Fi setup adds the camera as model 0 with user admin and an empty password.
        assertAdded("admin/", 0);

        // A camera gone before it answers: the send times out, nothing is added.
        scan = Robolectric.buildActivity(ScanCameraAPActivity.class, intent).setup().get();
        cameras = list(scan, R.id.listview_camera);
        // NEW is now in the list, so only Gone is offered. Row 1 of its access-point list is Cafe.
        assertEquals(1, cameras.getAdapter().getCount());
        setting = tap(list(tap(cameras, position(cameras, "Gone (ADD-GONE)")), R.id.listview_wifi), 1);
        CameraTestSupport.vanish(stub, "ADD-GONE");
        assertTrue(press(setting, R.id.button_set_wifi, scan.getString(R.string.failed_set_camera_wifi)));
        assertFalse(scan.isFinishing());
        assertNull(stored("ADD-GONE"));
        assertNull(IPCamMgr.get_camera("ADD-GONE"));
    }

    @Test
    public void lanSearchHidesCarAndUsedExpandsRescansAndCableDialogAdds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanCameraActivity.class).putExtra("fromlist", true);
        ScanCameraActivity search = Robolectric.buildActivity(ScanCameraActivity.class, intent).setup().get();
        // Two seconds of looper time let the search finish, which hides the animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, search.findViewById(R.id.animLayout).getVisibility());
        ListView cameras = list(search, R.id.listView1);
        assertEquals(2, cameras.getAdapter().getCount());
        CameraTestSupport.vanish(stub, "ADD-GONE");
        wait_for(() -> !IPCamMgr.get_discovered_cameras_list().containsKey("ADD-GONE"));
        // The rescan shows the animation again and, once finished, no longer lists the vanished
        // ADD-GONE.
        search.findViewById(R.id.add_type_button).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.animLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, cameras.getAdapter().getCount());

        CableLinkPromptActivity prompt = Robolectric.buildActivity(CableLinkPromptActivity.class).setup().get();
        intent = next(prompt, R.id.button_next);
        // The cable prompt starts the search with fromlist false and finishes itself.
        assertFalse(intent.getBooleanExtra("fromlist", true));
        assertTrue(prompt.isFinishing());
        search = Robolectric.buildActivity(ScanCameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cameras = list(search, R.id.listView1);
        assertEquals(1, cameras.getAdapter().getCount());
        View row = cameras.getAdapter().getView(0, null, cameras);
        assertEquals(NEW, text(row, R.id.cam_searched_id));
        row.findViewById(R.id.camlist_item_more).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.search_camera_more).getVisibility());
        // The stub cameras answer from the local address, shown in the expanded row details.
        assertEquals("127.0.0.1", text(row, R.id.search_camera_ipaddress_value));

        AlertDialog dialog = tap(cameras, 0);
        type(dialog, R.id.edittext_pwd, "pw1");
        dialog.findViewById(R.id.button_add).performClick();
        assertTrue(search.isFinishing());
        // A camera added from the search dialog is saved as model 1 with the typed password, and
        // it then connects.
        assertAdded("admin/pw1", 1);
        wait_for(() -> IPCamMgr.get_camera(NEW).status() == IPCam.CONN_STATUS.CONNECTED);
    }

    @Test
    public void manualAddIgnoresEmptyIdThenAddsCameraThatConnectsInList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanCameraActivity.class).putExtra("fromlist", false);
        ScanCameraActivity search = Robolectric.buildActivity(ScanCameraActivity.class, intent).setup().get();
        AddCameraByManualActivity manual = Robolectric.buildActivity(AddCameraByManualActivity.class,
                next(search, R.id.search_button)).setup().get();
        // With the id field empty, pressing add shows the failure toast. Nothing is saved, no
        // camera with an empty id is created, and the screen stays open.
        int stored = Storage.get_cameras().size();
        manual.findViewById(R.id.button_add).performClick();
        assertEquals(manual.getString(R.string.failed_add_camera), ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
        assertEquals(stored, Storage.get_cameras().size());
        assertNull(IPCamMgr.get_camera(""));

        ((EditText) manual.findViewById(R.id.edittext_id)).setText(" " + NEW + " ");
        ((EditText) manual.findViewById(R.id.edittext_pwd)).setText("pw1");
        manual.findViewById(R.id.button_add).performClick();
        assertTrue(manual.isFinishing());
        assertAdded("admin/pw1", 1);
        CamListActivity list = open_list(NEW);
        // No alias was typed, and the list row shows the alias "Porch" that the stub announced for
        // this camera.
        assertEquals("Porch", text(row(list, NEW), R.id.cam_item_alias));
    }
}
