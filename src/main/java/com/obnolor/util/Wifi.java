/*
 * Reads the phone's current Wi-Fi network and runs access point scans through static state, so
 * init must be called first. scan cancels any scan in progress, stores the filter lists and the
 * listener, then either posts the cached results to the main thread or registers a broadcast
 * receiver and starts a system scan. on_scan_result, reached from that post or from the broadcast,
 * acts only for the receiver that is still current. It builds a filtered list with one entry per
 * SSID into m_ap_list, clears the scan state and calls the listener once. get_ap_list hands out a
 * copy of the last list.
 */
package com.obnolor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.obnolor.ipcam.IPCam;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: current network and access point scans.
 */
public class Wifi {

    /**
     * One access point as given to callers, with one entry per SSID after a scan.
     */
    public static class AP {
        public String ssid = "";
        public IPCam.WIFI_AUTH auth = IPCam.WIFI_AUTH.UNKNOWN;
        // Signal quality, 0 to 100.
        public int quality = 0;
    }

    public interface scan_listener {
        void on_wifi_scan_result(boolean success);
    }

    // Set by init (from IPCamMgr.init); every call returns at once while it is null.
    private static Context m_context = null;

    public static void init(Context context) {
        // The application context is kept, so receivers registered with it are not tied to one
        // screen.
        m_context = context.getApplicationContext();
    }

    // SSID of the connected network, "" when none.
    public static String get_current_connect_ssid() {
        if (m_context == null)
            return "";
        WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
        String ssid = (info == null) ? null : info.getSSID();
        // Android reports UNKNOWN_SSID when the name cannot be read, and that case is handled like
        // no connection.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
            return "";
        // Android quotes SSIDs it can decode, so "\"Home\"" becomes "Home". The length check keeps
        // a lone quote character from being cut into an invalid substring.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    // The running scan (null: none) and the list of the last one.
    private static BroadcastReceiver m_receiver = null;
    private static scan_listener m_listener = null;
    /**
     * The filters of the current scan, read by matches; cancel does not clear them.
     */
    private static List<String> m_include_list = null;
    private static List<String> m_exclude_list = null;
    /**
     * Only ever replaced whole, never changed in place, so copies from get_ap_list stay
     * consistent.
     */
    private static ArrayList<AP> m_ap_list = new ArrayList<AP>();

    // Starts a scan; use_cache answers from the last results. The list keeps only SSIDs holding
    // one of include_list (if not empty) and none of exclude_list. False: nothing started.
    public static boolean scan(boolean use_cache, List<String> include_list,
                               List<String> exclude_list, scan_listener listener) {
        // Any earlier scan is dropped first, so its listener is never called.
        cancel();
        if (m_context == null)
            return false;

        m_include_list = include_list;
        m_exclude_list = exclude_list;
        m_listener = listener;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_RESULTS_UPDATED false means the system kept its old results. The true
                // default covers broadcasts that lack the extra.
                on_scan_result(this, intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            }
        };
        // on_scan_result compares against this reference, so a late post or broadcast from a
        // cancelled scan is ignored.
        m_receiver = receiver;
        // The answer always comes later on the main thread, after the caller has shown its state.
        if (use_cache) {
            // No receiver is registered on this path; the unregister in cancel then throws
            // IllegalArgumentException, which cancel swallows.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    on_scan_result(receiver, true);
                }
            });
            return true;
        }
        m_context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        // startScan returns false when no scan was started. cancel then unregisters the receiver
        // and drops the listener before false is returned.
        if (wifi == null || !wifi.startScan()) {
            cancel();
            return false;
        }
        return true;
    }

    public static void cancel() {
        if (m_receiver == null)
            return;
        try {
            m_context.unregisterReceiver(m_receiver);
        } catch (IllegalArgumentException e) {}
        m_receiver = null;
        m_listener = null;
    }

    public static ArrayList<AP> get_ap_list() {
        // A shallow copy: the list is new, but the AP objects are shared with m_ap_list.
        return new ArrayList<AP>(m_ap_list);
    }

    // Keeps one entry per SSID (the strongest), filtered by the include and exclude lists.
    private static void on_scan_result(BroadcastReceiver receiver, boolean success) {
        // After cancel, m_receiver is null, so every later event is dropped.
        if (receiver != m_receiver)
            return;
        List<ScanResult> results = null;
        try {
            // Reading the results can throw SecurityException without the needed permission. The
            // scan is then reported as failed, with an empty list.
            results = ((WifiManager) m_context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
        } catch (SecurityException e) {
            success = false;
        }

        ArrayList<AP> ap_list = new ArrayList<AP>();
        for (int i = 0; results != null && i < results.size(); i++) {
            ScanResult result = results.get(i);
            if (result.SSID == null || result.SSID.equals("") || !matches(result.SSID))
                continue;
            AP ap = new AP();
            ap.ssid = result.SSID;
            // Maps dBm linearly and clamps: -100 or weaker gives 0, -75 gives 50, -50 or stronger
            // gives 100.
            ap.quality = Math.max(0, Math.min(100, 2 * (result.level + 100)));
            ap.auth = auth_of(result.capabilities == null ? "" : result.capabilities);
            // Looks for an earlier entry with this SSID. Only a strictly stronger reading replaces
            // it, and it keeps the first entry's position.
            AP same = null;
            for (AP other : ap_list)
                if (other.ssid.equals(ap.ssid))
                    same = other;
            if (same == null)
                ap_list.add(ap);
            else if (same.quality < ap.quality)
                ap_list.set(ap_list.indexOf(same), ap);
        }
        // The last list is replaced even when the results could not be read; in that case it
        // becomes empty.
        m_ap_list = ap_list;

        // The listener is read before cancel clears it, so it is still called once after the scan
        // state is reset and may start a new scan.
        scan_listener listener = m_listener;
        cancel();
        if (listener != null)
            listener.on_wifi_scan_result(success);
    }

    private static boolean matches(String ssid) {
        // A null or empty include list passes every SSID; otherwise the SSID must contain one
        // include entry. Example: include ["CAM"] and exclude ["TEST"] keep "CAM_01" but drop
        // "CAM_TEST".
        boolean included = (m_include_list == null || m_include_list.isEmpty());
        for (int i = 0; !included && i < m_include_list.size(); i++)
            included = ssid.contains(m_include_list.get(i));
        for (int i = 0; included && m_exclude_list != null && i < m_exclude_list.size(); i++)
            included = !ssid.contains(m_exclude_list.get(i));
        return included;
    }

    // From ScanResult.capabilities, e.g. "[WPA2-PSK-CCMP][ESS]"; other secured kinds are UNKNOWN.
    private static IPCam.WIFI_AUTH auth_of(String capabilities) {
        // Order matters: "WPA2-PSK" contains "WPA", so the specific checks come before the generic
        // ones. Capabilities with none of these tags, such as "[ESS]", count as OPEN.
        if (capabilities.contains("WPA2-PSK") || capabilities.contains("RSN-PSK"))
            return IPCam.WIFI_AUTH.WPA2PSK;
        if (capabilities.contains("WPA-PSK"))
            return IPCam.WIFI_AUTH.WPAPSK;
        if (capabilities.contains("WEP"))
            return IPCam.WIFI_AUTH.WEP;
        if (capabilities.contains("WPA") || capabilities.contains("RSN") || capabilities.contains("EAP")
                || capabilities.contains("SAE"))
            return IPCam.WIFI_AUTH.UNKNOWN;
        return IPCam.WIFI_AUTH.OPEN;
    }
}
