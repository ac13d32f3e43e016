/*
 * Tests Storage, whose static state holds users, per-user camera and collection lists, settings
 * and album files. A later init must rebuild the same data from disk. reset_statics uses
 * reflection to return each non-final static of Storage to a first value, optionally calling init,
 * which simulates a new process. start_as_app then runs the application's onCreate on that reset
 * state before each test. The tests cover persistence, user ordering and removal, merges with
 * server lists, the uccam mode, behaviour before init or without a current user, and listing and
 * deleting records.
 */
package com.obnolor.storage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.obnolor.webservice.WebService;
import com.obtevel.ObnoLorApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    // A fresh process: Storage's statics back to their first values; init only when asked.
    public static void reset_statics(Context context, boolean init) throws Exception {
        // getDeclaredFields returns only fields declared by Storage itself, so inherited statics
        // keep their values.
        for (Field f : Storage.class.getDeclaredFields()) {
            // Final statics are skipped because reflection cannot assign a static final field.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Each field gets a fresh value by type: "" for String, false for boolean, a new empty
            // list for ArrayList and a new GLOBAL_INI_BEAN; any other type gets null.
            f.set(null, t == String.class ? "" : t == boolean.class ? Boolean.FALSE
                    : t == ArrayList.class ? new ArrayList<Object>()
                    : t == GLOBAL_INI_BEAN.class ? new GLOBAL_INI_BEAN() : null);
        }
        if (init)
            Storage.init(context);
    }

    // The app's start in a fresh process, on this test's folders (statics outlive a test).
    public static void start_as_app(Application app) throws Exception {
        reset_statics(app, false);
        // onCreate runs on the reset statics, so each test starts as the app would on launch
        // rather than with state left over from an earlier test.
        app.onCreate();
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        start_as_app(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
    }

    private static CAMERA_INFO camera(String id, String alias, int model, String user) {
        CAMERA_INFO c = new CAMERA_INFO();
        c.setId(id);
        c.setAlias(alias);
        c.setModel(model);
        c.setUser(user);
        // The password is derived from the id so it can be checked after a reload.
        c.setPwd("p-" + id);
        return c;
    }

    private static Storage.COLLECTION_INFO collection(String id, String alias) {
        Storage.COLLECTION_INFO c = new Storage.COLLECTION_INFO();
        c.collection_id = id;
        c.alias = alias;
        return c;
    }

    @Test
    public void storageKeptAcrossFreshInit() throws Exception {
        CAMERA_INFO cam = camera("CAM-A", "Door", 1, "admin");
        // An 8x6 cover lets the reloaded camera be identified by the cover's width of 8.
        cam.SetCover(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        Storage.add_camera(cam);
        Storage.update_camera_stream("CAM-A", 2);
        Storage.save_cameras();
        Storage.add_collection(collection("S1", "Shop"));
        Storage.update_collection_pwd("S1", "spwd");
        Storage.set_push_mode(Storage.PUSH_MODE.NEVER);
        Storage.set_forbidden_with_mobile(true);
        // The 3-byte file written into the album folder is later listed with size 3.
        Storage.write_jpg_file(new byte[] {1, 2, 3}, Storage.get_album_folder("CAM-A") + "/s.jpg");

        // After the simulated restart no user is current. Push mode and the mobile-data flag come
        // back from disk, and the first stored user is marked latest.
        reset_statics(context, true);
        assertEquals("", Storage.get_current_user_id());
        assertEquals(Storage.PUSH_MODE.NEVER, Storage.push_mode());
        assertTrue(Storage.forbidden_with_mobile());
        assertTrue(Storage.get_users_info().get(0).getLatest());
        // The camera list belongs to the current user, so one must be set before get_cameras
        // returns the saved camera.
        Storage.set_current_user(ObnoLorApplication.OFFLINE_USER_ID);
        CAMERA_INFO back = Storage.get_cameras().get(0);
        assertEquals(Arrays.asList("CAM-A", "Door", 1, "admin", "p-CAM-A", 2, 8),
                Arrays.asList(back.getId(), back.getAlias(), back.getModel(), back.getUser(), back.getPwd(),
                        back.get_stream(), back.GetCover().getWidth()));
        assertEquals("spwd", Storage.get_collections().get(0).pwd);
        assertEquals(3, Storage.get_local_records_list("CAM-A").get(0).getSize());
    }

    @Test
    public void updateUserMovesToEndAndKeepsOneLatest() throws Exception {
        // Trace: "offline" already exists from app start; "a" is added, then "q", then "a" is
        // updated. The update moves "a" to the end and makes it the only latest user. It takes the
        // new alias and user type but keeps the first name and password.
        Storage.update_user("a", "name-a", "pwd-a", Storage.ACCOUNT_USER, "A");
        Storage.update_user("q", "open-q", "token-q", Storage.QQ_USER, "Q");
        Storage.update_user("a", "other", "other", Storage.OFFLINE_USER, "A2");

        ArrayList<USER_INFO> users = Storage.get_users_info();
        assertEquals("offline,q,a", users.get(0).getId() + "," + users.get(1).getId() + "," + users.get(2).getId());
        assertEquals("false,false,true", users.get(0).getLatest() + "," + users.get(1).getLatest() + ","
                + users.get(2).getLatest());
        USER_INFO a = users.get(2);
        assertEquals(Arrays.asList("A2", "name-a", "pwd-a", Storage.OFFLINE_USER),
                Arrays.asList(a.getAlias(), a.getName(), a.getPwd(), a.getUserType()));
        assertEquals("open-q", users.get(1).getOpenID());
        assertEquals("token-q", users.get(1).getAccessToken());

        // clear_user_latest is saved, so after the reload no user is latest.
        Storage.clear_user_latest();
        reset_statics(context, true);
        assertEquals(3, Storage.get_users_info().size());
        for (USER_INFO u : Storage.get_users_info())
            assertFalse(u.getLatest());
    }

    @Test
    public void removeUserClearsCurrentListsAndFiles() throws Exception {
        Storage.update_user("other", "n", "p", Storage.ACCOUNT_USER, "O");
        Storage.add_camera(camera("CAM-R", "R", 0, "admin"));
        Storage.save_cameras();
        Storage.add_collection(collection("S2", "Two"));
        File clip = new File(Storage.get_album_folder("CAM-R"), "c.avi");
        FileSystemObject.write_file(new byte[10], clip.getPath());

        // After "other" is removed, "offline" is the current user and still has its one camera.
        Storage.remove_user("other");
        assertEquals("offline", Storage.get_current_user_id());
        assertEquals(1, Storage.get_cameras().size());

        // Removing the current offline user clears the current id and both lists, and deletes the
        // camera's album files. Re-adding offline afterwards shows none of its cameras were kept.
        Storage.remove_user("offline");
        assertEquals("", Storage.get_current_user_id());
        assertTrue(Storage.get_cameras().isEmpty());
        assertTrue(Storage.get_collections().isEmpty());
        assertFalse(clip.exists());
        Storage.update_user("offline", "", "", Storage.OFFLINE_USER, "offline");
        Storage.set_current_user("offline");
        assertTrue(Storage.get_cameras().isEmpty());
    }

    @Test
    public void mergeCamerasChangesAddsAndDrops() throws Exception {
        Storage.add_camera(camera("KEEP", "old", 2, "u"));
        Storage.add_camera(camera("DROP", "d", 0, "u"));
        WebService.SERVICE_CAMERA_INFO keep = new WebService.SERVICE_CAMERA_INFO();
        keep.id = "KEEP";
        keep.alias = "new";
        keep.obj_id = "obj-k";
        keep.https = true;
        keep.user = "server-user";
        WebService.SERVICE_CAMERA_INFO added = new WebService.SERVICE_CAMERA_INFO();
        added.id = "NEW";
        added.alias = "N";
        added.model = "x";
        added.pwd = "ignored";
        // Trace of the merge: KEEP takes alias, obj_id and https from the server but keeps its
        // local model 2, user "u" and password. NEW is added with model 0, user "admin" and an
        // empty password, ignoring the server's "x" and "ignored". DROP, absent from the server
        // list, is removed.
        ArrayList<WebService.SERVICE_CAMERA_INFO> server = new ArrayList<>(Arrays.asList(keep, added));

        assertTrue(Storage.merge_cameras(server));
        // The merge returns true only when something changed, so repeating the same list returns
        // false. The reload shows the result was saved.
        assertFalse(Storage.merge_cameras(server));
        reset_statics(context, true);
        Storage.set_current_user("offline");
        ArrayList<CAMERA_INFO> cams = Storage.get_cameras();
        assertEquals(2, cams.size());
        CAMERA_INFO k = cams.get(0), n = cams.get(1);
        assertEquals(Arrays.asList("KEEP", "new", "obj-k", true, 2, "u", "p-KEEP"),
                Arrays.asList(k.getId(), k.getAlias(), k.getObj_id(), k.getHttps(), k.getModel(), k.getUser(), k.getPwd()));
        assertEquals(Arrays.asList("NEW", 0, "admin", ""), Arrays.asList(n.getId(), n.getModel(), n.getUser(), n.getPwd()));
        // An empty server list drops every camera and counts as a change.
        assertTrue(Storage.merge_cameras(new ArrayList<WebService.SERVICE_CAMERA_INFO>()));
        assertTrue(Storage.get_cameras().isEmpty());
    }

    @Test
    public void mergeCollectionsChangesAddsDropsAndNotifies() {
        final int[] calls = {0};
        Storage.set_collections_changed_listener(() -> calls[0]++);
        Storage.add_collection(collection("C1", "a"));
        Storage.add_collection(collection("C2", "b"));
        Storage.update_collection_pwd("C1", "kept");
        // The counter is cleared after setup, so only notifications from the merges are counted.
        calls[0] = 0;
        WebService.SERVICE_COLLECTION_INFO c1 = new WebService.SERVICE_COLLECTION_INFO();
        c1.collection_id = "C1";
        c1.alias = "renamed";
        c1.cover_url = "http://127.0.0.1/c1.jpg";
        WebService.SERVICE_COLLECTION_INFO c3 = new WebService.SERVICE_COLLECTION_INFO();
        c3.collection_id = "C3";
        c3.alias = "three";
        ArrayList<WebService.SERVICE_COLLECTION_INFO> server = new ArrayList<>(Arrays.asList(c1, c3));

        assertTrue(Storage.merge_collections(server));
        assertFalse(Storage.merge_collections(server));
        // One notification for the two merges: only the merge that changed something notifies.
        assertEquals(1, calls[0]);
        ArrayList<Storage.COLLECTION_INFO> list = Storage.get_collections();
        assertEquals(2, list.size());
        // C1 takes the server's alias and cover URL but keeps its local password. C3 is added with
        // user "guest", and C2 is dropped.
        assertEquals(Arrays.asList("renamed", "http://127.0.0.1/c1.jpg", "kept"),
                Arrays.asList(list.get(0).alias, list.get(0).cover_url, list.get(0).pwd));
        assertEquals(Arrays.asList("C3", "guest"), Arrays.asList(list.get(1).collection_id, list.get(1).user));
    }

    @Test
    public void uccamKeepsItsOwnListWithoutUserSavedAtOnce() throws Exception {
        reset_statics(context, true);
        // In uccam mode the camera list does not need a current user. Changes are saved at once,
        // without save_cameras, and the camera's album path contains "uccam" while its alarm
        // folder is "".
        Storage.uccam = true;
        Storage.add_camera(camera("UC-1", "uc", 0, "admin"));
        Storage.update_camera_alias("UC-1", "renamed");
        String folder = Storage.get_album_folder("UC-1");
        assertTrue(folder.contains("uccam"));
        assertEquals("", Storage.get_alarm_folder("UC-1", "1"));

        reset_statics(context, true);
        // After the restart no user is current, so the normal list is empty while the uccam list
        // still holds the renamed camera.
        assertTrue(Storage.get_cameras().isEmpty());
        Storage.uccam = true;
        assertEquals("renamed", Storage.get_cameras().get(0).getAlias());
        Storage.uccam = false;
        Storage.set_current_user("offline");
        assertTrue(Storage.get_cameras().isEmpty());
        Storage.add_camera(camera("AC-1", "ac", 0, "admin"));
        // Outside uccam mode nothing calls save_cameras, so this rename never reaches disk, and
        // the offline user's list is empty again after the next restart.
        Storage.update_camera_alias("AC-1", "unsaved");
        assertNotEquals(folder, Storage.get_album_folder("UC-1"));

        reset_statics(context, true);
        Storage.set_current_user("offline");
        assertTrue(Storage.get_cameras().isEmpty());
        Storage.uccam = true;
        // Removing the uccam camera deletes its album folder and its saved entry.
        Storage.remove_camera("UC-1");
        assertFalse(new File(folder).exists());
        reset_statics(context, true);
        Storage.uccam = true;
        assertTrue(Storage.get_cameras().isEmpty());
    }

    @Test
    public void guardsBeforeInitAndWithoutUser() throws Exception {
        // Before init, updating users and adding cameras change nothing, and folder and record
        // queries return "" or empty.
        reset_statics(context, false);
        Storage.update_user("u", "", "", Storage.OFFLINE_USER, "u");
        assertTrue(Storage.get_users_info().isEmpty());
        Storage.add_camera(camera("G-1", "g", 0, "admin"));
        assertTrue(Storage.get_cameras().isEmpty());
        assertEquals("", Storage.get_album_folder("G-1"));
        assertTrue(Storage.get_local_records_list("G-1").isEmpty());

        // After init but with no current user, adds are still ignored and merge_cameras returns
        // false. Folders are "", and setting an unknown user id leaves no current user.
        Storage.init(context);
        Storage.add_camera(camera("G-1", "g", 0, "admin"));
        Storage.add_collection(collection("G-C", "g"));
        assertTrue(Storage.get_cameras().isEmpty());
        assertTrue(Storage.get_collections().isEmpty());
        assertFalse(Storage.merge_cameras(new ArrayList<WebService.SERVICE_CAMERA_INFO>()));
        assertEquals("", Storage.get_album_folder("G-1"));
        assertEquals("", Storage.get_alarm_folder("G-1", "1"));
        Storage.set_current_user("nobody");
        assertEquals("", Storage.get_current_user_id());
    }

    @Test
    public void recordsListedNewestFirstAndDeleted() throws Exception {
        Storage.add_camera(camera("REC", "r", 0, "admin"));
        String folder = Storage.get_album_folder("REC");
        FileSystemObject.write_file(new byte[5], folder + "/old.jpg");
        FileSystemObject.write_file(new byte[7], folder + "/new.avi");
        // Modification times are set so that new.avi is newer than old.jpg. The list is newest
        // first, marks the jpg as an image and the avi as not, and skips the subfolder and the
        // alarm file.
        new File(folder + "/old.jpg").setLastModified(1_600_000_000_000L);
        new File(folder + "/new.avi").setLastModified(1_700_000_000_000L);
        new File(folder, "sub").mkdirs();
        String alarm = Storage.get_alarm_folder("REC", "1700000000");
        FileSystemObject.write_file(new byte[1], alarm + "/a.jpg");

        ArrayList<ALBUM_ITEM> items = Storage.get_local_records_list("REC");
        assertEquals(2, items.size());
        assertEquals(Arrays.asList(false, 7L, 1_700_000_000_000L, true, 5L),
                Arrays.asList(items.get(0).getImage(), items.get(0).getSize(), items.get(0).getDate().getTime(),
                        items.get(1).getImage(), items.get(1).getSize()));

        Storage.delete_local_records_list("REC");
        assertTrue(Storage.get_local_records_list("REC").isEmpty());
        Storage.delete_alarm_folder();
        assertFalse(new File(alarm).exists());
    }
}
