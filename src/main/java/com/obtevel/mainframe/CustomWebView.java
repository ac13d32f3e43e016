/*
 * Shows one camera settings page from the app's bundled assets and lets that page's script call
 * back into Java. The intent's "type" extra picks the page and "ipcam_id" picks the camera.
 * onCreate posts one message to a background handler thread, which builds the asset URL and loads
 * it on the UI thread. The URL's query string carries the camera's host, port, credentials and
 * language. The page then calls the methods exposed as "jscalljava", and IPCamAgent reports each
 * HTTP result back through the page's get_resultsbyjava function.
 */
package com.obtevel.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtevel.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class CustomWebView extends Activity {
	private WebView mwebView;

	private IPCam m_ipcam;

	private Handler m_handle;

	/**
	 * Message codes for the handler; onCreate maps each known "type" to one, and anything else to
	 * 0, which the handler ignores, so no page loads.
	 */
	final int ALARM = 1;
	final int PTZ = 4;
	final int RECORD = 5;
	final int IP = 7;
	final int OUTSWITCH = 9;
	final int WIFISET = 12;
	final int PUSH = 13;

	private HandlerThread m_handlerThread = null;

	/**
	 * Set by camera_info just before a page loads, so getQueryString returns an empty string until
	 * then.
	 */
	String query_string = "";
	private ProgressBar my_progress;

	private ImageView loadView;
	private AnimationDrawable animationDrawable;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.custom_web_view);

		loadView = (ImageView) findViewById(R.id.web_loding);
		animationDrawable = (AnimationDrawable) loadView.getDrawable();
		// The loading animation runs until the page reports at least 50% progress.
		animationDrawable.start();

		mwebView = (WebView) findViewById(R.id.my_web_view);
		WebSettings ws = mwebView.getSettings();
		ws.setJavaScriptEnabled(true);
		// Page scripts reach this activity's @JavascriptInterface methods under the name
		// "jscalljava".
		mwebView.addJavascriptInterface(this, "jscalljava");

		my_progress = (ProgressBar) findViewById(R.id.web_progressBar);

		final Bundle extras = getIntent().getExtras();

		// The intent must carry extras with a "type" string; calling equals on a missing value
		// would throw.
		String type = extras.getString("type");
		int web_type = 0;

		if (type.equals("alarming")) {
			web_type = ALARM;
		} else if (type.equals("ptz")) {
			web_type = PTZ;
		} else if (type.equals("record")) {
			web_type = RECORD;
		} else if (type.equals("ip")) {
			web_type = IP;
		} else if (type.equals("outswitch")) {
			web_type = OUTSWITCH;
		} else if (type.equals("wifi_set")) {
			web_type = WIFISET;
		} else if (type.equals("push")) {
			web_type = PUSH;
		} else {
			web_type = 0;
		}

		final String ipcam_id = extras.getString("ipcam_id");
		m_ipcam = IPCamMgr.get_camera(ipcam_id);
		// An unknown camera id ends the activity before the handler thread is created, so
		// onDestroy finds m_handlerThread null.
		if (m_ipcam == null) {
			CustomWebView.this.finish();
			return;
		}

		mwebView.setWebViewClient(new WebViewClient() {
		});
		mwebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				my_progress.setProgress(newProgress);
				if (newProgress == 100) {
					my_progress.setVisibility(View.GONE);
				}
				// The loading image goes at 50% so the partly loaded page shows, while the
				// progress bar stays until 100%.
				if (newProgress >= 50) {
					loadView.setVisibility(View.GONE);
				}
			}
		});

		// URL building runs on this thread, off the UI thread; loadweb posts the result back.
		m_handlerThread = new HandlerThread("webset");
		m_handlerThread.start();
		m_handle = new Handler(m_handlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ALARM:
					Log.e("socam", "----------advance---------alarm-------");

					loadweb(get_alarm_url());
					break;
				case PTZ:
					loadweb(get_ptz_url());
					break;
				case RECORD:
					loadweb(get_record_url());
					break;
				case IP:
					loadweb(get_ip_url());
					break;
				case OUTSWITCH:
					loadweb(get_outswitch_url());
					break;
				case WIFISET:
					loadweb(get_wifi_set_url());
					break;
				case PUSH:
					loadweb(get_push_set_url());
					break;
				default:
					break;
				}
				// Only one message is ever sent, so the looper quits after handling it and the
				// thread ends; onDestroy quits it only if it is still alive.
				getLooper().quit();
			}
		};

		m_handle.sendEmptyMessage(web_type);
	}

	/**
	 * WebView calls must happen on the UI thread, so the load is posted there from the handler
	 * thread.
	 */
	private void loadweb(final String des_url)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				mwebView.loadUrl(des_url);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (m_handlerThread != null && m_handlerThread.isAlive()) {
			m_handlerThread.quit();
		}

		super.onDestroy();
	}

	@JavascriptInterface
	public String getQueryString() {

		return query_string;
	}

	@JavascriptInterface
	public void exitWeb() {
		CustomWebView.this.finish();
	}

	@JavascriptInterface
	public void IPCamAgent(final String url, final String type)
	{
		Log.e("reer", url);
		JSONObject reobj = HttpClient.get_json(url, 60000);
		Log.e("reer", String.valueOf(reobj));
		try {
			if (reobj == null || reobj.getInt("error") != 0) {
				operation_failed(type);

			} else {
				Log.e("reer", "succeed !!");
				operation_succeed(reobj, type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			operation_failed(type);
		}
	}

	@JavascriptInterface
	public String IPCamAgentImage(final String url)
	{

		Log.e("reer", "IPCamAgentImage:" + url);
		return "data:image/jpeg;base64,"
				+ Base64.encodeToString(HttpClient.get_binary(url), Base64.DEFAULT);

	}

	private String get_alarm_url() {

		return "file:///android_asset/app/alarming.html?" + camera_info();
	}

	private String get_ptz_url() {

		return "file:///android_asset/app/ptz.html?" + camera_info();
	}

	private String get_record_url()
	{
		return "file:///android_asset/app/record.html?" + camera_info();
	}

	private String get_ip_url() {

		return "file:///android_asset/app/ip.html?" + camera_info();
	}

	private String get_outswitch_url() {

		return "file:///android_asset/app/outswitch.html?" + camera_info();
	}

	private String get_wifi_set_url() {
		String url = "file:///android_asset/app/wifi.html?" + camera_info();
		Log.e("helpcam", "------get_wifi_set_url---------");

		return url;
	}

	private String get_push_set_url() {
		// The push page gets "_page=push_language" as its first parameter, ahead of the camera
		// fields.
		String url = "file:///android_asset/app/other.html?"
				+ camera_info("_page=push_language");
		Log.e("helpcam", "------get_push_set_url-------");

		return url;
	}

	private String camera_info(final String app) {
		String user;
		String pwd;
		try {
			user = URLEncoder.encode(m_ipcam.user(), "UTF-8");
			pwd = URLEncoder.encode(m_ipcam.pwd(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			user = m_ipcam.user();
			pwd = m_ipcam.pwd();
		}
		String lng;
		final String lang = Locale.getDefault().getLanguage();
		// Chinese locales send an empty lng, German sends "de", and every other language sends
		// "en".
		if (lang.equals("zh") || lang.equals("zh_CN")) {
			lng = "";
		} else if (lang.equals("de") || lang.equals("De") || lang.equals("dE")
				|| lang.equals("DE")) {
			lng = "de";
		} else {
			lng = "en";
		}
		if (app == "") {
			query_string = new String("host="
					+ m_ipcam.ip()
					+ "&port="
					+ m_ipcam.port()
					+ "&user="
					+ user
					+ "&pwd="
					+ pwd
					+ "&ssl="
					+ (m_ipcam.https() ? 1 : 0)
					+ "&sys="
					+ 0
					+ "&lng="
					+ lng
					);
		} else {
			query_string = new String(app
					+ "&host="
					+ m_ipcam.ip()
					+ "&port="
					+ m_ipcam.port()
					+ "&user="
					+ user
					+ "&pwd="
					+ pwd
					+ "&ssl="
					+ (m_ipcam.https() ? 1 : 0)
					+ "&sys="
					+ 0
					+ "&lng="
					+ lng
					);
		}

		Log.e("hrobot", "-----camera_info---------other------");
		return query_string;
	}

	/**
	 * The no-argument form takes the first branch above, so the query starts with "host=".
	 */
	private String camera_info() {
		return camera_info("");
	}

	// 成功
	private void operation_succeed(final JSONObject obj, final String type) {
		// The JSON is URL-encoded and each "+" becomes "%20", because standard percent-decoding
		// leaves "+" as a literal plus rather than a space. The script call then passes '1', the
		// type and the encoded JSON to get_resultsbyjava.
		runOnUiThread(new Runnable() {
			public void run()
			{
				Log.e("web_loading 3", obj.toString() + ", " + type);
				String urlResultJson = obj.toString();
				String message = "";
				try {
					message = URLEncoder.encode(urlResultJson, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				message = message.replaceAll("\\+", "%20");
				Log.e("web_loading java4444", "javascript:get_resultsbyjava('1','"
						+ type + "','" + message + "')");
				String full_url = "get_resultsbyjava('1','" + type + "','" + message
						+ "')";

				// On Lollipop and later, the WebView accepts third-party cookies and switches to
				// software rendering before the script runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().setAcceptThirdPartyCookies(
							mwebView, true);
					mwebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				// evaluateJavascript exists from KitKat on; older versions run the script through
				// a javascript: URL instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mwebView.evaluateJavascript(full_url, null);
					Log.e("version", "-------evaluateJavascript------");
				} else {
					mwebView.loadUrl("javascript:" + full_url);
					Log.e("version", "-------loadUrl------");
				}
			}
		});
	}

	// 失败
	private void operation_failed(final String type) {

		runOnUiThread(new Runnable() {
			public void run() {
				Log.e("web_loading 4", "url failed, " + type);
				// Concatenating null puts the text null in the third argument, and '0' marks the
				// failure.
				mwebView.loadUrl("javascript:get_resultsbyjava('0','" + type + "','"
						+ null + "')");
			}
		});
	}

}
