/*
 * Tests Wifi scanning against Robolectric's shadow WifiManager. Scan results reach the listener
 * only after the main looper runs. The kept list has the strongest result per SSID, filtered by
 * include and exclude lists, with an auth type from the capabilities and a quality from the signal
 * level. The second test checks that refused, cancelled or replaced scans never call back, while
 * the latest one does. Each answer appends its Boolean to results.
 */
package com.obnolor.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obnolor.ipcam.IPCam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final List<Boolean> results = new ArrayList<>();
    private final Wifi.scan_listener listener = results::add;
    private ShadowWifiManager wifi;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Wifi.init(app);
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Home-1 appears twice at different levels to check that the stronger one is kept. The
        // empty SSID and the open Office and Home-guest entries are for the list filters.
        wifi.setScanResults(Arrays.asList(ap("Home-1", "[WPA2-PSK-CCMP][ESS]", -80),
                ap("Home-1", "[WPA2-PSK-CCMP][ESS]", -65), ap("Home-2", "[WPA-PSK-TKIP][ESS]", -120),
                ap("Home-3", "[WEP][ESS]", -60), ap("Home-4", "[WPA2-EAP-CCMP][ESS]", -50),
                ap("Home-open", "[ESS]", -30), ap("Office", "[ESS]", -50), ap("Home-guest", "[ESS]", -50),
                ap("", "[ESS]", -50)));
    }

    public static ScanResult ap(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsStrongestOfEachSsidWithinTheListsWithAuthAndQuality() {
        assertTrue(Wifi.scan(false, Arrays.asList("Home"), Arrays.asList("guest"), listener));
        // scan returns at once; the listener is called only when the main looper is idled.
        assertTrue(results.isEmpty());
        idle();
        assertEquals(Arrays.asList(true), results);

        StringBuilder got = new StringBuilder();
        for (Wifi.AP ap : Wifi.get_ap_list())
            got.append(ap.ssid).append(' ').append(ap.auth).append(' ').append(ap.quality).append(';');
        // Quality matches 2*(level+100) clamped to 0..100: -65 gives 70, -60 gives 80, -120 gives
        // 0 and -30 gives 100. WPA2-EAP is reported as UNKNOWN. Office does not contain "Home" and
        // Home-guest contains "guest", so both are left out.
        assertEquals("Home-1 WPA2PSK 70;Home-2 WPAPSK 0;Home-3 WEP 80;Home-4 UNKNOWN 100;Home-open OPEN 100;",
                got.toString());
    }

    @Test
    public void refusedCancelledOrReplacedScansNeverAnswerAndTheCacheDoes() {
        wifi.setStartScanSucceeds(false);
        // A refused start makes scan return false, and that scan never calls back.
        assertFalse(Wifi.scan(false, null, null, listener));
        idle();
        wifi.setStartScanSucceeds(true);
        assertTrue(Wifi.scan(false, null, null, listener));
        Wifi.cancel();
        idle();
        // This scan is replaced by the next one before the looper runs, so its listener must never
        // be called.
        assertTrue(Wifi.scan(false, null, null, results2 -> fail("replaced scan answered")));
        assertTrue(Wifi.scan(true, null, Arrays.asList("Home"), listener));
        assertTrue(results.isEmpty());
        idle();
        assertEquals(Arrays.asList(true), results);
        // With no include list and "Home" excluded, only Office remains; the empty SSID is not
        // listed.
        assertEquals("Office", Wifi.get_ap_list().get(0).ssid);
        assertEquals(1, Wifi.get_ap_list().size());
    }
}
