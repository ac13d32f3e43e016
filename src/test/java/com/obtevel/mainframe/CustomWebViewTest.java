/*
 * Opens the push-language page from the camera row's advanced dialog. It checks that the WebView's
 * first URL carries the camera's host, port, user and password, and that the listed asset pages
 * include common.js. It then calls the jscalljava bridge as the page script would: a get, a set,
 * and a set with a wrong password. Replies are read from the JavaScript the bridge evaluates or
 * loads, and from the stub's parameter map.
 */
package com.obtevel.mainframe;

import static com.obnolor.ipcam.CameraTestSupport.wait_for;
import static com.obtevel.mainframe.CamListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obnolor.ipcam.CameraTestSupport;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obtevel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {
    private Object stub;

    @After
    public void tearDown() throws Exception {
        CameraTestSupport.stop(stub);
        forget("WEB-1");
    }

    @Test
    public void pushPageReadsAndWritesCameraThroughTheBridge() throws Exception {
        // The password contains a space, so the page URL is expected to carry it form-encoded as
        // p+w.
        stub = CameraTestSupport.start("WEB-1,Roof,admin,p w,0,");
        Map<String, String> params = CameraTestSupport.params(stub, "WEB-1");
        params.put("push_lang", "en");
        add("WEB-1", "Roof", "p w");
        CamListActivity list = open_list("WEB-1");
        // Two clicks: advanced opens a dialog, and that dialog's push_language_set button starts
        // CustomWebView.
        click(click(row(list, "WEB-1").findViewById(R.id.cam_item_advanced)).findViewById(R.id.push_language_set));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("push", intent.getStringExtra("type"));

        CustomWebView page = Robolectric.buildActivity(CustomWebView.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.my_web_view));
        int port = IPCamMgr.get_camera("WEB-1").port();
        wait_for(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().startsWith("file:///android_asset/app/other.html?_page=push_language&host=127.0.0.1&port=" + port + "&user=admin&pwd=p+w&ssl=0"));
        for (String asset : new String[] {"other", "alarming", "ptz", "record", "ip"})
            try (InputStream in = page.getAssets().open("app/" + asset + ".html")) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("common.js"));
            }

        // As common.js does: the camera's URL from the query string, through the bridge object.
        CustomWebView bridge = (CustomWebView) web.getJavascriptInterface("jscalljava");
        String q = bridge.getQueryString();
        String base = "http://127.0.0.1:" + port + "/";
        // With a query laid out like the loaded URL, this cuts from user= up to just before &ssl=,
        // giving user=admin&pwd=p+w.
        String auth = q.substring(q.indexOf("&user=") + 1, q.indexOf("&ssl="));
        bridge.IPCamAgent(base + "get_params.cgi?" + auth + "&push_lang=", "get");
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("get_resultsbyjava('1','get','"));
        // Splitting get_resultsbyjava('1','get','X') on quotes gives get_resultsbyjava(, 1, comma,
        // get, comma, X, ), so index 5 is the URL-encoded JSON reply.
        assertEquals("{\"error\":0,\"push_lang\":\"en\"}", URLDecoder.decode(js.split("'")[5], "UTF-8"));

        bridge.IPCamAgent(base + "set_params.cgi?" + auth + "&save=1&reinit_push=1&push_lang=de", "set");
        assertTrue(web.getLastEvaluatedJavascript().startsWith("get_resultsbyjava('1','set','"));
        assertEquals("de", params.get("push_lang"));

        // With a wrong password, the bridge is expected to load a javascript: URL reporting '0'
        // and 'null', and the stored push_lang stays de.
        bridge.IPCamAgent(base + "set_params.cgi?user=admin&pwd=wrong&push_lang=zh", "set");
        assertEquals("javascript:get_resultsbyjava('0','set','null')", web.getLastLoadedUrl());
        assertEquals("de", params.get("push_lang"));
    }
}
