/*
 * Manages one network camera's connection, live streams, local recording and JSON requests.
 * connect() starts a background session thread that waits for the camera to be discovered, probes
 * its TCP port, logs in with check_user and then repeats that check until the session changes.
 * Status moves to the main thread through post_status and set_status; a status other than
 * CONNECTED stops video and audio. Each of the connection, video stream and audio stream has its
 * own counter, and a background loop or posted callback acts only while its counter still matches.
 * Streams and requests can be started only while connected, and their results come back on the
 * main thread. Video frames can also be copied into a Motion-JPEG AVI file that AviWriter
 * completes when recording stops.
 */
package com.obnolor.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;
import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;
import com.obnolor.storage.Storage;
import com.obnolor.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One camera, reached over HTTP(S) at the address its id was discovered at. Network work runs on
 * background threads; status changes and every listener callback arrive on the main thread.
 */
public class IPCam {

    /**
     * run_connection moves through these in order: WAIT_CONNECTING while the camera is not yet
     * discovered, then CONNECTING or P2P_CONNECTING during the TCP probe (the flag picks the name,
     * the probe is the same), then AUTHING and CONNECTED. The status goes back to IDLE when a
     * connection ends or disconnect() is called.
     */
    public enum CONN_STATUS {
        IDLE,
        WAIT_CONNECTING,
        CONNECTING,
        P2P_CONNECTING,
        AUTHING,
        CONNECTED
    }

    /**
     * REQUESTING lasts from the play call until the first video frame is shown or the first audio
     * block is written. Ending the stream or stopping it returns the status to STOPPED.
     */
    public enum PLAY_STATUS {
        STOPPED,
        REQUESTING,
        PLAYING
    }

    /**
     * The order matters: run_connection turns the camera's tf_status number into a constant by its
     * index, after clamping the number to 0..2.
     */
    public enum TF_STATUS {
        NONE,
        READY,
        ERROR
    }

    public enum WIFI_AUTH {
        OPEN,
        WEP,
        WPAPSK,
        WPA2PSK,
        UNKNOWN
    }

    // The values are pinned to string ids (CameraCollectionConnectDialog, res/values/public.xml).
    public enum ERROR {
        NO_ERROR(0),
        INTERNAL_ERROR(1),
        BAD_PARAM(2),
        BAD_STATUS(3),
        BAD_ID(4),
        BAD_AUTH(7),
        CANCELED(8),
        RESTART_CONN(9),
        DEVICE_NO_DISCOVERED(10),
        DEVICE_DONE(11),
        DEVICE_BROKEN(12),
        CLOSED_BY_DEVICE(13),
        DEVICE_TOO_MANY_SESSIONS(15),
        DEVICE_INTERNAL_ERROR(16),
        DEVICE_BAD_PARAM(17),
        DEVICE_FORBIDDEN(18),
        DEVICE_OPERATION_FAIL(19),
        DEVICE_BAD_STATUS(20),
        DEVICE_BAD_PACKET(21),
        RUDP_TIMEOUT(22),
        RUDP_CLOSED(24),
        RELAY_TIMEOUT(25),
        RELAY_PEER_TIMEOUT(26),
        RELAY_CLOSED(27),
        RELAY_TOO_MANY_SESSIONS(29),
        P2P_INVALID_ID(30),
        P2P_TOO_MANY_SESSIONS(31),
        P2P_DEVICE_OFFLINE(32),
        P2P_TIMEOUT(33),
        P2P_SERVER_ERROR(35),
        P2P_UNKNOWN(36),
        RECORD_DISK(37),
        RECORD_UNSUPPORT_CODEC(38),
        RECORD_PARAM_CHANGED(39);

        public final int value;

        ERROR(int value) {
            this.value = value;
        }
    }

    public interface IPCam_Listener {
        void on_status_changed(IPCam ipcam);
        void on_alias_changed(IPCam ipcam);
        void on_audio_status_changed(IPCam ipcam);
        void on_video_status_changed(IPCam ipcam);
        void on_speak_status_changed(IPCam ipcam);
        void on_ir_video_status_changed(IPCam ipcam);
        void on_local_record_status_changed(IPCam ipcam);
        void on_tf_record_status_changed(IPCam ipcam);
        void on_statistic(IPCam ipcam);
        void on_cover_changed(IPCam ipcam);
        void on_comm_data(IPCam ipcam, byte[] data);
        void on_monitored_status_changed(IPCam ipcam, String session, int monitored);
        void on_register_comm_data_event_result(IPCam ipcam, ERROR error);
        void on_write_comm_result(IPCam ipcam, ERROR error, int len);
        void on_camera_arm_changed(IPCam ipcam);
        void on_camera_alarm_changed(IPCam ipcam);
        void on_camera_bell_changed(IPCam ipcam);
        void on_camera_motor_changed(IPCam ipcam);
        void on_camera_juyang_led_changed(IPCam ipcam);
        void on_camera_meijing_led_changed(IPCam ipcam);
        void on_camera_meijing_play_changed(IPCam ipcam);
        void on_camera_dijia_mute_changed(IPCam ipcam);
        void on_camera_dijia_power_changed(IPCam ipcam);
        void on_camera_dijia_speed_changed(IPCam ipcam);
        void on_camera_dijia_status_changed(IPCam ipcam);
        void on_camera_working_scenes_changed(IPCam ipcam);
        void on_camera_ewig_status_changed(IPCam ipcam);
        void on_camera_power_down_changed(IPCam ipcam);
        void on_camera_rf_changed_changed(IPCam ipcam);
        void on_camera_wifi_changed(IPCam ipcam);
        void on_camera_can_upgrade(IPCam ipcam);
        void on_camera_tf_changed(IPCam ipcam);
        void on_camera_tf_capacity(IPCam ipcam);
        void on_camera_temperature_changed(IPCam ipcam);
        void on_camera_recording_changed(IPCam ipcam);
        void on_camera_sessions_changed(IPCam ipcam);
        void on_camera_video_bgra(IPCam ipcam, int[] bgra, int width, int height);
        void on_camera_video_yuv420p(IPCam ipcam, byte[] yuv420p, int width, int height);
        void on_camera_video_data(IPCam ipcam, VIDEO_FRAME frame);
        void on_camera_ir_frame(IPCam ipcam, IR_FRAME frame);
        void on_tf_record_event(IPCam ipcam, boolean recording, int start_ts, boolean manual);
        void on_tf_record2_progress(IPCam ipcam, int progress);
    }

    public interface Snapshot_Listener {
        void on_snapshot_result(String path);
    }

    /**
     * result is the camera's parsed JSON, or null when the request failed; in that case error is
     * DEVICE_BROKEN.
     */
    public interface get_params_listener {
        void on_result(IPCam ipcam, ERROR error, JSONObject result);
    }

    public interface set_params_listener {
        void on_result(IPCam ipcam, ERROR error);
    }

    public interface reset_https_listener {
        void on_reset_https_result(IPCam ipcam, ERROR error);
    }

    public interface unplug_tf_listener {
        void on_result(IPCam ipcam, ERROR error);
    }

    public interface format_tf_listener {
        void on_result(IPCam ipcam, ERROR error);
    }

    /**
     * Filled from one entry of the camera's "records" array with opt* reads, so a missing key
     * leaves "" or 0.
     */
    public interface list_tf_record2_listener {
        class TF_RECORD2_INFO {
            public String file = "";
            public int start_ts = 0;
            public int duration = 0;
            public long size = 0;
        }

        void on_list_tf_record2_result(IPCam ipcam, ERROR error, ArrayList<TF_RECORD2_INFO> list);
    }

    public interface remove_tf_record2_listener {
        void on_remove_tf_record2_result(IPCam ipcam, ERROR error, String file);
    }

    public interface wifi_scan_listener {
        class ap_info {
            public String ssid = "";
            public WIFI_AUTH auth = WIFI_AUTH.UNKNOWN;
            public int quality = 0;
        }
    }

    // The first frame played; null until then.
    public Bitmap cover = null;
    // The camera's Storage obj_id, used by the web service.
    public String obnolor_id = "";

    /**
     * Milliseconds. Used as the TCP connect timeout, as the timeout for every JSON request and
     * when opening streams.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Milliseconds between check_user calls while connected. A failed request or stream sets
     * m_check_now, which cuts this wait short.
     */
    private static final int KEEPALIVE = 2000;
    /**
     * Milliseconds a kept-connected camera waits before it tries again.
     */
    private static final int RETRY_DELAY = 2000;
    /**
     * Shared by all cameras for one-shot requests and connection teardown. Daemon threads do not
     * keep the process alive.
     */
    private static final ExecutorService s_requests = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ipcam-request");
        thread.setDaemon(true);
        return thread;
    });

    private interface result_handler {
        void on_result(ERROR error, JSONObject result);
    }

    /**
     * Every post() goes through this main-thread handler. That is what puts status changes and
     * listener calls on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final String m_camera_id;
    private final boolean m_use_p2p;
    private final boolean m_keep_connected;
    private volatile String m_alias;
    private volatile String m_user;
    private volatile String m_pwd;
    private volatile boolean m_https;
    private volatile String m_ip = "";
    private volatile int m_port = 0;

    // Changed on the main thread only.
    private volatile CONN_STATUS m_status = CONN_STATUS.IDLE;
    private volatile ERROR m_error = ERROR.NO_ERROR;
    private volatile PLAY_STATUS m_video_status = PLAY_STATUS.STOPPED;
    private volatile PLAY_STATUS m_audio_status = PLAY_STATUS.STOPPED;
    private volatile TF_STATUS m_tf_status = TF_STATUS.NONE;
    /**
     * Only touched on the main thread. Callbacks iterate over a copy from listeners().
     */
    private final ArrayList<IPCam_Listener> m_listeners = new ArrayList<>();
    private IPCamVideoView m_video_view = null;
    /**
     * Set when a video stream starts. The first frame shown clears it and turns that frame into
     * the cover.
     */
    private boolean m_first_frame = false;
    /**
     * Once set, post() drops every queued runnable, including ones already queued.
     */
    private boolean m_released = false;
    private String m_record_path = null;

    // Shared with the background threads.
    private volatile int m_times_of_retry_auth = 0;
    private volatile int m_delay_of_retry_auth = 0;
    /**
     * Bumped by connect() and disconnect(). A session thread and its posted status changes act
     * only while this still equals the value they captured.
     */
    private final AtomicInteger m_session = new AtomicInteger();
    /**
     * Bumped by play_video and stop_video. A reader thread from an earlier stream stops at its
     * next frame, and its posted callbacks do nothing.
     */
    private final AtomicInteger m_video_session = new AtomicInteger();
    private final AtomicInteger m_audio_session = new AtomicInteger();
    /**
     * Frames posted to the main thread but not yet shown. The reader skips posting once three are
     * waiting, so a slow main thread drops frames instead of queuing them.
     */
    private final AtomicInteger m_pending_frames = new AtomicInteger();
    private volatile HttpURLConnection m_video_conn = null;
    private volatile HttpURLConnection m_audio_conn = null;
    /**
     * Raised by a failed snapshot, request or video stream. It wakes pause() early so the session
     * checks the camera at once. pause() clears it.
     */
    private volatile boolean m_check_now = false;
    /**
     * The last status the session thread posted, used to skip posting the same status and error
     * again. connect() resets it to null so the new session's first status always gets through.
     */
    private volatile CONN_STATUS m_posted_status = null;
    private volatile ERROR m_posted_error = null;
    /**
     * Guards m_record between the video reader thread, which writes frames, and the main thread,
     * which starts and stops recording.
     */
    private final Object m_record_lock = new Object();
    private AviWriter m_record = null;

    // A camera kept connected tries again after every failure except a bad password.
    public IPCam(String camera_id, String alias, String user, String pwd, boolean https,
                 boolean use_p2p, boolean keep_connected) {
        m_camera_id = camera_id;
        m_alias = alias;
        m_user = user;
        m_pwd = pwd;
        m_https = https;
        m_use_p2p = use_p2p;
        m_keep_connected = keep_connected;
    }

    public CONN_STATUS status() {
        return m_status;
    }

    public ERROR error() {
        return m_error;
    }

    public PLAY_STATUS video_status() {
        return m_video_status;
    }

    public PLAY_STATUS audio_status() {
        return m_audio_status;
    }

    public TF_STATUS tf_status() {
        return m_tf_status;
    }

    // Wrong passwords the camera still takes before it locks; 0 once locked.
    public int times_of_retry_auth() {
        return m_times_of_retry_auth;
    }

    // Seconds the camera stays locked.
    public int delay_of_retry_auth() {
        return m_delay_of_retry_auth;
    }

    public String camera_id() {
        return m_camera_id;
    }

    public String alias() {
        return m_alias;
    }

    public String user() {
        return m_user;
    }

    public String pwd() {
        return m_pwd;
    }

    // Takes effect on the next connect.
    public void set_pwd(String pwd) {
        m_pwd = pwd;
    }

    public String ip() {
        return m_ip;
    }

    public int port() {
        return m_port;
    }

    public boolean https() {
        return m_https;
    }

    /**
     * Null and a listener already present are ignored, so each listener is called once per event.
     */
    public void add_listener(IPCam_Listener listener) {
        if ((listener != null) && !m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public void remove_listener(IPCam_Listener listener) {
        m_listeners.remove(listener);
    }

    public void set_video_view(IPCamVideoView view) {
        m_video_view = view;
    }

    // Starts a connection (and drops the one before).
    public void connect() {
        // The new number makes any earlier session thread end its loops and keeps its queued
        // status changes from applying.
        final int session = m_session.incrementAndGet();
        m_posted_status = null;
        start_thread("ipcam-" + m_camera_id, () -> run_session(session));
    }

    public void disconnect() {
        // The posted-status memory is set to IDLE so a late post of IDLE/NO_ERROR from the old
        // thread is skipped. set_status runs here directly, which also stops video and audio.
        m_session.incrementAndGet();
        m_posted_status = CONN_STATUS.IDLE;
        m_posted_error = ERROR.NO_ERROR;
        set_status(CONN_STATUS.IDLE, ERROR.NO_ERROR);
    }

    // Disconnects for good: no callbacks follow.
    public void release() {
        // m_released is set first so runnables already queued are dropped. Listeners are cleared
        // before disconnect, so its IDLE change reaches no one.
        m_released = true;
        m_listeners.clear();
        m_video_view = null;
        disconnect();
    }

    public ERROR play_video(int stream) {
        // A second call while a stream is requesting or playing returns NO_ERROR and changes
        // nothing.
        if (m_status != CONN_STATUS.CONNECTED)
            return ERROR.BAD_STATUS;
        if (m_video_status != PLAY_STATUS.STOPPED)
            return ERROR.NO_ERROR;
        // The URL is built now, on the calling thread, from the current address and credentials.
        // The reader thread keeps this session number to tell whether it is still wanted.
        final int session = m_video_session.incrementAndGet();
        final String url = url("video", "stream=" + stream);
        m_first_frame = true;
        set_video_status(PLAY_STATUS.REQUESTING);
        start_thread("ipcam-video", () -> read_video(session, url));
        return ERROR.NO_ERROR;
    }

    public void stop_video() {
        // The counter is bumped before the connection closes. The reader then sees a stale session
        // in its finally block, so it neither raises m_check_now nor posts another stop. Recording
        // stops with the stream.
        m_video_session.incrementAndGet();
        close_later(m_video_conn);
        m_video_conn = null;
        stop_local_record();
        set_video_status(PLAY_STATUS.STOPPED);
    }

    public ERROR play_audio_without_player() {
        if (m_status != CONN_STATUS.CONNECTED)
            return ERROR.BAD_STATUS;
        if (m_audio_status != PLAY_STATUS.STOPPED)
            return ERROR.NO_ERROR;
        final int session = m_audio_session.incrementAndGet();
        final String url = url("audio", "");
        set_audio_status(PLAY_STATUS.REQUESTING);
        start_thread("ipcam-audio", () -> play_audio(session, url));
        return ERROR.NO_ERROR;
    }

    public void stop_audio() {
        // As with stop_video, the counter changes first, so the audio thread's closing post does
        // nothing.
        m_audio_session.incrementAndGet();
        close_later(m_audio_conn);
        m_audio_conn = null;
        set_audio_status(PLAY_STATUS.STOPPED);
    }

    // Returns the path of the video file being written, or null.
    public String start_local_record() {
        // Recording needs frames, so it is refused unless video is PLAYING. A second call returns
        // the path of the file already open, and listeners are told only when a new file is
        // opened.
        if (m_video_status != PLAY_STATUS.PLAYING)
            return null;
        // Under the lock, so the reader thread never sees a half-made writer.
        synchronized (m_record_lock) {
            if (m_record != null)
                return m_record_path;
            String folder = Storage.get_album_folder(m_camera_id);
            // An empty folder from Storage means no album is available, and null is returned.
            if (folder.equals(""))
                return null;
            try {
                m_record = new AviWriter(folder + "/" + file_name() + ".avi");
            } catch (IOException e) {
                return null;
            }
            m_record_path = m_record.m_file.getAbsolutePath();
        }
        for (IPCam_Listener listener : listeners())
            listener.on_local_record_status_changed(this);
        return m_record_path;
    }

    public void stop_local_record() {
        AviWriter record;
        // The writer is detached under the lock, so the reader thread stops writing to it. It is
        // then closed outside the lock, so finishing the file does not hold up the reader.
        synchronized (m_record_lock) {
            record = m_record;
            m_record = null;
        }
        if (record == null)
            return;
        // close() writes the header and index, or deletes the file if no frame was written or a
        // write failed.
        record.close();
        for (IPCam_Listener listener : listeners())
            listener.on_local_record_status_changed(this);
    }

    // The camera's picture goes into the album; the listener gets its path.
    public ERROR snapshot(final Snapshot_Listener listener) {
        // Returns at once. The listener is called later on the main thread, and only when the
        // reply starts with the JPEG start marker FF D8. Any other reply is dropped and only
        // raises m_check_now.
        if (m_status != CONN_STATUS.CONNECTED)
            return ERROR.BAD_STATUS;
        final String folder = Storage.get_album_folder(m_camera_id);
        if (folder.equals(""))
            return ERROR.INTERNAL_ERROR;
        final String url = url("snapshot", "");
        s_requests.execute(() -> {
            final byte[] jpg = HttpClient.get_binary(url);
            // A reply shorter than two bytes fails this test too, so an empty array counts as a
            // failure.
            if ((jpg.length < 2) || ((jpg[0] & 0xff) != 0xff) || ((jpg[1] & 0xff) != 0xd8)) {
                m_check_now = true;
                return;
            }
            // The file is named and written on the main thread. Its name is the timestamp from
            // file_name(), so two snapshots in the same millisecond would share a path.
            post(() -> {
                String path = folder + "/" + file_name() + ".jpg";
                Storage.write_jpg_file(jpg, path);
                if (listener != null)
                    listener.on_snapshot_result(path);
            });
        });
        return ERROR.NO_ERROR;
    }

    // params: "name=&name2=" asks for those values, "" for all.
    public ERROR get_params(String params, final get_params_listener listener) {
        // listener must not be null. It is called on the main thread with the request's error and
        // the raw JSON.
        return request("get_params", params, (error, result) -> listener.on_result(this, error, result));
    }

    // params: "name=value&...", as the camera takes them (save=1, reinit_*=1, reboot=1 are commands).
    public ERROR set_params(final String params, final set_params_listener listener) {
        // Local copies of https, user1, pwd1 and alias change only after the camera reports
        // success. Otherwise later URLs would carry credentials the camera has not accepted.
        return request("set_params", params, (error, result) -> {
            if (error == ERROR.NO_ERROR)
                apply(params);
            listener.on_result(this, error);
        });
    }

    public ERROR reset_https(boolean https, final reset_https_listener listener) {
        final String params = "save=1&https=" + (https ? 1 : 0);
        return request("set_params", params, (error, result) -> {
            if (error == ERROR.NO_ERROR)
                apply(params);
            listener.on_reset_https_result(this, error);
        });
    }

    public ERROR unplug_tf(final unplug_tf_listener listener) {
        return request("unplug_tf", "", (error, result) -> {
            // A successful unplug sets the card status to NONE, and a successful format sets it to
            // READY, telling tf listeners on the main thread.
            if (error == ERROR.NO_ERROR)
                set_tf_status(TF_STATUS.NONE);
            listener.on_result(this, error);
        });
    }

    public ERROR format_tf(final format_tf_listener listener) {
        return request("format_tf", "", (error, result) -> {
            if (error == ERROR.NO_ERROR)
                set_tf_status(TF_STATUS.READY);
            listener.on_result(this, error);
        });
    }

    public ERROR list_tf_record2(final list_tf_record2_listener listener) {
        return request("get_tf_records", "", (error, result) -> {
            // The list is always passed, even on error. It is empty when the reply is null or has
            // no "records" array.
            ArrayList<list_tf_record2_listener.TF_RECORD2_INFO> list = new ArrayList<>();
            JSONArray records = (result == null) ? null : result.optJSONArray("records");
            for (int i = 0; (records != null) && (i < records.length()); i++) {
                JSONObject record = records.optJSONObject(i);
                list_tf_record2_listener.TF_RECORD2_INFO info = new list_tf_record2_listener.TF_RECORD2_INFO();
                info.file = record.optString("file");
                info.start_ts = record.optInt("start_ts");
                info.duration = record.optInt("duration");
                info.size = record.optLong("size");
                list.add(info);
            }
            listener.on_list_tf_record2_result(this, error, list);
        });
    }

    public ERROR remove_tf_record2(final String file, final remove_tf_record2_listener listener) {
        // The file name is percent-encoded here. escape() then keeps its '%' signs, so names
        // containing '&' or '=' survive the query.
        return request("remove_tf_record", "file=" + Uri.encode(file),
                (error, result) -> listener.on_remove_tf_record2_result(this, error, file));
    }

    // The camera's error code (JSON "error") as an ERROR.
    public static ERROR device_error(int code) {
        // Example: 1 maps to BAD_AUTH, which makes a kept-connected session give up. Any code not
        // listed, such as 7, maps to DEVICE_OPERATION_FAIL.
        switch (code) {
            case 0:
                return ERROR.NO_ERROR;
            case 1:
                return ERROR.BAD_AUTH;
            case 2:
                return ERROR.DEVICE_BAD_PARAM;
            case 3:
                return ERROR.DEVICE_BAD_STATUS;
            case 4:
                return ERROR.DEVICE_FORBIDDEN;
            default:
                return ERROR.DEVICE_OPERATION_FAIL;
        }
    }

    /**
     * A null reply (no answer or no JSON) gives DEVICE_BROKEN, and a reply without an "error" key
     * gives DEVICE_BAD_PACKET. A non-numeric "error" reads as -1, which gives
     * DEVICE_OPERATION_FAIL.
     */
    private static ERROR result_error(JSONObject result) {
        if (result == null)
            return ERROR.DEVICE_BROKEN;
        if (!result.has("error"))
            return ERROR.DEVICE_BAD_PACKET;
        return device_error(result.optInt("error", -1));
    }

    /**
     * A copy, so a callback may add or remove listeners while the caller is still iterating.
     */
    private ArrayList<IPCam_Listener> listeners() {
        return new ArrayList<>(m_listeners);
    }

    /**
     * Every callback from a background thread goes through here. Once release() has run, nothing
     * queued runs anymore.
     */
    private void post(final Runnable runnable) {
        m_handler.post(() -> {
            if (!m_released)
                runnable.run();
        });
    }

    /**
     * Daemon threads, one per connection or stream, since each loops for as long as its session
     * lasts.
     */
    private static void start_thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * disconnect() runs on a pool thread, so stop_video and stop_audio do not block the main
     * thread on the socket.
     */
    private static void close_later(final HttpURLConnection conn) {
        if (conn != null)
            s_requests.execute(conn::disconnect);
    }

    /**
     * Gives yyyyMMdd_HHmmss_SSS in the device's local time. Locale.US keeps the digits ASCII in
     * file names.
     */
    private static String file_name() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private String url(String name, String params) {
        String url = (m_https ? "https://" : "http://") + m_ip + ":" + m_port + "/" + name + ".cgi?user="
                + escape(m_user, false) + "&pwd=" + escape(m_pwd, false);
        return params.isEmpty() ? url : url + "&" + escape(params, true);
    }

    // Percent-encodes what may not stand in a URL; a query keeps its '&' and '=', and the '%' of
    // the values that its caller encoded.
    private static String escape(String text, boolean query) {
        // Works on UTF-8 bytes, so "é" (C3 A9) becomes "%C3%A9". Bytes above 0x7F are negative as
        // Java bytes and never match the allowed sets, so they are always encoded. Credentials are
        // escaped with query false, so their '&', '=' and '%' are encoded too.
        StringBuilder builder = new StringBuilder();
        for (byte c : text.getBytes(StandardCharsets.UTF_8)) {
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                    || ("-_.~,:".indexOf(c) >= 0) || (query && ("&=%".indexOf(c) >= 0)))
                builder.append((char) c);
            else
                builder.append(String.format("%%%02X", c & 0xff));
        }
        return builder.toString();
    }

    /**
     * Refused with BAD_STATUS unless connected. Otherwise the GET runs on the pool, and the
     * handler always gets a call on the main thread, with the null result and DEVICE_BROKEN when
     * the request failed.
     */
    private ERROR request(String name, String params, final result_handler handler) {
        if (m_status != CONN_STATUS.CONNECTED)
            return ERROR.BAD_STATUS;
        final String url = url(name, params);
        s_requests.execute(() -> {
            final JSONObject result = HttpClient.get_json(url, TIMEOUT);
            if (result == null)
                m_check_now = true;
            post(() -> handler.on_result(result_error(result), result));
        });
        return ERROR.NO_ERROR;
    }

    // What a successful set_params changed on the camera that this client keeps.
    private void apply(String params) {
        // Runs on the main thread after a successful set. Values are URL-decoded, and a pair
        // without '=' reads as an empty value. Example: "alias=Door%20cam&save=1" sets the alias
        // to "Door cam", tells alias listeners, and ignores save.
        for (String pair : params.split("&")) {
            int i = pair.indexOf('=');
            String key = (i < 0) ? pair : pair.substring(0, i);
            String value = (i < 0) ? "" : Uri.decode(pair.substring(i + 1));
            if (key.equals("https")) {
                m_https = value.equals("1");
            } else if (key.equals("user1")) {
                m_user = value;
            } else if (key.equals("pwd1")) {
                m_pwd = value;
            } else if (key.equals("alias")) {
                m_alias = value;
                for (IPCam_Listener listener : listeners())
                    listener.on_alias_changed(this);
            }
        }
    }

    /**
     * Main thread only. Nothing happens when both status and error are unchanged. Leaving
     * CONNECTED for any status stops both streams, and also ends local recording through
     * stop_video.
     */
    private void set_status(CONN_STATUS status, ERROR error) {
        if ((status == m_status) && (error == m_error))
            return;
        m_status = status;
        m_error = error;
        if (status != CONN_STATUS.CONNECTED) {
            stop_video();
            stop_audio();
        }
        for (IPCam_Listener listener : listeners())
            listener.on_status_changed(this);
    }

    /**
     * Called from the session thread. The same pair is posted once, so the discovery wait loop
     * does not flood the main thread every 500 ms. Applied only if no newer connect or disconnect
     * has happened by the time it runs.
     */
    private void post_status(final int session, final CONN_STATUS status, final ERROR error) {
        if ((status == m_posted_status) && (error == m_posted_error))
            return;
        m_posted_status = status;
        m_posted_error = error;
        post(() -> {
            if (session == m_session.get())
                set_status(status, error);
        });
    }

    private void set_video_status(PLAY_STATUS status) {
        if (status == m_video_status)
            return;
        m_video_status = status;
        for (IPCam_Listener listener : listeners())
            listener.on_video_status_changed(this);
    }

    private void set_audio_status(PLAY_STATUS status) {
        if (status == m_audio_status)
            return;
        m_audio_status = status;
        for (IPCam_Listener listener : listeners())
            listener.on_audio_status_changed(this);
    }

    private void set_tf_status(TF_STATUS status) {
        if (status == m_tf_status)
            return;
        m_tf_status = status;
        for (IPCam_Listener listener : listeners())
            listener.on_camera_tf_changed(this);
    }

    // Sleeps while the session lasts; a failed stream or request ends the sleep early.
    private boolean pause(int session, int ms) {
        // Checks every 50 ms. It returns false when the session is replaced or the thread is
        // interrupted. An early wake from m_check_now still returns true, so the caller checks the
        // camera at once.
        long end = System.currentTimeMillis() + ms;
        while ((session == m_session.get()) && (System.currentTimeMillis() < end) && !m_check_now) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        m_check_now = false;
        return session == m_session.get();
    }

    /**
     * Each pass is one full connection attempt. A non-kept camera stops after the first failure,
     * and a BAD_AUTH failure always stops the loop, so a wrong password is not retried against a
     * camera that counts attempts.
     */
    private void run_session(int session) {
        while (session == m_session.get()) {
            ERROR error = run_connection(session);
            if (session != m_session.get())
                return;
            post_status(session, CONN_STATUS.IDLE, error);
            // pause() returns false if disconnect or connect happened during the retry delay,
            // which ends this thread.
            if (!m_keep_connected || (error == ERROR.BAD_AUTH) || !pause(session, RETRY_DELAY))
                return;
        }
    }

    // Finds, connects, logs in and then checks the camera until the connection ends; returns why.
    private ERROR run_connection(int session) {
        // Polls the discovery list every 500 ms until the camera shows up, reporting
        // WAIT_CONNECTING with DEVICE_NO_DISCOVERED meanwhile.
        DISCOVERED_CAMERA_INFO info;
        while ((info = IPCamMgr.find_discovered_camera(m_camera_id)) == null) {
            post_status(session, CONN_STATUS.WAIT_CONNECTING, ERROR.DEVICE_NO_DISCOVERED);
            if (!pause(session, 500))
                return ERROR.CANCELED;
        }
        // The address and the https flag are taken from discovery on every attempt, replacing the
        // ones given to the constructor or changed by apply().
        m_ip = info.current_ip;
        m_port = info.port;
        m_https = info.https;
        // An alias given by the user is kept; only an empty one takes the discovered alias.
        if (m_alias.equals(""))
            m_alias = info.alias;
        post_status(session, m_use_p2p ? CONN_STATUS.P2P_CONNECTING : CONN_STATUS.CONNECTING, ERROR.NO_ERROR);
        // Only tests that the port accepts a TCP connection within TIMEOUT; the socket is closed
        // right away. Failure ends the attempt as DEVICE_BROKEN.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(m_ip, m_port), TIMEOUT);
        } catch (IOException e) {
            return ERROR.DEVICE_BROKEN;
        }
        post_status(session, CONN_STATUS.AUTHING, ERROR.NO_ERROR);
        ERROR error = check_user();
        if (error != ERROR.NO_ERROR)
            return error;
        // The card status is read once per connection. A failed read counts as no card.
        JSONObject tf = HttpClient.get_json(url("get_params", "tf_status="), TIMEOUT);
        // Example: 1 gives READY, 7 is clamped to 2 (ERROR), -3 is clamped to 0 (NONE), and a
        // missing key reads as 0 (NONE).
        final TF_STATUS tf_status = (tf == null) ? TF_STATUS.NONE : TF_STATUS.values()[Math.min(2, Math.max(0, tf.optInt("tf_status")))];
        post(() -> {
            if (session == m_session.get())
                set_tf_status(tf_status);
        });
        post_status(session, CONN_STATUS.CONNECTED, ERROR.NO_ERROR);
        // Keepalive: check_user every KEEPALIVE ms while the session lasts. BAD_AUTH is passed on
        // so retries stop, and any other failure becomes DEVICE_BROKEN.
        while (pause(session, KEEPALIVE)) {
            error = check_user();
            if (error != ERROR.NO_ERROR)
                return (error == ERROR.BAD_AUTH) ? error : ERROR.DEVICE_BROKEN;
        }
        return ERROR.CANCELED;
    }

    private ERROR check_user() {
        // Uses the current user and password. After a successful set_params of pwd1 the next check
        // already uses the new one.
        JSONObject result = HttpClient.get_json(url("check_user", ""), TIMEOUT);
        ERROR error = result_error(result);
        if (error == ERROR.BAD_AUTH) {
            // result is non-null here, since result_error returns BAD_AUTH only for a parsed
            // reply. Missing keys read as 0.
            m_times_of_retry_auth = result.optInt("retries");
            m_delay_of_retry_auth = result.optInt("lock_delay");
        }
        return error;
    }

    // A stream's body, or an IOException when the camera answered with an error.
    private static DataInputStream stream_of(HttpURLConnection conn) throws IOException {
        // A JSON content type means the camera answered the stream request with an error object
        // instead of a stream.
        String type = conn.getContentType();
        if ((type != null) && type.startsWith("application/json"))
            throw new IOException("refused");
        return new DataInputStream(new BufferedInputStream(conn.getInputStream()));
    }

    // Frames: [int length][short width][short height][JPEG].
    private void read_video(final int session, String url) {
        // Runs on its own thread until the session changes, the stream ends, or a frame header is
        // out of range.
        HttpURLConnection conn = null;
        try {
            conn = HttpClient.open(url, TIMEOUT);
            m_video_conn = conn;
            DataInputStream in = stream_of(conn);
            while (session == m_video_session.get()) {
                int length = in.readInt();
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                // A length of 0, below 0 or above 8 MiB (8 << 20 = 8388608 bytes) ends the stream,
                // since the framing can no longer be trusted.
                if ((length <= 0) || (length > (8 << 20)))
                    break;
                final VIDEO_FRAME frame = new VIDEO_FRAME();
                frame.codec = 0;
                frame.key = true;
                // Width in the high 16 bits, height in the low. Example: 1280x720 gives
                // 0x050002D0.
                frame.resolution = (width << 16) | height;
                frame.data = new byte[length];
                in.readFully(frame.data);
                // Every frame read goes into the recording, even the ones dropped from display
                // below.
                synchronized (m_record_lock) {
                    if (m_record != null)
                        m_record.write(frame.data, width, height);
                }
                // Frames the main thread has not shown yet are not piled up.
                if (m_pending_frames.get() < 3) {
                    m_pending_frames.incrementAndGet();
                    post(() -> {
                        m_pending_frames.decrementAndGet();
                        show_frame(session, frame);
                    });
                }
            }
        } catch (IOException e) {
            // The stream ended.
        } finally {
            if (conn != null)
                conn.disconnect();
            // Only a stream that ended by itself gets here with a current session. The camera is
            // then checked at once and the video is stopped on the main thread. A stream stopped
            // by stop_video has a stale session and skips both.
            if (session == m_video_session.get()) {
                m_check_now = true;
                post(() -> {
                    if (session == m_video_session.get())
                        stop_video();
                });
            }
        }
    }

    /**
     * Main thread. The session test drops frames queued before a stop or a newer play.
     */
    private void show_frame(int session, VIDEO_FRAME frame) {
        if (session != m_video_session.get())
            return;
        set_video_status(PLAY_STATUS.PLAYING);
        // Only the first frame after play_video becomes the cover, saved through Storage. A frame
        // that BitmapFactory cannot decode leaves the cover unchanged and still clears the flag.
        if (m_first_frame) {
            m_first_frame = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
            if (bitmap != null) {
                cover = bitmap;
                Storage.update_camera_cover(m_camera_id, bitmap);
                Storage.save_cameras();
                for (IPCam_Listener listener : listeners())
                    listener.on_cover_changed(this);
            }
        }
        if (m_video_view != null)
            m_video_view.set_image(frame);
        for (IPCam_Listener listener : listeners())
            listener.on_camera_video_data(this, frame);
    }

    // 8 kHz 16-bit mono PCM into an AudioTrack.
    private void play_audio(final int session, String url) {
        // Audio runs at 8000 samples/s × 2 bytes = 16000 bytes per second.
        HttpURLConnection conn = null;
        AudioTrack track = null;
        try {
            conn = HttpClient.open(url, TIMEOUT);
            m_audio_conn = conn;
            DataInputStream in = stream_of(conn);
            // At least 3200 bytes, which is 200 ms of audio, or the platform minimum if that is
            // larger.
            int size = Math.max(3200, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
            // 640 bytes is 320 samples, 40 ms per block. readFully waits for a whole block, so a
            // stream that ends mid-block drops the partial block.
            byte[] pcm = new byte[640];
            boolean first = true;
            while (session == m_audio_session.get()) {
                in.readFully(pcm);
                track.write(pcm, 0, pcm.length);
                // PLAYING is posted once, after the first block reaches the track.
                if (first) {
                    first = false;
                    post(() -> {
                        if (session == m_audio_session.get())
                            set_audio_status(PLAY_STATUS.PLAYING);
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            // The stream ended, or no audio output.
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException e) {
                    // Never played.
                }
                track.release();
            }
            if (conn != null)
                conn.disconnect();
            // Always posted, but only acts if no stop or newer play has bumped the audio counter,
            // so an audio stream that ended by itself returns to STOPPED. Unlike video, it does
            // not raise m_check_now.
            post(() -> {
                if (session == m_audio_session.get())
                    stop_audio();
            });
        }
    }

    // Motion-JPEG in an AVI file; the header gets its counts on close. An empty file is removed.
    private static class AviWriter {
        /**
         * Size of the fixed header up to the "movi" fourcc. The header buffer holds MOVI + 4 = 224
         * bytes, so "movi" sits at bytes 220..223 and frame data starts at 224.
         */
        private static final int MOVI = 220;

        final File m_file;
        private final RandomAccessFile m_out;
        /**
         * The idx1 entries, built in memory and written after the last frame.
         */
        private final ByteArrayOutputStream m_index = new ByteArrayOutputStream();
        /**
         * Start time, used on close to derive the frame duration from wall-clock time.
         */
        private final long m_start = System.currentTimeMillis();
        private int m_frames = 0;
        private int m_width = 0;
        private int m_height = 0;
        /**
         * Largest frame in bytes, written as the suggested buffer size in both headers.
         */
        private int m_max = 0;
        /**
         * Set by the first failed write. Later writes are skipped and the file is deleted on
         * close.
         */
        private boolean m_failed = false;

        /**
         * Truncates any existing file and reserves the 224 header bytes with zeros. close() writes
         * the real header over them.
         */
        AviWriter(String path) throws IOException {
            m_file = new File(path);
            m_out = new RandomAccessFile(m_file, "rw");
            m_out.setLength(0);
            m_out.write(new byte[MOVI + 4]);
        }

        private static ByteBuffer put(ByteBuffer buffer, String fourcc) {
            return buffer.put(fourcc.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Called on the video thread while the record lock is held. The size of the first frame
         * sets the file's width and height; later sizes are not checked.
         */
        void write(byte[] jpg, int width, int height) {
            if (m_failed)
                return;
            try {
                if (m_frames == 0) {
                    m_width = width;
                    m_height = height;
                }
                // Offset from the "movi" fourcc. Example: the first chunk starts at file position
                // 224, so its offset is 4.
                int offset = (int) (m_out.getFilePointer() - MOVI);
                // Chunk header: "00dc" and the little-endian byte length of the JPEG.
                m_out.write(put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN), "00dc").putInt(jpg.length).array());
                m_out.write(jpg);
                // RIFF chunks start on even offsets, so an odd-length frame, such as 1001 bytes,
                // gets one pad byte not counted in its length.
                if ((jpg.length & 1) != 0)
                    m_out.write(0);
                // 16-byte index entry: id, flags, offset and length.
                m_index.write(put(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN), "00dc").putInt(0x10)
                        .putInt(offset).putInt(jpg.length).array());
                m_frames++;
                m_max = Math.max(m_max, jpg.length);
            } catch (IOException e) {
                m_failed = true;
            }
        }

        void close() {
            try {
                long movi_end = m_out.getFilePointer();
                byte[] index = m_index.toByteArray();
                m_out.write(put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN), "idx1").putInt(index.length).array());
                m_out.write(index);
                long end = m_out.getFilePointer();
                // Microseconds per frame from elapsed time. Example: 250 frames over 10000 ms
                // gives 10000 × 1000 / 250 = 40000 µs, or 25 fps. With 0 or 1 frame, 100000 µs is
                // used.
                int us = (m_frames > 1) ? (int) ((System.currentTimeMillis() - m_start) * 1000 / m_frames) : 100000;
                // Fields are written in the order their byte offsets need. The LIST sizes 192 and
                // 116 and the chunk sizes 56 and 40 only match this exact layout, which ends at
                // byte 224.
                ByteBuffer h = ByteBuffer.allocate(MOVI + 4).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size excludes its own 8-byte id and size field.
                put(h, "RIFF").putInt((int) (end - 8));
                put(put(h, "AVI "), "LIST").putInt(192);
                put(put(h, "hdrl"), "avih").putInt(56).putInt(us).putInt(0).putInt(0).putInt(0x10).putInt(m_frames)
                        .putInt(0).putInt(1).putInt(m_max).putInt(m_width).putInt(m_height).putInt(0).putInt(0).putInt(0).putInt(0);
                put(h, "LIST").putInt(116);
                put(put(put(put(h, "strl"), "strh").putInt(56), "vids"), "MJPG").putInt(0).putShort((short) 0)
                        .putShort((short) 0).putInt(0).putInt(us).putInt(1000000).putInt(0).putInt(m_frames).putInt(m_max)
                        .putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) m_width)
                        .putShort((short) m_height);
                put(h, "strf").putInt(40).putInt(40).putInt(m_width).putInt(m_height).putShort((short) 1).putShort((short) 24);
                put(h, "MJPG").putInt(m_width * m_height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
                // The movi list size counts from the "movi" fourcc at byte 220 to the end of the
                // last frame chunk.
                put(put(h, "LIST").putInt((int) (movi_end - MOVI)), "movi");
                m_out.seek(0);
                m_out.write(h.array());
                m_out.close();
            } catch (IOException e) {
                m_failed = true;
            }
            // A recording with no frames, or one hit by any write failure, leaves no file behind.
            if ((m_frames == 0) || m_failed)
                m_file.delete();
        }
    }
}
