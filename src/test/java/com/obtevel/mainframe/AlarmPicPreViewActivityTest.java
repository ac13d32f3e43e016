/*
 * Tests the alarm picture screen for camera CAM-1 against a local cloud server that serves a
 * temporary folder holding one subfolder of JPEGs per alarm ID. alarm() fills a subfolder,
 * start_cloud() serves it on the port taken from the app's web_service_url, and open() launches
 * the screen while recording every title change, so tests can assert the whole sequence of
 * progress messages. wait_for idles the main looper until the title reaches a given text and fails
 * after ten seconds.
 */
package com.obtevel.mainframe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnolor.storage.Storage;
import com.obtevel.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AlarmPicPreViewActivityTest {
    /**
     * Fixed base time in milliseconds for the pictures' modification times; the album file names
     * checked later are derived from it.
     */
    private static final long T0 = 1700000000000L;
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so alarm folders never
     * carry over between tests.
     */
    @Rule public TemporaryFolder cloud_dir = new TemporaryFolder();
    private Object cloud;
    /**
     * Titles seen since the last open(), in order, starting with the initial one.
     */
    private final List<String> texts = new ArrayList<String>();

    // The cloud stand-in (unnamed package) on the port of the app's setting, serving cloud_dir.
    private void start_cloud() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.web_service_url)).getPort();
        // The server class sits in the unnamed package, which a named package cannot import, so it
        // is loaded and started by reflection.
        cloud = Class.forName("CloudStub").getMethod("start", int.class, String.class)
                .invoke(null, port, cloud_dir.getRoot().getPath());
    }

    @After
    public void stop_cloud() throws Exception {
        // Also called partway through emptyAndFailedLists; the null check and the reset turn the
        // later teardown call into a no-op.
        if (cloud != null)
            cloud.getClass().getMethod("stop").invoke(cloud);
        cloud = null;
    }

    // An alarm folder of the cloud with n JPEGs taken a second apart.
    private void alarm(String aid, int n) throws Exception {
        File dir = cloud_dir.newFolder(aid);
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "pic" + i + ".jpg");
            ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", f);
            // Picture i gets time T0 + i * 1000, so pic2.jpg gets T0 + 2000.
            f.setLastModified(T0 + i * 1000);
        }
    }

    // Opens the screen for camera CAM-1 and records every title text.
    private AlarmPicPreViewActivity open(String aid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmPicPreViewActivity.class)
                .putExtra("id", "CAM-1").putExtra("aid", aid);
        ActivityController<AlarmPicPreViewActivity> c = Robolectric.buildActivity(AlarmPicPreViewActivity.class, intent).create();
        AlarmPicPreViewActivity a = c.get();
        // The first title is read before the watcher is attached and before start, resume and
        // visible, so the list holds the text set during create followed by every later change.
        texts.clear();
        texts.add(title(a).getText().toString());
        title(a).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        c.start().resume().visible();
        return a;
    }

    private static TextView title(AlarmPicPreViewActivity a) {
        return (TextView) a.findViewById(R.id.title_bar_text);
    }

    private static void wait_for(AlarmPicPreViewActivity a, String text) throws InterruptedException {
        // Uses a real 10 ms sleep because the work finishes in real time, and idles the looper on
        // each round to deliver its results; on timeout the failure message includes the current
        // title.
        for (long end = System.currentTimeMillis() + 10000; !title(a).getText().toString().equals(text); Thread.sleep(10)) {
            assertTrue("title: " + title(a).getText(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alarmImagesDownloadCacheOpenAndSave() throws Exception {
        alarm("1001", 3);
        start_cloud();
        AlarmPicPreViewActivity a = open("1001");
        wait_for(a, "Download finished(3)");
        // Three images produce the list step, one progress title per image with 0 to 2 done, and
        // then the finished title with the count.
        assertEquals(Arrays.asList("Getting the image list ...", "Downloading images(0/3)...", "Downloading images(1/3)...",
                "Downloading images(2/3)...", "Download finished(3)"), texts);
        assertEquals(View.VISIBLE, a.findViewById(R.id.save_alarm_pic).getVisibility());
        // Each downloaded picture is cached as index.jpg in the alarm folder, byte for byte equal
        // to the cloud's pic0 to pic2.
        String cache = Storage.get_alarm_folder("CAM-1", "1001");
        for (int i = 0; i < 3; i++)
            assertArrayEquals(Files.readAllBytes(new File(cloud_dir.getRoot(), "1001/pic" + i + ".jpg").toPath()),
                    Files.readAllBytes(new File(cache, i + ".jpg").toPath()));

        // A tap opens the cached image in a viewer through the app's FileProvider.
        GridView grid = (GridView) a.findViewById(R.id.alarm_grid_view);
        // Idling lets the grid lay out its children before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.progress_bar).getVisibility());
        grid.getChildAt(0).findViewById(R.id.alarm_gridview_img).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.obtevel.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/0.jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        a.findViewById(R.id.save_alarm_pic).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Album names are each modification time formatted as yyyyMMddHHmmss in the default time
        // zone, then _ and the index; index 1, for example, uses T0 + 1000.
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmmss");
        for (int i = 0; i < 3; i++)
            assertTrue(new File(Storage.get_album_folder("CAM-1"), name.format(new Date(T0 + i * 1000)) + "_" + i + ".jpg").isFile());

        // A second visit takes every image from the cache.
        AlarmPicPreViewActivity again = open("1001");
        wait_for(again, "Download finished(3)");
        // With every image already cached, the progress steps are skipped, and only the list title
        // and the finished title appear.
        assertEquals(Arrays.asList("Getting the image list ...", "Download finished(3)"), texts);
    }

    @Test
    public void emptyAndFailedLists() throws Exception {
        alarm("1002", 0);
        start_cloud();
        AlarmPicPreViewActivity a = open("1002");
        // An empty list still ends in Download finished(0) and shows the save button.
        wait_for(a, "Download finished(0)");
        assertEquals(View.VISIBLE, a.findViewById(R.id.save_alarm_pic).getVisibility());

        // With the cloud stopped, fetching the list fails and the save button stays hidden.
        stop_cloud();
        a = open("1003");
        wait_for(a, "Failed to get the alarm image list");
        assertEquals(View.GONE, a.findViewById(R.id.save_alarm_pic).getVisibility());
    }
}
