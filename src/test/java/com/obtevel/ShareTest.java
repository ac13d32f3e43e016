/*
 * Runs the camera sharing screens end to end against a cloud and a camera that are started for
 * each test. The tests cover share settings saved to the camera, the screen showing the share ID,
 * URL and QR code, the screen for picking an app, and what happens with the cloud down. setUp
 * starts both services, registers camera SHR-1 in the app and blocks until the camera manager
 * reports it connected; tearDown undoes each step. Results arrive asynchronously, so tests poll
 * with wait_for, and they idle the main looper two seconds to let dialogs that close on a timer
 * finish.
 */
package com.obtevel;

import static com.obtevel.CloudTestSupport.*;
import static com.obtevel.mainframe.CamListTestSupport.add;
import static com.obtevel.mainframe.CamListTestSupport.forget;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.webservice.WebService;
import com.obtevel.sharesdk.SystemShareAppInfo;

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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every test and helper is keyed by this camera ID; params holds the values the camera
     * received and is read back after each save.
     */
    private static final String ID = "SHR-1";
    private Object cloud, camera;
    private Map<String, String> params;

    @Before
    public void setUp() throws Exception {
        cloud = start_cloud();
        // The camera line and the add call repeat the same ID, the name Hall and 123, so the app's
        // entry matches the camera that was started.
        camera = CameraTestSupport.start(ID + ",Hall,admin,123,0");
        params = CameraTestSupport.params(camera, ID);
        add(ID, "Hall", "123");
        // Settings are read from and written to the camera, so nothing runs until the manager
        // reports this ID as CONNECTED.
        wait_for(() -> IPCamMgr.get_camera(ID).status() == IPCam.CONN_STATUS.CONNECTED);
    }

    @After
    public void tearDown() throws Exception {
        // In the no-cloud test, cloud is already stopped and set to null by the time this runs.
        stop(cloud);
        CameraTestSupport.stop(camera);
        forget(ID);
    }

    /**
     * On-screen texts are compared against the app's own string resources rather than against
     * literal strings.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource ID that an ImageView's drawable was created from, so a toggle's
     * select_on state can be compared by resource.
     */
    private static int res(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the share settings screen for the test camera and returns once the share toggle is
     * clickable or the activity is finishing; either one ends the screen's start-up wait.
     */
    private static ShareActivity share_screen() throws InterruptedException {
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("ipcam_id", ID)).setup().get();
        wait_for(() -> a.findViewById(R.id.share_auth_select).isClickable() || a.isFinishing());
        return a;
    }

    // Clicks, waits for the dialog's outcome and lets it close.
    private static AlertDialog setting(View view, String... typed) throws InterruptedException {
        view.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // When values are typed, there must be at least two of them: the first goes into the first
        // password field and the second into the repeat field, and the dialog is then confirmed.
        if (typed.length > 0) {
            ((EditText) d.findViewById(R.id.edittext_pwd1)).setText(typed[0]);
            ((EditText) d.findViewById(R.id.edittext_pwd2)).setText(typed[1]);
            d.findViewById(R.id.button_sure).performClick();
        }
        // The prompt shows share_setting_save while the save runs; any other text means a success
        // or failure message has replaced it, so callers can assert on the returned dialog
        // directly.
        wait_for(() -> !text(d.getWindow().getDecorView(), R.id.textview_prompt).equals(str(R.string.share_setting_save)));
        return d;
    }

    /**
     * Advances the main looper's clock by two seconds, which runs delayed posts such as a dialog's
     * timed close without waiting in real time.
     */
    private static void idle_2s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void shareSettingsOnAudioPasswordAndOffReadBackFromCamera() throws Exception {
        ShareActivity a = share_screen();
        // The audio sharing row stays hidden until sharing itself is switched on.
        assertEquals(View.GONE, a.findViewById(R.id.audio_auth_layout).getVisibility());

        AlertDialog d = setting(a.findViewById(R.id.share_auth_select));
        assertEquals(str(R.string.share_setting_save_success), text(d.getWindow().getDecorView(), R.id.textview_prompt));
        // Switching sharing on writes 1 to group2 on the camera; the audio toggle later moves it
        // to 9, and switching sharing off writes 0.
        assertEquals("1", params.get("group2"));
        idle_2s();
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_auth_layout).getVisibility());
        // The cloud now holds a share for this camera; its ID is kept so the test can later prove
        // that switching off revokes it.
        String share_id = share(ID)[0];

        setting(a.findViewById(R.id.audio_auth_select));
        assertEquals("9", params.get("group2"));
        idle_2s();

        // The strength label updates as the first field changes; this 12-character mix of upper
        // and lower case, digits and symbols rates pwd_level_5.
        a.findViewById(R.id.share_pwd_setting).performClick();
        AlertDialog p = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) p.findViewById(R.id.edittext_pwd1)).setText("Guest#2024&=");
        assertEquals(str(R.string.pwd_level_5), text(p.getWindow().getDecorView(), R.id.textview_pwd_level));
        ((EditText) p.findViewById(R.id.edittext_pwd2)).setText("Guest#2025&=");
        // Fields that do not match are rejected with pwd_error1 before anything is saved, and
        // after two seconds the prompt returns to share_pwd_input.
        p.findViewById(R.id.button_sure).performClick();
        assertEquals(str(R.string.pwd_error1), text(p.getWindow().getDecorView(), R.id.textview_prompt));
        idle_2s();
        assertEquals(str(R.string.share_pwd_input), text(p.getWindow().getDecorView(), R.id.textview_prompt));
        ((EditText) p.findViewById(R.id.edittext_pwd2)).setText("Guest#2024&=");
        p.findViewById(R.id.button_sure).performClick();
        wait_for(() -> text(p.getWindow().getDecorView(), R.id.textview_prompt).equals(str(R.string.share_setting_save_success)));
        // The password reaches the camera unchanged as pwd2, with its symbols intact.
        assertEquals("Guest#2024&=", params.get("pwd2"));
        idle_2s();
        assertEquals(str(R.string.share_pwd_yes), text(a.getWindow().getDecorView(), R.id.share_pwd_tipes));

        // A new screen reads it all back from the camera.
        ShareActivity b = share_screen();
        // select_on on both toggles and share_pwd_yes show that the new screen loaded sharing,
        // audio and password state from the camera, not from the first screen.
        assertEquals(R.drawable.select_on, res(b.findViewById(R.id.share_auth_select)));
        assertEquals(R.drawable.select_on, res(b.findViewById(R.id.audio_auth_select)));
        assertEquals(str(R.string.share_pwd_yes), text(b.getWindow().getDecorView(), R.id.share_pwd_tipes));

        setting(b.findViewById(R.id.share_auth_select));
        assertEquals("0", params.get("group2"));
        idle_2s();
        assertEquals(View.GONE, b.findViewById(R.id.audio_auth_layout).getVisibility());
        // The callback runs asynchronously, so its error is stored in an array and polled;
        // INVALID_SHARE_ID confirms that switching sharing off removed the share from the cloud.
        final WebService.ERROR[] gone = {null};
        WebService.get_collection(share_id, (error, name, cover) -> gone[0] = error);
        wait_for(() -> gone[0] != null);
        assertEquals(WebService.ERROR.INVALID_SHARE_ID, gone[0]);
    }

    @Test
    public void myShareShowsIdUrlQrCodeAndCopies() throws Exception {
        MyShareQrcodeActivity a = Robolectric.buildActivity(MyShareQrcodeActivity.class,
                new Intent().putExtra("ipcam_obnolor_id", ID)).setup().get();
        View root = a.getWindow().getDecorView();
        wait_for(() -> text(root, R.id.share_id_text).length() > 0);
        String id = text(root, R.id.share_id_text), url = text(root, R.id.share_url_text);
        // The share ID is 16 characters long, and the URL is the one the cloud holds for the
        // camera, ending in that ID.
        assertEquals(16, id.length());
        assertEquals(share(ID)[1], url);
        assertTrue(url.endsWith(id));
        // The QR image's pixels are decoded with ZXing to prove that the code holds the share ID
        // itself, not the URL.
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.share_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(id, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copy button replaces the clipboard text, and copying the ID also shows the
        // share_copy_success toast.
        a.findViewById(R.id.share_id_copy).performClick();
        assertEquals(id, clipboard.getText().toString());
        assertEquals(str(R.string.share_copy_success), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.share_url_copy).performClick();
        assertEquals(url, clipboard.getText().toString());

        // Sharing to a friend opens the app picker and passes both the ID and the URL as extras.
        a.findViewById(R.id.share_to_friend).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareObjectSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("share_id"));
        assertEquals(url, next.getStringExtra("share_url"));
    }

    @Test
    public void shareToAppPagesDotsAndTap() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers ten sample activities that accept plain-text ACTION_SEND, so the picker has
        // apps to list.
        for (int i = 0; i < 10; i++) {
            ComponentName cn = new ComponentName("org.sample.app" + i, "org.sample.app" + i + ".Send");
            shadowOf(pm).addActivityIfNotPresent(cn).nonLocalizedLabel = "App " + i;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(pm).addIntentFilterForActivity(cn, filter);
        }
        ShareObjectSelectActivity a = Robolectric.buildActivity(ShareObjectSelectActivity.class,
                new Intent().putExtra("share_id", "ABCDEFGHIJKLMNOP").putExtra("share_url", "link")).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpagerLayout);
        ViewGroup dots = a.findViewById(R.id.viewGroup);
        // Ten apps fill two pages, so there are two pager pages and two indicator dots, and the
        // first dot stays focused until page 1 is selected.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        pager.setCurrentItem(1);
        assertEquals(R.drawable.page_indicator_unfocused, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

        // Pages are filled asynchronously, so the test waits until both grids have children.
        wait_for(() -> pager.getChildCount() == 2 && ((GridView) pager.getChildAt(0)).getChildCount() > 0
                && ((GridView) pager.getChildAt(1)).getChildCount() > 0);
        // The grid holding a single app is chosen by its count rather than by child index; with 10
        // apps in total, the other grid holds 9.
        GridView last = (GridView) pager.getChildAt(((GridView) pager.getChildAt(0)).getCount() == 1 ? 0 : 1);
        assertEquals(10, ((GridView) pager.getChildAt(0)).getCount() + ((GridView) pager.getChildAt(1)).getCount());
        assertEquals(1, last.getCount());
        SystemShareAppInfo app = (SystemShareAppInfo) last.getAdapter().getItem(0);
        assertTrue(app.getAppName().startsWith("App "));
        // Tapping the app sends a SEND intent aimed at its package, with share_info_to filled in
        // with the share ID and the URL.
        last.performItemClick(last.getChildAt(0), 0, 0);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(app.getAppPkgName(), sent.getComponent().getPackageName());
        assertEquals(String.format(str(R.string.share_info_to), "ABCDEFGHIJKLMNOP", "link"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheCloudSharingFailsAndMyShareHasNothingToCopy() throws Exception {
        // With the cloud stopped before the screen opens, switching sharing on fails, group2 stays
        // 0 and the screen finishes two seconds later.
        stop(cloud);
        // Cleared so that tearDown receives null instead of the cloud that is already stopped.
        cloud = null;
        ShareActivity a = share_screen();
        AlertDialog d = setting(a.findViewById(R.id.share_auth_select));
        assertEquals(str(R.string.share_setting_save_failed), text(d.getWindow().getDecorView(), R.id.textview_prompt));
        assertEquals("0", params.get("group2"));
        idle_2s();
        assertTrue(a.isFinishing());

        // Closed by hand in the 2 s before it closes itself, a dialog still reports once.
        int[] reports = {0};
        // reports counts the result callbacks; after cancel and the two-second timer it must equal
        // exactly 1, so no path may report twice or fail to report.
        ShareSettingDialog s = new ShareSettingDialog(share_screen(), IPCamMgr.get_camera(ID),
                ShareSettingDialog.ShareSettingModel.SHARE_AUTH_OPEN, 0, result -> reports[0]++);
        s.show();
        wait_for(() -> text(s.getWindow().getDecorView(), R.id.textview_prompt).equals(str(R.string.share_setting_save_failed)));
        s.cancel();
        idle_2s();
        assertEquals(1, reports[0]);

        // Without the cloud the My Share screen shows the share_info_download_failed toast; its ID
        // text stays empty, and copying leaves the clipboard without text.
        MyShareQrcodeActivity m = Robolectric.buildActivity(MyShareQrcodeActivity.class,
                new Intent().putExtra("ipcam_obnolor_id", ID)).setup().get();
        wait_for(() -> str(R.string.share_info_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        m.findViewById(R.id.share_id_copy).performClick();
        assertFalse(((ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE)).hasText());
        assertEquals(0, text(m.getWindow().getDecorView(), R.id.share_id_text).length());
    }
}
