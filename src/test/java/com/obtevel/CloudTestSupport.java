package com.obtevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.obnolor.webservice.WebService;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The cloud stand-in (stubs/cloud, unnamed package) on the port of the app's setting, and waits. */
final class CloudTestSupport {
    static Object start_cloud() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.web_service_url)).getPort();
        return Class.forName("CloudStub").getMethod("start", int.class, String.class).invoke(null, port, null);
    }

    static void stop(Object stub) throws Exception {
        if (stub != null)
            stub.getClass().getMethod("stop").invoke(stub);
    }

    // Runs the main looper until the condition holds, at most 10 s. Each round lets 1 ms of looper
    // time pass so that layout frames run (dialogs close 2 s after a result).
    static void wait_for(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    // Shares obj_id through WebService: {share id, share URL}.
    static String[] share(String obj_id) throws InterruptedException {
        final String[] r = new String[2];
        WebService.share_camera(obj_id, (error, id, url, expire) -> { r[0] = id; r[1] = url; });
        wait_for(() -> r[0] != null);
        return r;
    }

    static String cover_url(String share_id) throws InterruptedException {
        final String[] r = new String[1];
        WebService.get_collection(share_id, (error, name, url) -> r[0] = url);
        wait_for(() -> r[0] != null);
        return r[0];
    }
}
