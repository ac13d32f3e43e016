/*
 * Follows the path from the camera list to the camera's TF-card file list. Two record files are
 * put in a temporary folder that the camera stub is started with, and playback is chosen in the
 * row's record dialog. The resulting CamTFCardFileListActivity is checked for its rows, for a
 * delete confirmed through DeleteTfFileDialog, and for a delete the camera refuses.
 */
package com.obtevel.mainframe;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static com.obtevel.mainframe.CamListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obtevel.DeleteTfFileDialog;
import com.obtevel.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CamTFCardFileListActivityTest {
    @Rule public TemporaryFolder tf = new TemporaryFolder();
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
        forget("TF-1");
    }

    /**
     * Lays the list out at a fixed 1080×1920 so its children exist. Unlike the shared row helper,
     * it neither idles the main looper nor matches by id, only by position.
     */
    private static View row(ListView lv, int i) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1920);
        return lv.getChildAt(i);
    }

    @Test
    public void listsRecordsAndDeletesOneOnTheCamera() throws Exception {
        // The number before .avi is what the row is later expected to show as the duration in
        // seconds. 4096 bytes is expected to show as 4 KB.
        Files.write(new File(tf.getRoot(), "rec_10.avi").toPath(), new byte[4096]);
        Files.write(new File(tf.getRoot(), "rec_20.avi").toPath(), new byte[2048]);
        stub = CameraTestSupport.start("TF-1,Hall,admin,123,0," + tf.getRoot());
        add("TF-1", "Hall", "123");
        CamListActivity list = open_list("TF-1");
        // Waits for the card to be ready before the record dialog is opened.
        wait_for(() -> IPCamMgr.get_camera("TF-1").tf_status() == IPCam.TF_STATUS.READY);

        AlertDialog record = click(CamListTestSupport.row(list, "TF-1").findViewById(R.id.cam_item_record));
        record.findViewById(R.id.button_playback).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("TF-1", intent.getStringExtra("id"));
        CamTFCardFileListActivity files = Robolectric.buildActivity(CamTFCardFileListActivity.class, intent).setup().get();
        ListView lv = (ListView) files.findViewById(R.id.tf_list);
        // The list fills after setup, so its count is polled.
        wait_for(() -> lv.getAdapter().getCount() == 2);
        assertEquals("rec_10.avi", text(row(lv, 0), R.id.tf_item_name));
        // Only the end of the info line is checked, since only that part is fixed by this test's
        // data.
        assertTrue(text(row(lv, 0), R.id.tf_item_info).endsWith(", 10 s, 4 KB"));

        AlertDialog delete = click(row(lv, 0).findViewById(R.id.tf_item_delete));
        assertTrue(delete instanceof DeleteTfFileDialog);
        delete.findViewById(R.id.ok).performClick();
        wait_for(() -> lv.getAdapter().getCount() == 1);
        assertFalse(new File(tf.getRoot(), "rec_10.avi").exists());
        assertEquals("rec_20.avi", text(row(lv, 0), R.id.tf_item_name));

        // A record already gone from the card: the camera refuses, the row stays.
        new File(tf.getRoot(), "rec_20.avi").delete();
        // The file was deleted directly, so the camera's remove fails. The test then expects the
        // tf_delete_failed toast and an unchanged row count.
        click(row(lv, 0).findViewById(R.id.tf_item_delete)).findViewById(R.id.ok).performClick();
        wait_for(() -> files.getString(R.string.tf_delete_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, lv.getAdapter().getCount());
    }
}
