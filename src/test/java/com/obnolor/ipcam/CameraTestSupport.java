/*
 * Gives Robolectric tests reflective access to the class CameraStub, loaded by name, plus a helper
 * that waits. start reads the search port from the app string camera_search_port and passes it,
 * with the spec strings, to CameraStub.start. The object it returns is the handle for stop, params
 * and vanish, which find one camera by id through its camera method. listener builds a dynamic
 * proxy of IPCam.IPCam_Listener that forwards every callback, and wait_for runs the main looper
 * until a condition holds.
 */
package com.obnolor.ipcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtevel.R;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/** The camera stand-in (stubs/camera, unnamed package) on the search port of the app's setting, and waits. */
public final class CameraTestSupport {
    // specs: "id,alias,user,pwd,http_port,tf_folder" (port 0: any free one).
    public static Object start(String... specs) throws Exception {
        int port = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.camera_search_port));
        // Class.forName finds the class only under the plain name CameraStub on the test class
        // path; any reflection exception goes straight to the calling test.
        return Class.forName("CameraStub").getMethod("start", int.class, String[].class).invoke(null, port, specs);
    }

    public static void stop(Object stub) throws Exception {
        // A null handle, such as one left by a start that failed, is ignored, so stop can be
        // called without a check.
        if (stub != null)
            stub.getClass().getMethod("stop").invoke(stub);
    }

    private static Object camera(Object stub, String id) throws Exception {
        return stub.getClass().getMethod("camera", String.class).invoke(stub, id);
    }

    // The camera's parameter store.
    @SuppressWarnings("unchecked")
    public static Map<String, String> params(Object stub, String id) throws Exception {
        Object camera = camera(stub, id);
        // The map held in the camera's public params field is returned as it is, not copied.
        return (Map<String, String>) camera.getClass().getField("params").get(camera);
    }

    // The camera stops answering.
    public static void vanish(Object stub, String id) throws Exception {
        Object camera = camera(stub, id);
        camera.getClass().getMethod("vanish").invoke(camera);
    }

    // A camera listener passing each callback's name and arguments on.
    public static IPCam.IPCam_Listener listener(BiConsumer<String, Object[]> callback) {
        return (IPCam.IPCam_Listener) Proxy.newProxyInstance(IPCam.class.getClassLoader(),
                new Class<?>[] {IPCam.IPCam_Listener.class}, (proxy, method, args) -> {
                    // equals and hashCode go by identity, so the proxy can be found and removed
                    // again in listener collections; left to the callback they would return null,
                    // and unboxing that to boolean or int throws.
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    callback.accept(method.getName(), args);
                    return null;
                });
    }

    // Runs the main looper until the condition holds, at most 10 s.
    public static void wait_for(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the pending main-looper work, such as posted callbacks, before
            // each check; the 10 ms sleep gives threads outside the looper time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // fail throws AssertionError, which ends the loop and fails the test.
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }
}
