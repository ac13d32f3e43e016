/*
 * Talks to the cloud service over GET requests built from a base URL that init reads. The share,
 * collection and alarm-list methods give request a method name, name/value pairs and an adapter.
 * request encodes the pairs, runs the call on a daemon pool, maps the answer's "error" field to
 * ERROR and posts the JSON to the main thread, where the adapter calls the typed listener. Their
 * return value only says whether the request was queued. Alarm image downloads use a separate
 * four-thread pool, and a generation counter lets cancel_get_alarm_image_tasks drop their pending
 * results.
 */
package com.obnolor.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the cloud web service: shares, collections and alarm images. Each request returns at
 * once and answers its listener on the main thread.
 */
public class WebService {

    /**
     * map_error maps service codes 0 to 3 to the matching values. request adds NETWORK_ERROR for
     * transport failures and BAD_PARAM for a missing id.
     */
    public enum ERROR {
        NO_ERROR,
        BAD_PARAM,
        NOT_LOGGED_ON,
        NETWORK_ERROR,
        SERVER_ERROR,
        INVALID_SHARE_ID,
        SHARE_ID_EXISTS
    }

    public enum LOGIN_STATUS {
        LOGGED_OFF,
        LOGGED_ON
    }

    public static LOGIN_STATUS login_status = LOGIN_STATUS.LOGGED_OFF;

    public static class SERVICE_CAMERA_INFO {
        public String id = "";
        public String obj_id = "";
        public String alias = "";
        public String model = "";
        public String user = "";
        public String pwd = "";
        public boolean https = false;
    }

    public static class SERVICE_COLLECTION_INFO {
        public String collection_id = "";
        public String alias = "";
        public String cover_url = "";
    }

    public interface share_camera_listener {
        void on_share_camera_result(ERROR error, String share_id, String share_url, String expire);
    }

    public interface disshare_camera_listener {
        void on_disshare_camera_result(ERROR error);
    }

    public interface delete_camera_listener {
        void on_delete_camera_result(ERROR error);
    }

    public interface add_collection_listener {
        void on_add_collection_result(ERROR error, String name, String cover_url);
    }

    public interface get_collection_listener {
        void on_get_collection_result(ERROR error, String name, String cover_url);
    }

    public interface get_collection_camera_listener {
        void on_get_collection_camera_result(ERROR error, String camera_id, boolean use_p2p);
    }

    public interface remove_collection_listener {
        void on_remove_collection_result(ERROR error, String collection_id);
    }

    public interface get_alarm_image_info_list_listener {
        /**
         * The date defaults to epoch zero and the url to "", so consumers need no null checks.
         */
        class ALARM_IMAGE_INFO {
            public Date date = new Date(0);
            public String url = "";
        }

        void on_get_alarm_image_info_list_result(ERROR error, ArrayList<ALARM_IMAGE_INFO> list);
    }

    public interface get_alarm_image_listener {
        // data is null when the download failed.
        void on_get_alarm_image_result(String id, byte[] data);
    }

    /**
     * Set by init. While it is null, every request fails at once with NETWORK_ERROR and nothing is
     * sent.
     */
    private static String m_base_url = null;
    /**
     * Daemon threads, so pending requests never keep the JVM from exiting.
     */
    private static final ThreadFactory m_daemon = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "webservice");
            t.setDaemon(true);
            return t;
        }
    };
    /**
     * A cached pool for JSON requests: each concurrent request gets a thread, and idle threads are
     * reused.
     */
    private static final ExecutorService m_requests = Executors.newCachedThreadPool(m_daemon);
    /**
     * At most four image downloads run at once; the rest wait in the queue.
     */
    private static final ExecutorService m_image_tasks = Executors.newFixedThreadPool(4, m_daemon);
    /**
     * Futures of submitted downloads. The list also serves as the lock for m_image_generation, and
     * finished futures are pruned on each new submit.
     */
    private static final ArrayList<Future<?>> m_image_futures = new ArrayList<Future<?>>();
    // Bumped by cancel_get_alarm_image_tasks; a result of an older generation is dropped.
    private static int m_image_generation = 0;

    /**
     * Adapter from request's raw JSON to each public method's typed listener. json is never null:
     * it is an empty object on failure.
     */
    private interface json_result {
        void on_json(ERROR error, JSONObject json);
    }

    // Takes the application context, for the base URL setting.
    public static void init(Context context) {
        // Looks the URL string up by name. If the resource is absent, getIdentifier returns 0 and
        // getString throws.
        int id = context.getResources().getIdentifier("web_service_url", "string", context.getPackageName());
        m_base_url = context.getString(id);
    }

    private static ERROR map_error(int error) {
        // Example: {"error":3} gives SHARE_ID_EXISTS, and any code outside 0 to 3 falls to
        // SERVER_ERROR.
        switch (error) {
            case 0: return ERROR.NO_ERROR;
            case 1: return ERROR.BAD_PARAM;
            case 2: return ERROR.INVALID_SHARE_ID;
            case 3: return ERROR.SHARE_ID_EXISTS;
            default: return ERROR.SERVER_ERROR;
        }
    }

    private static byte[] http_get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 5 seconds to connect and 10 seconds per read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            // A non-200 status yields null. request treats that as SERVER_ERROR, and
            // get_alarm_image passes it on as a failed download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    // Sends GET <base><name>?<key>=<value>&... on a background thread; the result comes on the main thread.
    private static ERROR request(String name, final json_result result, String... params) {
        if (m_base_url == null)
            return ERROR.NETWORK_ERROR;
        StringBuilder url = new StringBuilder(m_base_url).append(name).append('?');
        try {
            // The loop stops at i + 1 < length, so a trailing name without a value is ignored.
            for (int i = 0; i + 1 < params.length; i += 2) {
                // The first parameter is the id asked about; empty others are left out.
                if (params[i + 1] == null || params[i + 1].isEmpty()) {
                    // Example: share_camera with obj_id "" returns BAD_PARAM without a network
                    // call, while an empty alias only leaves out &alias=.
                    if (i == 0)
                        return ERROR.BAD_PARAM;
                    continue;
                }
                // The first pair follows '?' directly and later pairs follow '&'. Values are
                // URL-encoded as UTF-8, and names are appended as given. Example: obj_id "a b"
                // with alias "Door" gives <base>share_camera?obj_id=a+b&alias=Door.
                url.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            return ERROR.BAD_PARAM;
        }
        final String u = url.toString();
        m_requests.execute(new Runnable() {
            @Override
            public void run() {
                ERROR error;
                JSONObject json = null;
                try {
                    byte[] data = http_get(u);
                    json = data == null ? null : new JSONObject(new String(data, "UTF-8"));
                    // A 200 answer without an integer "error" field throws JSONException and
                    // counts as SERVER_ERROR, as does a body that is not JSON.
                    error = json == null ? ERROR.SERVER_ERROR : map_error(json.getInt("error"));
                } catch (IOException e) {
                    error = ERROR.NETWORK_ERROR;
                } catch (JSONException e) {
                    error = ERROR.SERVER_ERROR;
                }
                final ERROR err = error;
                // Listeners always get an object, so the opt* readers return their defaults on
                // failure.
                final JSONObject js = json == null ? new JSONObject() : json;
                // The callback runs on the main thread, whichever pool thread ran the request.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.on_json(err, js);
                    }
                });
            }
        });
        // Only means the request was queued; the outcome arrives later through the listener.
        return ERROR.NO_ERROR;
    }

    public static ERROR share_camera(String obj_id, final share_camera_listener listener) {
        // Falls back to obj_id as the alias. If several cameras share the obj_id, the last one's
        // alias wins.
        String alias = obj_id;
        for (CAMERA_INFO camera : Storage.get_cameras())
            if (camera.getObj_id().equals(obj_id))
                alias = camera.getAlias();
        return request("share_camera", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                // On failure all three strings come from the empty object as "".
                listener.on_share_camera_result(error, json.optString("share_id"), json.optString("share_url"), json.optString("expire"));
            }
        }, "obj_id", obj_id, "alias", alias);
    }

    public static ERROR disshare_camera(String obj_id, final disshare_camera_listener listener) {
        return request("disshare_camera", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                listener.on_disshare_camera_result(error);
            }
        }, "obj_id", obj_id);
    }

    public static ERROR add_collection(String share_id, final add_collection_listener listener) {
        return request("add_collection", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                listener.on_add_collection_result(error, json.optString("name"), json.optString("cover_url"));
            }
        }, "share_id", share_id);
    }

    public static ERROR get_collection(String share_id, final get_collection_listener listener) {
        return request("get_collection", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                listener.on_get_collection_result(error, json.optString("name"), json.optString("cover_url"));
            }
        }, "share_id", share_id);
    }

    public static ERROR get_collection_camera(String share_id, final get_collection_camera_listener listener) {
        return request("get_collection_camera", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                listener.on_get_collection_camera_result(error, json.optString("camera_id"), json.optBoolean("use_p2p"));
            }
        }, "share_id", share_id);
    }

    public static ERROR remove_collection(final String share_id, final remove_collection_listener listener) {
        return request("remove_collection", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                // Passes the caller's share_id back; the service answer is not read for it.
                listener.on_remove_collection_result(error, share_id);
            }
        }, "share_id", share_id);
    }

    public static ERROR get_alarm_image_info_list(String aid, final get_alarm_image_info_list_listener listener) {
        return request("alarm_image_list", new json_result() {
            @Override
            public void on_json(ERROR error, JSONObject json) {
                ArrayList<get_alarm_image_info_list_listener.ALARM_IMAGE_INFO> list = new ArrayList<get_alarm_image_info_list_listener.ALARM_IMAGE_INFO>();
                JSONArray images = json.optJSONArray("images");
                for (int i = 0; images != null && i < images.length(); i++) {
                    JSONObject image = images.optJSONObject(i);
                    get_alarm_image_info_list_listener.ALARM_IMAGE_INFO info = new get_alarm_image_info_list_listener.ALARM_IMAGE_INFO();
                    // The date is read as milliseconds since the epoch, and a missing date gives
                    // epoch zero.
                    info.date = new Date(image.optLong("date"));
                    info.url = image.optString("url");
                    list.add(info);
                }
                // An answer with error 0 but no "images" array is reported as SERVER_ERROR, with
                // an empty list.
                if (error == ERROR.NO_ERROR && images == null)
                    error = ERROR.SERVER_ERROR;
                listener.on_get_alarm_image_info_list_result(error, list);
            }
        }, "aid", aid);
    }

    // Downloads url; the listener gets the id it was given.
    public static ERROR get_alarm_image(final String id, final String url, final get_alarm_image_listener listener) {
        // Checked before queueing, so an empty url returns BAD_PARAM and the listener is never
        // called.
        if (url == null || url.isEmpty())
            return ERROR.BAD_PARAM;
        synchronized (m_image_futures) {
            // Captured under the lock at submit time; a later cancel bumps the counter so this
            // task's result is dropped.
            final int generation = m_image_generation;
            // Prunes finished futures so the list holds only queued or running downloads.
            m_image_futures.removeIf(Future::isDone);
            m_image_futures.add(m_image_tasks.submit(new Runnable() {
                @Override
                public void run() {
                    byte[] data;
                    try {
                        data = http_get(url);
                    } catch (IOException e) {
                        // A network failure and a non-200 status both reach the listener as null
                        // data.
                        data = null;
                    }
                    final byte[] result = data;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because a cancel can run after the
                            // download finished but before this post runs.
                            synchronized (m_image_futures) {
                                if (generation != m_image_generation)
                                    return;
                            }
                            // Called outside the lock, once the generation check has passed.
                            listener.on_get_alarm_image_result(id, result);
                        }
                    });
                }
            }));
        }
        return ERROR.NO_ERROR;
    }

    // Drops the downloads not yet done; their listeners are not called.
    public static void cancel_get_alarm_image_tasks() {
        synchronized (m_image_futures) {
            // The counter is bumped first, so results already posted also become stale.
            // cancel(true) interrupts running downloads, and queued ones never start.
            m_image_generation++;
            for (Future<?> f : m_image_futures)
                f.cancel(true);
            m_image_futures.clear();
        }
    }
}
