/*
 * Keeps one IPCam per stored camera and runs a background thread that broadcasts the search
 * datagram, gathers answers and carries set_wifi requests to cameras. The search thread writes
 * only the concurrent maps and the outgoing queue, and hands its results to the main thread by
 * posting publish or listener calls through m_handler. Each post and the thread loop carry the
 * generation number taken at init, so a later init retires the old thread and drops its queued
 * work. init must run first: until it sets m_context, restart does nothing and the add and set
 * calls return false.
 */
package com.obnolor.ipcammgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obnolor.ipcam.IPCam;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Wifi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the current user's cameras (from Storage) connected, searches the LAN for cameras and
 * holds the one disposable camera of a collection. The search is a JSON datagram sent each second
 * to the address and port of the settings camera_search_address / camera_search_port; each camera
 * answers with its id, alias, HTTP port, https flag and firmware version. Called on the main
 * thread; listeners are called there too.
 */
public class IPCamMgr {

    /**
     * Each callback goes to a copy of the listener list, so a listener may add or remove listeners
     * while it is being called.
     */
    public interface IPCamMgr_Listener {
        void on_camera_added(String id);
        void on_camera_removed(String id);
        void on_cameras_cleared();
        void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrypt_type, int signal);
        void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
                                          int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array);
    }

    /**
     * Milliseconds between search datagrams; also the pause after a socket error other than a
     * timeout.
     */
    private static final int SEARCH_INTERVAL = 1000;
    // A camera that has not answered for this long is no longer discovered.
    private static final int DISCOVERED_TTL = 3500;
    /**
     * Milliseconds a set_wifi request waits for an answer. It is checked only when a search is
     * sent, so the timeout is reported up to about a second late.
     */
    private static final int WIFI_TIMEOUT = 5000;

    /**
     * Null until init; restart, add_camera and set_disposable_camera test it.
     */
    private static Context m_context = null;
    /**
     * Main-looper handler through which the search thread reaches the main thread.
     */
    private static Handler m_handler = null;
    // Each init starts a new generation; threads and posts of an older one stop.
    private static volatile int m_generation = 0;
    /**
     * The search port is also the destination port of set_wifi datagrams, which go to the camera's
     * own address.
     */
    private static int m_search_port = 0;
    /**
     * Main thread only; insertion order is the order in which cameras were added.
     */
    private static final LinkedHashMap<String, IPCam> m_cameras = new LinkedHashMap<String, IPCam>();
    /**
     * Main thread only; publish rebuilds it from m_found.
     */
    private static final LinkedHashMap<String, DISCOVERED_CAMERA_INFO> m_discovered = new LinkedHashMap<String, DISCOVERED_CAMERA_INFO>();
    private static final ArrayList<IPCamMgr_Listener> m_listeners = new ArrayList<IPCamMgr_Listener>();
    private static IPCam m_disposable_camera = null;
    /**
     * Set true at the end of restart.
     */
    private static boolean m_loaded = false;

    // Kept by the search thread.
    private static final ConcurrentHashMap<String, DISCOVERED_CAMERA_INFO> m_found = new ConcurrentHashMap<String, DISCOVERED_CAMERA_INFO>();
    /**
     * Time of each camera's latest search answer, in milliseconds; expire drops entries older than
     * DISCOVERED_TTL.
     */
    private static final ConcurrentHashMap<String, Long> m_seen = new ConcurrentHashMap<String, Long>();
    /**
     * Deadline per camera id. Whichever of the answer or the timeout removes the entry first
     * reports the result, so only one result is reported.
     */
    private static final ConcurrentHashMap<String, Long> m_wifi_pending = new ConcurrentHashMap<String, Long>();
    /**
     * Filled by the main thread and drained by the search thread, so only that thread uses the
     * socket.
     */
    private static final ConcurrentLinkedQueue<DatagramPacket> m_outgoing = new ConcurrentLinkedQueue<DatagramPacket>();

    // Takes the application context (also handed to Wifi) and loads the cameras from Storage.
    // Called again, it drops everything of the call before.
    public static void init(Context context) {
        // Raising the generation first ends the older thread's loop within its 100 ms receive
        // timeout and makes its pending posts do nothing.
        m_generation++;
        for (IPCam camera : m_cameras.values())
            camera.release();
        m_cameras.clear();
        clear_disposable_camera();
        // Listeners registered before this call are dropped and must be added again.
        m_listeners.clear();
        m_discovered.clear();
        m_found.clear();
        m_seen.clear();
        m_wifi_pending.clear();
        m_outgoing.clear();

        // The application context is stored, so this static field outlives any Activity passed in.
        m_context = context.getApplicationContext();
        m_handler = new Handler(Looper.getMainLooper());
        Wifi.init(m_context);

        final String address = setting("camera_search_address");
        // A value that is not a number throws NumberFormatException out of init after the old
        // state has already been cleared.
        m_search_port = Integer.parseInt(setting("camera_search_port"));
        // Copied into finals for the thread; it compares its copy with m_generation to know when
        // to stop.
        final int generation = m_generation;
        final int port = m_search_port;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                search(generation, address, port);
            }
        }, "ipcam-search");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();

        // m_context is set by now, so restart loads the cameras.
        restart();
    }

    // True while the cameras are not loaded (never started, or cleared); an empty list is loaded.
    public static boolean need_restart() {
        return !m_loaded;
    }

    // Loads the cameras again from Storage.
    public static void restart() {
        // Before init there is no context and nothing is loaded.
        if (m_context == null)
            return;
        for (IPCam camera : m_cameras.values())
            camera.release();
        m_cameras.clear();
        // Listeners first hear that everything is cleared, then get one on_camera_added for each
        // reloaded camera.
        for (IPCamMgr_Listener listener : listeners())
            listener.on_cameras_cleared();
        // Iterates a copy, so listeners called from put_camera may change Storage's list without
        // disturbing the loop.
        for (CAMERA_INFO info : new ArrayList<CAMERA_INFO>(Storage.get_cameras())) {
            IPCam camera = new IPCam(info.getId(), info.getAlias(), info.getUser(), info.getPwd(), info.getHttps(), false, true);
            // Stored cameras take their obnolor_id from obj_id, while add_camera uses the camera
            // id.
            camera.obnolor_id = info.getObj_id();
            camera.cover = info.GetCover();
            put_camera(camera);
        }
        m_loaded = true;
    }

    public static void add_listener(IPCamMgr_Listener listener) {
        // Null and duplicate listeners are ignored.
        if ((listener != null) && !m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public static void remove_listener(IPCamMgr_Listener listener) {
        m_listeners.remove(listener);
    }

    public static IPCam get_camera(String camera_id) {
        return m_cameras.get(camera_id);
    }

    // Keyed by camera id, in the order added.
    public static LinkedHashMap<String, IPCam> get_cameras_list() {
        // Returns the map itself, not a copy; changes made through it skip release and the
        // listeners.
        return m_cameras;
    }

    // Keyed by camera id; kept current by the search.
    public static LinkedHashMap<String, DISCOVERED_CAMERA_INFO> get_discovered_cameras_list() {
        // Returns the map itself; publish replaces its entries with new objects, so a caller
        // holding an entry sees no later updates.
        return m_discovered;
    }

    // The camera's latest search answer, or null; any thread.
    public static DISCOVERED_CAMERA_INFO find_discovered_camera(String camera_id) {
        // m_found may be newer than m_discovered until the posted publish runs.
        return m_found.get(camera_id);
    }

    // For a camera added in the app; its obnolor_id is its own id.
    public static boolean add_camera(String camera_id, String alias, String user, String pwd, boolean https) {
        // An empty or duplicate id, or a call before init, gives false with no listener call.
        if ((m_context == null) || (camera_id == null) || camera_id.equals("") || m_cameras.containsKey(camera_id))
            return false;
        IPCam camera = new IPCam(camera_id, alias, user, pwd, https, false, true);
        camera.obnolor_id = camera_id;
        put_camera(camera);
        return true;
    }

    public static boolean remove_camera(String camera_id) {
        // Removes the camera only from memory; Storage is not written here.
        IPCam camera = m_cameras.remove(camera_id);
        if (camera == null)
            return false;
        camera.release();
        DISCOVERED_CAMERA_INFO info = m_discovered.get(camera_id);
        // Clears the flag so screens show the camera as available again.
        if (info != null)
            info.used = false;
        for (IPCamMgr_Listener listener : listeners())
            listener.on_camera_removed(camera_id);
        return true;
    }

    // Connects the camera again with the new password.
    public static boolean update_camera_pwd(String camera_id, String pwd) {
        IPCam camera = m_cameras.get(camera_id);
        if (camera == null)
            return false;
        // Only the in-memory camera gets the password; Storage is not written here.
        camera.set_pwd(pwd);
        camera.connect();
        return true;
    }

    // Sends an access point to a discovered camera; the answer comes to on_discover_set_wifi_result
    // (RUDP_TIMEOUT when none comes). auth goes as its ordinal.
    public static IPCam.ERROR discover_set_wifi(String camera_id, String ssid, String pwd, IPCam.WIFI_AUTH auth) {
        // Reads m_found, so a camera that answered a moment ago can be reached before publish has
        // run.
        DISCOVERED_CAMERA_INFO info = m_found.get(camera_id);
        if (info == null)
            return IPCam.ERROR.BAD_ID;
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "set_wifi");
            json.put("id", camera_id);
            json.put("ssid", ssid);
            json.put("pwd", pwd);
            // The camera receives the enum's ordinal, so reordering WIFI_AUTH changes the value
            // sent.
            json.put("auth", auth.ordinal());
            byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
            // current_ip is a literal address from getHostAddress, so getByName does no lookup.
            // The search thread sends the packet on its next pass, within about 100 ms.
            m_outgoing.add(new DatagramPacket(data, data.length, InetAddress.getByName(info.current_ip), m_search_port));
        } catch (JSONException | UnknownHostException e) {
            return IPCam.ERROR.INTERNAL_ERROR;
        }
        // Example: a call at 10000 ms sets a deadline of 15000 ms; a second call for the same id
        // replaces it.
        m_wifi_pending.put(camera_id, System.currentTimeMillis() + WIFI_TIMEOUT);
        return IPCam.ERROR.NO_ERROR;
    }

    // The camera of a collection: connected once, not kept connected.
    public static boolean set_disposable_camera(String camera_id, String user, String pwd, boolean use_p2p) {
        if ((m_context == null) || (camera_id == null) || camera_id.equals(""))
            return false;
        // A previous disposable camera is released before it is replaced.
        clear_disposable_camera();
        m_disposable_camera = new IPCam(camera_id, "", user, pwd, false, use_p2p, false);
        m_disposable_camera.connect();
        return true;
    }

    public static IPCam get_disposable_camera() {
        return m_disposable_camera;
    }

    // Connects the disposable camera again.
    public static boolean reset_disposable_camera() {
        if (m_disposable_camera == null)
            return false;
        m_disposable_camera.connect();
        return true;
    }

    public static boolean update_disposable_camera_pwd(String pwd) {
        if (m_disposable_camera == null)
            return false;
        m_disposable_camera.set_pwd(pwd);
        m_disposable_camera.connect();
        return true;
    }

    public static void clear_disposable_camera() {
        if (m_disposable_camera != null)
            m_disposable_camera.release();
        m_disposable_camera = null;
    }

    private static String setting(String name) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return m_context.getString(m_context.getResources().getIdentifier(name, "string", m_context.getPackageName()));
    }

    private static ArrayList<IPCamMgr_Listener> listeners() {
        // Callbacks run over this copy, so they may change m_listeners.
        return new ArrayList<IPCamMgr_Listener>(m_listeners);
    }

    private static void put_camera(IPCam camera) {
        m_cameras.put(camera.camera_id(), camera);
        DISCOVERED_CAMERA_INFO info = m_discovered.get(camera.camera_id());
        if (info != null)
            info.used = true;
        // Listeners are called after connect has started, so they see a camera that is already
        // connecting.
        camera.connect();
        for (IPCamMgr_Listener listener : listeners())
            listener.on_camera_added(camera.camera_id());
    }

    private static void post(final int generation, final Runnable runnable) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the main looper executes the work, so work queued before a
                // newer init is dropped.
                if (generation == m_generation)
                    runnable.run();
            }
        });
    }

    // Copies the search thread's answers into the list the screens read.
    private static void publish() {
        // Ids that are no longer found are dropped. Each remaining entry is then replaced by a
        // fresh copy, so the main thread never shares an object with the search thread. An
        // existing key keeps its position in the map; new ids are appended.
        m_discovered.keySet().retainAll(m_found.keySet());
        for (DISCOVERED_CAMERA_INFO found : m_found.values()) {
            DISCOVERED_CAMERA_INFO info = new DISCOVERED_CAMERA_INFO();
            info.camera_id = found.camera_id;
            info.alias = found.alias;
            info.current_ip = found.current_ip;
            info.port = found.port;
            info.https = found.https;
            info.fw_version = found.fw_version;
            // Recomputed from m_cameras on every publish.
            info.used = m_cameras.containsKey(found.camera_id);
            m_discovered.put(info.camera_id, info);
        }
    }

    private static void search(int generation, String address, int port) {
        byte[] request = "{\"cmd\":\"search\"}".getBytes(StandardCharsets.UTF_8);
        // An answer longer than 2048 bytes is cut to the buffer, fails JSON parsing and is
        // ignored.
        byte[] buffer = new byte[2048];
        // Zero makes the first pass send at once.
        long next = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Allows the configured search address to be a broadcast address.
            socket.setBroadcast(true);
            // The short timeout lets the loop regularly check the generation, send when due and
            // drain m_outgoing.
            socket.setSoTimeout(100);
            // An unresolvable address throws here, the outer catch ends the thread, and no search
            // runs.
            InetSocketAddress target = new InetSocketAddress(InetAddress.getByName(address), port);
            while (generation == m_generation) {
                try {
                    long now = System.currentTimeMillis();
                    // Example: at now = 5000 with next = 5000 a search is sent and next becomes
                    // 6000; passes at 5100 to 5900 only receive.
                    if (now >= next) {
                        next = now + SEARCH_INTERVAL;
                        expire(generation, now);
                        socket.send(new DatagramPacket(request, request.length, target));
                    }
                    DatagramPacket packet;
                    while ((packet = m_outgoing.poll()) != null)
                        socket.send(packet);
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    answered(generation, answer);
                } catch (SocketTimeoutException e) {
                    // Nothing came; send again when due.
                } catch (IOException e) {
                    // After another I/O error the loop waits a second and tries again; an
                    // interrupt during the wait ends the thread through the outer catch.
                    Thread.sleep(SEARCH_INTERVAL);
                }
            }
        } catch (IOException | InterruptedException e) {
            // No socket: no search.
        }
    }

    /**
     * Example with DISCOVERED_TTL 3500: a camera last heard at 1000 survives the check at 4000
     * (1000 is not below 500) and is dropped at 5000 (1000 is below 1500).
     */
    private static void expire(int generation, long now) {
        boolean changed = false;
        for (Iterator<Map.Entry<String, Long>> it = m_seen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> seen = it.next();
            if (seen.getValue() < now - DISCOVERED_TTL) {
                it.remove();
                m_found.remove(seen.getKey());
                changed = true;
            }
        }
        // Posts at most one publish per pass, however many cameras expired.
        if (changed)
            post(generation, IPCamMgr::publish);
        for (Map.Entry<String, Long> pending : m_wifi_pending.entrySet()) {
            // The two-argument remove succeeds only if the entry still holds this deadline, so an
            // answer that already claimed it, or a newer deadline from a repeated call, stops the
            // timeout report.
            if ((pending.getValue() < now) && m_wifi_pending.remove(pending.getKey(), pending.getValue()))
                wifi_result(generation, pending.getKey(), IPCam.ERROR.RUDP_TIMEOUT, 0, 0);
        }
    }

    private static void answered(int generation, DatagramPacket answer) {
        JSONObject json;
        try {
            // Datagrams that are not JSON are ignored.
            json = new JSONObject(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return;
        }
        // optString gives "" for a missing id; such answers, and answers reaching a retired
        // thread, are ignored.
        String id = json.optString("id");
        if (id.equals("") || (generation != m_generation))
            return;
        if (json.optString("cmd").equals("search")) {
            DISCOVERED_CAMERA_INFO info = new DISCOVERED_CAMERA_INFO();
            info.camera_id = id;
            info.alias = json.optString("alias");
            // The address comes from the datagram's source, not from the JSON.
            info.current_ip = answer.getAddress().getHostAddress();
            info.port = json.optInt("port");
            info.https = json.optInt("https") != 0;
            info.fw_version = json.optString("fw_version");
            // Refreshed on every answer, even when nothing changed, to keep the camera alive in
            // expire.
            m_seen.put(id, System.currentTimeMillis());
            DISCOVERED_CAMERA_INFO old = m_found.put(id, info);
            // Posts publish only for a new camera or a changed field, so steady answers do not
            // republish every second.
            if ((old == null) || !old.alias.equals(info.alias) || !old.current_ip.equals(info.current_ip)
                    || (old.port != info.port) || (old.https != info.https) || !old.fw_version.equals(info.fw_version))
                post(generation, IPCamMgr::publish);
        } else if (json.optString("cmd").equals("set_wifi") && (m_wifi_pending.remove(id) != null)) {
            // Only an answer whose pending entry this thread removes is reported; one arriving
            // after the timeout is ignored. A missing error field becomes -1 before
            // IPCam.device_error converts it.
            wifi_result(generation, id, IPCam.device_error(json.optInt("error", -1)), json.optInt("encrypt_type"), json.optInt("signal"));
        }
    }

    /**
     * Hands the result to the main thread, guarded by the generation like every other post.
     */
    private static void wifi_result(int generation, final String id, final IPCam.ERROR error, final int encrypt_type, final int signal) {
        post(generation, new Runnable() {
            @Override
            public void run() {
                for (IPCamMgr_Listener listener : listeners())
                    listener.on_discover_set_wifi_result(id, error, encrypt_type, signal);
            }
        });
    }
}
