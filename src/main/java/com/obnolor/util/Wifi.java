package com.obnolor.util;

import android.content.Context;

import com.obnolor.ipcam.IPCam;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: current network and access point scans.
 */
public class Wifi {

    public static class AP {
        public String ssid = "";
        public IPCam.WIFI_AUTH auth = IPCam.WIFI_AUTH.UNKNOWN;
        // Signal quality, 0 to 100.
        public int quality = 0;
    }

    public interface scan_listener {
        void on_wifi_scan_result(boolean success);
    }

    public static void init(Context context) {
        // TODO issue 4
    }

    // SSID of the connected network, "" when none.
    public static String get_current_connect_ssid() {
        return ""; // TODO issue 4
    }

    // Starts a scan; use_cache answers from the last results. The list keeps only SSIDs holding
    // one of include_list (if not empty) and none of exclude_list. False: nothing started.
    public static boolean scan(boolean use_cache, List<String> include_list,
                               List<String> exclude_list, scan_listener listener) {
        return false; // TODO issue 8
    }

    public static void cancel() {
        // TODO issue 8
    }

    public static ArrayList<AP> get_ap_list() {
        return new ArrayList<AP>(); // TODO issue 8
    }
}
