package com.obnolor.ipcammgr;

import android.content.Context;

import com.obnolor.ipcam.IPCam;
import com.obnolor.rcipcam.DISCOVERED_CAMERA_INFO;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the current user's cameras (from Storage) connected, searches the LAN for cameras and
 * holds the one disposable camera of a collection.
 */
public class IPCamMgr {

    public interface IPCamMgr_Listener {
        void on_camera_added(String id);
        void on_camera_removed(String id);
        void on_cameras_cleared();
        void on_discover_set_wifi_result(String camera_id, IPCam.ERROR err, int encrypt_type, int signal);
        void on_discover_scan_wifi_result(String camera_id, IPCam.ERROR err, int ap_counts,
                                          int ap_index, ArrayList<IPCam.wifi_scan_listener.ap_info> ap_info_array);
    }

    // Takes the application context (also handed to Wifi) and loads the cameras from Storage.
    public static void init(Context context) {
        // TODO issue 4
    }

    // True while no cameras are loaded (never started, or cleared).
    public static boolean need_restart() {
        return true; // TODO issue 4
    }

    // Loads the cameras again from Storage.
    public static void restart() {
        // TODO issue 4
    }

    public static void add_listener(IPCamMgr_Listener listener) {
        // TODO issue 4
    }

    public static void remove_listener(IPCamMgr_Listener listener) {
        // TODO issue 4
    }

    public static IPCam get_camera(String camera_id) {
        return null; // TODO issue 4
    }

    // Keyed by camera id, in the order added.
    public static LinkedHashMap<String, IPCam> get_cameras_list() {
        return new LinkedHashMap<String, IPCam>(); // TODO issue 4
    }

    // Keyed by camera id.
    public static LinkedHashMap<String, DISCOVERED_CAMERA_INFO> get_discovered_cameras_list() {
        return new LinkedHashMap<String, DISCOVERED_CAMERA_INFO>(); // TODO issue 4
    }

    // For a camera added in the app; its obnolor_id is its own id.
    public static boolean add_camera(String camera_id, String alias, String user, String pwd, boolean https) {
        return false; // TODO issue 4
    }

    public static boolean remove_camera(String camera_id) {
        return false; // TODO issue 4
    }

    public static boolean update_camera_pwd(String camera_id, String pwd) {
        return false; // TODO issue 4
    }

    // Sends an access point to a discovered camera; the answer comes to on_discover_set_wifi_result.
    public static IPCam.ERROR discover_set_wifi(String camera_id, String ssid, String pwd, IPCam.WIFI_AUTH auth) {
        return IPCam.ERROR.BAD_STATUS; // TODO issue 4
    }

    public static boolean set_disposable_camera(String camera_id, String user, String pwd, boolean use_p2p) {
        return false; // TODO issue 4
    }

    public static IPCam get_disposable_camera() {
        return null; // TODO issue 4
    }

    // Connects the disposable camera again.
    public static boolean reset_disposable_camera() {
        return false; // TODO issue 4
    }

    public static boolean update_disposable_camera_pwd(String pwd) {
        return false; // TODO issue 4
    }

    public static void clear_disposable_camera() {
        // TODO issue 4
    }
}
