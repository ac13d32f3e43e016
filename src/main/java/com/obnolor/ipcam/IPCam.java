package com.obnolor.ipcam;

import android.graphics.Bitmap;

import com.obnolor.rcipcam.IR_FRAME;
import com.obnolor.rcipcam.VIDEO_FRAME;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One camera, reached over HTTP(S) at the address its id was discovered at.
 */
public class IPCam {

    public enum CONN_STATUS {
        IDLE,
        WAIT_CONNECTING,
        CONNECTING,
        P2P_CONNECTING,
        AUTHING,
        CONNECTED
    }

    public enum PLAY_STATUS {
        STOPPED,
        REQUESTING,
        PLAYING
    }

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

    public interface list_tf_record2_listener {
        class TF_RECORD2_INFO {
            public String file = "";
            public int start_ts = 0;
            public int duration = 0;
            public long size = 0;
        }

        void on_list_tf_record2_result(IPCam ipcam, ERROR error, ArrayList<TF_RECORD2_INFO> list);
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

    public CONN_STATUS status() {
        return CONN_STATUS.IDLE; // TODO issue 4
    }

    public ERROR error() {
        return ERROR.NO_ERROR; // TODO issue 4
    }

    public PLAY_STATUS video_status() {
        return PLAY_STATUS.STOPPED; // TODO issue 4
    }

    public TF_STATUS tf_status() {
        return TF_STATUS.NONE; // TODO issue 4
    }

    public int times_of_retry_auth() {
        return 0; // TODO issue 4
    }

    public int delay_of_retry_auth() {
        return 0; // TODO issue 4
    }

    public String camera_id() {
        return ""; // TODO issue 4
    }

    public String alias() {
        return ""; // TODO issue 4
    }

    public String user() {
        return ""; // TODO issue 4
    }

    public String pwd() {
        return ""; // TODO issue 4
    }

    public String ip() {
        return ""; // TODO issue 4
    }

    public int port() {
        return 0; // TODO issue 4
    }

    public boolean https() {
        return false; // TODO issue 4
    }

    public void add_listener(IPCam_Listener listener) {
        // TODO issue 4
    }

    public void remove_listener(IPCam_Listener listener) {
        // TODO issue 4
    }

    public void set_video_view(IPCamVideoView view) {
        // TODO issue 4
    }

    public ERROR play_video(int stream) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public void stop_video() {
        // TODO issue 4
    }

    public ERROR play_audio_without_player() {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public void stop_audio() {
        // TODO issue 4
    }

    // Returns the path of the video file being written, or null.
    public String start_local_record() {
        return null; // TODO issue 4
    }

    public void stop_local_record() {
        // TODO issue 4
    }

    public ERROR snapshot(Snapshot_Listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public ERROR get_params(String params, get_params_listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public ERROR set_params(String params, set_params_listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public ERROR reset_https(boolean https, reset_https_listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public ERROR unplug_tf(unplug_tf_listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }

    public ERROR format_tf(format_tf_listener listener) {
        return ERROR.BAD_STATUS; // TODO issue 4
    }
}
