/*
 * Tests the collection screens against a local cloud server that is started before each test and
 * stopped after it. Cameras are shared through WebService to get share ids and cover URLs, and
 * collections are put straight into Storage. The tests then drive CollectionListActivity,
 * AddCollectionModelActivity and the connect dialog, checking prompts and Storage. Prompts are
 * read by view id and compared with the app's strings. Result prompts stay on screen for 2 s, so
 * idle_2s moves the main looper past them. Tests that stop the cloud midway set the field to null.
 */
package com.obtevel;

import static com.obtevel.CloudTestSupport.*;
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
import android.widget.TextView;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;
import com.obtevel.function.CollectionLiveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Handle of the running cloud server; it is null once a test has stopped it itself.
     */
    private Object cloud;

    @Before
    public void setUp() throws Exception {
        // Storage's lists are static and outlive a test.
        for (Storage.COLLECTION_INFO c : new java.util.ArrayList<>(Storage.get_collections()))
            Storage.remove_collection(c.collection_id);
        // start_cloud listens on the port of the app's web_service_url, so WebService calls reach
        // it.
        cloud = start_cloud();
    }

    @After
    public void tearDown() throws Exception {
        stop(cloud);
    }

    /**
     * Builds a collection record and adds it to Storage, so any list opened afterwards shows it;
     * returns the record.
     */
    private static Storage.COLLECTION_INFO collection(String id, String alias, String cover_url, boolean valid) {
        Storage.COLLECTION_INFO c = new Storage.COLLECTION_INFO();
        c.collection_id = id;
        c.alias = alias;
        c.cover_url = cover_url;
        c.valid = valid;
        Storage.add_collection(c);
        return c;
    }

    /**
     * Advances the main looper by 2 s, the time a result prompt stays before the dialog changes or
     * closes.
     */
    private static void idle_2s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void listShowsCoversAndInvalidOnesAndAddOpensTheDialogScreen() throws Exception {
        // Element 0 of share's result is the share id.
        String a = share("CAMA")[0];
        String b = share("CAMB")[0];
        collection(a, "CAMA", cover_url(a), true);
        collection(b, "CAMB", cover_url(b), true);
        // The invalid entry, stored with valid false and no cover, is shown with the
        // invalid_collection text instead of its alias.
        collection("INVALIDINVALID00", "gone", "", false);
        // B's share ends, so its cover can no longer be had.
        WebService_disshare("CAMB");

        CollectionListActivity activity = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.collection_list);
        // Waits until all three rows exist and both cover images are visible. Rows follow
        // insertion order: A, then B, then the invalid entry.
        wait_for(() -> list.getChildCount() == 3
                && list.getChildAt(1).findViewById(R.id.collection_item_img).getVisibility() == View.VISIBLE
                && list.getChildAt(0).findViewById(R.id.collection_item_img).getVisibility() == View.VISIBLE);
        ImageView cover = list.getChildAt(0).findViewById(R.id.collection_item_img);
        assertEquals("CAMA", ((TextView) list.getChildAt(0).findViewById(R.id.collection_item_name)).getText().toString());
        // A's cover loads as a 160-pixel-wide bitmap, while B's ended share leaves the
        // camera_defaut drawable.
        assertEquals(160, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        ImageView failed = list.getChildAt(1).findViewById(R.id.collection_item_img);
        assertEquals(R.drawable.camera_defaut, shadowOf(failed.getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.invalid_collection),
                ((TextView) list.getChildAt(2).findViewById(R.id.collection_item_name)).getText().toString());

        activity.findViewById(R.id.add_collection_view).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCollectionModelActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Ends the share of obj_id through WebService and waits for the callback. The error argument
     * is not checked.
     */
    private static void WebService_disshare(String obj_id) throws InterruptedException {
        final boolean[] done = {false};
        com.obnolor.webservice.WebService.disshare_camera(obj_id, error -> done[0] = true);
        wait_for(() -> done[0]);
    }

    @Test
    public void addCollectionChecksTheIdAndStoresAGoodOne() throws Exception {
        String a = share("CAMA")[0];
        AddCollectionModelActivity activity = Robolectric.buildActivity(AddCollectionModelActivity.class).setup().get();
        // The add screen shows its dialog during setup, so the latest dialog is the one to drive.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText id = d.findViewById(R.id.edittext_id);
        View add = d.findViewById(R.id.button_connect_camera);
        assertEquals(str(R.string.share_id_input_tips), text(d, R.id.textview_prompt));

        // SHORT is rejected with error_share_id, and after 2 s the id field is visible again.
        id.setText("SHORT");
        add.performClick();
        assertEquals(str(R.string.error_share_id), text(d, R.id.textview_prompt));
        idle_2s();
        assertEquals(View.VISIBLE, id.getVisibility());

        // A 16-character id that was never shared gets invalid_collection from the cloud; 2 s
        // later the prompt returns to the input tip.
        id.setText("UNKNOWNUNKNOWN16");
        add.performClick();
        wait_for(() -> text(d, R.id.textview_prompt).equals(str(R.string.invalid_collection)));
        idle_2s();
        assertEquals(str(R.string.share_id_input_tips), text(d, R.id.textview_prompt));

        id.setText(a);
        add.performClick();
        wait_for(() -> text(d, R.id.textview_prompt).equals(str(R.string.add_collection_camera_success)));
        Storage.COLLECTION_INFO stored = Storage.get_collections().get(0);
        assertEquals(a, stored.collection_id);
        assertEquals("CAMA", stored.alias);
        // The stored record takes its alias and cover URL from the cloud's answer for the share.
        assertEquals(cover_url(a), stored.cover_url);
        idle_2s();
        assertFalse(d.isShowing());
        // 2 s after success the dialog closes and the add activity finishes.
        assertTrue(activity.isFinishing());

        // The cloud is gone: the request fails and the id can be typed again.
        stop(cloud);
        cloud = null;
        // A second add screen is set up and its dialog is taken from ShadowDialog, as before.
        Robolectric.buildActivity(AddCollectionModelActivity.class).setup();
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d2.findViewById(R.id.edittext_id)).setText("ABCDEFGHIJKLMNOP");
        d2.findViewById(R.id.button_connect_camera).performClick();
        wait_for(() -> text(d2, R.id.textview_prompt).equals(str(R.string.add_collection_camera_failed)));
        idle_2s();
        assertEquals(View.VISIBLE, d2.findViewById(R.id.edittext_id).getVisibility());
        // The failed add stores nothing, so only the earlier collection remains.
        assertEquals(1, Storage.get_collections().size());
    }

    @Test
    public void deleteCollection() throws Exception {
        collection("ABCDEFGHIJKLMNOP", "CAMA", "", true);
        CollectionListActivity activity = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.collection_list);
        wait_for(() -> list.getChildCount() == 1);
        // The row's delete button opens a confirmation dialog; its confirm button reuses the
        // button_connect_camera id.
        list.getChildAt(0).findViewById(R.id.collection_delete).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.sure_delete_collection), text(d, R.id.textview_prompt));
        d.findViewById(R.id.button_connect_camera).performClick();
        // The prompt, Storage and the list adapter all change at once, with no waiting.
        assertEquals(str(R.string.delete_collection_ok), text(d, R.id.textview_prompt));
        assertTrue(Storage.get_collections().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        idle_2s();
        assertFalse(d.isShowing());
    }

    @Test
    public void openingAnEndedShareOrWithoutTheCloudFails() throws Exception {
        String a = share("CAMA")[0];
        collection(a, "CAMA", "", true);
        WebService_disshare("CAMA");
        CollectionListActivity activity = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.collection_list);
        wait_for(() -> list.getChildCount() == 1);
        // Clicking an entry whose share has ended shows invalid_collection and marks the stored
        // collection invalid.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        wait_for(() -> text(d, R.id.textview_prompt).equals(str(R.string.invalid_collection)));
        assertFalse(Storage.get_collections().get(0).valid);
        idle_2s();
        assertFalse(d.isShowing());
        // An invalid collection no longer opens.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A second click shows no new dialog: the latest dialog is still d.
        assertSame(d, ShadowDialog.getLatestDialog());

        stop(cloud);
        cloud = null;
        // The entry is marked valid again so that the click sends a request; with the cloud down
        // it fails with failed_to_get_collection_camera.
        Storage.update_collection_valid(a, true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        wait_for(() -> text(d2, R.id.textview_prompt).equals(str(R.string.failed_to_get_collection_camera)));
    }

    @Test
    public void openCollectionAsksAgainOnAWrongPasswordPlaysAndClosesWhenTheCameraIsGone() throws Exception {
        Object camera = CameraTestSupport.start("COL-1,Porch,admin,123,0");
        try {
            // The owner shares the camera with a guest password.
            Map<String, String> params = CameraTestSupport.params(camera, "COL-1");
            params.put("group2", "1");
            params.put("pwd2", "guestpw");
            String a = share("COL-1")[0];
            collection(a, "Porch", "", true);

            CollectionListActivity activity = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.collection_list);
            wait_for(() -> list.getChildCount() == 1);
            // Closed before the camera's id comes back: the answer is dropped and nothing connects.
            list.performItemClick(list.getChildAt(0), 0, 0);
            // The first dialog is cancelled and pending main-looper work is run. A successful
            // result is then delivered by hand, and the dialog must ignore it, so no disposable
            // camera exists.
            CameraCollectionConnectDialog closed = (CameraCollectionConnectDialog) ShadowDialog.getLatestDialog();
            closed.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            closed.on_get_collection_camera_result(WebService.ERROR.NO_ERROR, "COL-1", false);
            assertNull(IPCamMgr.get_disposable_camera());

            list.performItemClick(list.getChildAt(0), 0, 0);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(str(R.string.getting_collection_camera), text(d, R.id.textview_prompt));
            // The collection has no stored password, so the first attempt is refused and leaves 2
            // retries. The connection is made as the guest user.
            String retries2 = String.format(str(R.string.badauth_detail1), 2);
            wait_for(() -> text(d, R.id.textview_prompt).equals(retries2));
            assertEquals("guest", IPCamMgr.get_disposable_camera().user());

            EditText pwd = d.findViewById(R.id.edittext_pwd);
            pwd.setText("nope");
            d.findViewById(R.id.button_connect_camera).performClick();
            String retries1 = String.format(str(R.string.badauth_detail1), 1);
            // A wrong password lowers the count to 1; the right one closes the dialog.
            wait_for(() -> text(d, R.id.textview_prompt).equals(retries1));
            pwd.setText("guestpw");
            d.findViewById(R.id.button_connect_camera).performClick();
            wait_for(() -> !d.isShowing());
            // The accepted password is saved into the collection, and the live screen is started.
            assertEquals("guestpw", Storage.get_collections().get(0).pwd);
            Intent live = shadowOf(activity).getNextStartedActivity();
            assertEquals(CollectionLiveActivity.class.getName(), live.getComponent().getClassName());

            ActivityController<CollectionLiveActivity> controller = Robolectric.buildActivity(CollectionLiveActivity.class, live).setup();
            IPCamVideoView view = controller.get().findViewById(R.id.collection_video_view);
            wait_for(() -> view.get_bitmap() != null);
            // The live screen gets a frame, and the disposable camera reports its video as
            // PLAYING.
            assertEquals(IPCam.PLAY_STATUS.PLAYING, IPCamMgr.get_disposable_camera().video_status());

            // vanish takes COL-1 off the server while it plays. The live screen then shows
            // CameraDisconnectedDialog and is finishing 2 s later.
            CameraTestSupport.vanish(camera, "COL-1");
            wait_for(() -> ShadowDialog.getLatestDialog() instanceof CameraDisconnectedDialog);
            assertEquals(str(R.string.camera_disconnected),
                    text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.textview_prompt));
            idle_2s();
            assertTrue(controller.get().isFinishing());
            // Once the activity has been paused, stopped and destroyed, the manager no longer
            // holds a disposable camera.
            controller.pause().stop().destroy();
            assertNull(IPCamMgr.get_disposable_camera());
        } finally {
            // The camera server is stopped here even when an assertion fails, because it is not
            // part of tearDown.
            CameraTestSupport.stop(camera);
        }
    }
}
