/*
 * Robolectric tests of the album screens. Each test registers cameras, writes image and clip files
 * with set modification times into a camera's album folder, then builds AlbumActivity and, from
 * its row click, AlbumFileListActivity, checking rows, delete dialogs, the viewer intent and the
 * result passed back. The helpers work together: add_camera returns the folder that write fills,
 * jpeg supplies decodable image bytes, and row lays a list out before text reads one field of a
 * row. setUp hands the Robolectric application to StorageTest.start_as_app before each test.
 */
package com.obtevel.mainframe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.FileSystemObject;
import com.obnolor.storage.Storage;
import com.obnolor.storage.StorageTest;
import com.obtevel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() throws Exception {
        StorageTest.start_as_app(RuntimeEnvironment.getApplication());
    }

    // As the app adds a camera: Storage first, then the manager.
    private static String add_camera(String id, String alias) {
        // Fails the test if the manager refuses the camera. Returns the camera's album folder from
        // Storage, which write uses as the parent directory.
        CAMERA_INFO info = new CAMERA_INFO();
        info.setId(id);
        info.setObj_id(id);
        info.setAlias(alias);
        info.setUser("admin");
        Storage.add_camera(info);
        Storage.save_cameras();
        assertTrue(IPCamMgr.add_camera(id, alias, "admin", "", false));
        return Storage.get_album_folder(id);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 16×9 JPEG, so a thumbnail can be decoded. Its length is not fixed, which is why
        // sizes are compared against image.length.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(String folder, String name, byte[] data, long time) {
        File file = new File(folder, name);
        FileSystemObject.write_file(data, file.getPath());
        // A fixed modification time makes the file order and the shown timestamp predictable. The
        // File is returned so a test can later check that it was deleted.
        file.setLastModified(time);
        return file;
    }

    private static View row(ListView list, int index) {
        // Runs pending main-thread work, then has Robolectric build the list's children. Without
        // both, getChildAt can return null or a row that has not been refreshed yet.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        return list.getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void albumCountsClipsAndImagesAndDeletesACameraAlbum() {
        // Only the first camera gets files: two .jpg and one .avi. Its row should read one clip
        // and two images, and the second row zeros.
        String folder = add_camera("ALB-1", "Front");
        add_camera("ALB-2", "Back");
        write(folder, "a.jpg", jpeg(), 1000);
        write(folder, "b.jpg", jpeg(), 2000);
        write(folder, "c.avi", new byte[100], 3000);

        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.albumlist);
        assertEquals(2, list.getAdapter().getCount());
        View front = row(list, 0);
        assertEquals("Front", text(front, R.id.album_item_name));
        assertEquals("ALB-1", text(front, R.id.album_item_id));
        assertEquals("Clips(1)  Images(2)", text(front, R.id.album_sum_text));
        assertNotNull(((ImageView) front.findViewById(R.id.album_item_img)).getDrawable());
        assertEquals("Clips(0)  Images(0)", text(row(list, 1), R.id.album_sum_text));
        // An empty album hides its delete button, and clicking its row opens nothing.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.album_delete).getVisibility());
        shadowOf(list).performItemClick(1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting the album asks through a dialog titled with the alias. OK must close it, empty
        // the folder and reset the row to zero counts with the delete button hidden again.
        front.findViewById(R.id.album_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete all files of Front?", ((TextView) dialog.findViewById(R.id.delete_album_title)).getText());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, new File(folder).list().length);
        assertEquals("Clips(0)  Images(0)", text(row(list, 0), R.id.album_sum_text));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.album_delete).getVisibility());
    }

    @Test
    public void albumFilesShowOpenInViewerAndDeleteOne() throws Exception {
        String folder = add_camera("ALB-3", "Yard");
        byte[] image = jpeg();
        // The clip is 100 000 ms newer than the image and is expected in row 0, so rows run newest
        // first.
        long t_image = 1_700_000_000_000L, t_clip = 1_700_000_100_000L;
        write(folder, "a.jpg", image, t_image);
        File clip = write(folder, "b.avi", new byte[3000], t_clip);

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        shadowOf((ListView) album.findViewById(R.id.albumlist)).performItemClick(0);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumFileListActivity.class.getName(), open.getComponent().getClassName());
        AlbumFileListActivity activity = Robolectric.buildActivity(AlbumFileListActivity.class, open).setup().get();
        assertEquals("Album of Yard", ((TextView) activity.findViewById(R.id.ivTitleName)).getText());

        ListView list = activity.findViewById(R.id.albumlist);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        View clip_row = row(list, 0), image_row = row(list, 1);
        assertEquals(format.format(new Date(t_clip)), text(clip_row, R.id.album_item_time));
        // 3000 bytes shows as "2KB": 3000 / 1024 is about 2.93, truncated to whole kilobytes. The
        // small JPEG is shown in plain bytes.
        assertEquals("2KB", text(clip_row, R.id.album_item_size));
        assertEquals(View.VISIBLE, clip_row.findViewById(R.id.album_item_img_play).getVisibility());
        assertEquals(image.length + "B", text(image_row, R.id.album_item_size));
        assertEquals(View.GONE, image_row.findViewById(R.id.album_item_img_play).getVisibility());
        ImageView thumb = image_row.findViewById(R.id.album_item_img);
        // The thumbnail bitmap is expected to be scaled to the ImageView's width, not kept at 16
        // pixels.
        assertEquals(thumb.getWidth(), ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // Drawing the image row again and again leaves no file open.
        int open_files = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            list.getAdapter().getView(1, image_row, list);
        assertTrue(new File("/proc/self/fd").list().length < open_files + 5);

        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        Uri uri = view.getData();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", uri.getScheme());
        assertEquals("com.obtevel.provider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(image.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Deleting the clip must remove the file and its row, and set result code 1 on the file
        // list activity.
        clip_row.findViewById(R.id.album_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this clip?", ((TextView) dialog.findViewById(R.id.delete_album_title)).getText());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(clip.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, shadowOf(activity).getResultCode());

        // Hands that result to AlbumActivity with the intent that opened the file list. Its first
        // row must then count only the image left.
        shadowOf(album).receiveResult(open, 1, null);
        assertEquals("Clips(0)  Images(1)", text(row((ListView) album.findViewById(R.id.albumlist), 0),
                R.id.album_sum_text));
    }
}
