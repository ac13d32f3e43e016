package com.obtevel.mainframe;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obtevel.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The camera list with cameras in it, its rows and the dialogs they open. */
public final class CamListTestSupport {
    // Kept as the add screens keep a camera: in Storage (saved) and in the manager.
    public static void add(String id, String alias, String pwd) {
        CAMERA_INFO info = new CAMERA_INFO();
        info.setId(id);
        info.setObj_id(id);
        info.setAlias(alias);
        info.setUser("admin");
        info.setPwd(pwd);
        Storage.add_camera(info);
        Storage.save_cameras();
        IPCamMgr.add_camera(id, alias, "admin", pwd, false);
    }

    // Storage outlives a test's application.
    public static void forget(String... ids) {
        for (String id : ids)
            Storage.remove_camera(id);
        Storage.save_cameras();
    }

    public static CAMERA_INFO stored(String id) {
        for (CAMERA_INFO info : Storage.get_cameras())
            if (info.getId().equals(id))
                return info;
        return null;
    }

    public static CamListActivity open_list(String wait_connected_id) throws InterruptedException {
        CamListActivity list = Robolectric.buildActivity(CamListActivity.class).setup().get();
        if (wait_connected_id != null)
            wait_for(() -> IPCamMgr.get_camera(wait_connected_id).status() == IPCam.CONN_STATUS.CONNECTED);
        return list;
    }

    // The camera's row after a layout pass, or null.
    public static View row(CamListActivity list, String id) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = (ListView) list.findViewById(R.id.cam_list);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (id.equals(text(lv.getChildAt(i), R.id.cam_item_id)))
                return lv.getChildAt(i);
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Clicks a view and gives the dialog showing then.
    public static AlertDialog click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Clicks a dialog's button, waits for the message, and sees the dialog close 2 s later.
    public static boolean press(AlertDialog dialog, int button, String message) throws InterruptedException {
        dialog.findViewById(button).performClick();
        wait_for(() -> message.equals(text(dialog.getWindow().getDecorView(), R.id.textview_prompt)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return !dialog.isShowing();
    }
}
