// Stand-in for the IP camera device (one or more cameras in one process). It answers the LAN search
// and Wi-Fi settings as JSON datagrams on the search port, and serves GET /<name>.cgi?user=..&pwd=..
// with JSON answers {"error":0,...} from each camera's own state: a parameter store, users (admin;
// "guest" with pwd2 while group2 bit 0 is on, audio while bit 3 is on), a wrong-password count with
// a lock, frames it draws itself, a PCM tone and the records in its TF-card folder.
// Streams: video.cgi sends frames as [int length][short width][short height][JPEG], audio.cgi raw
// 8 kHz 16-bit little-endian mono PCM. HTTPS: set_params https=1 restarts the camera's server as
// HTTPS on the same port, with a self-signed certificate made by the JDK's keytool.
// Errors: 1 bad auth (with retries and lock_delay), 2 bad param, 3 bad status, 4 forbidden, 5 unknown.
// Run: java stubs/camera/CameraStub.java [--search-port 8600] id,alias,user,pwd,http_port[,tf_folder] ...
// Tests: CameraStub.start(searchPort, specs...), camera(id).params / vanish(), stop().
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CameraStub {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static SSLContext ssl;

    private final DatagramSocket udp;
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-stub");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        int searchPort = 8600;
        List<String> specs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--search-port"))
                searchPort = Integer.parseInt(args[++i]);
            else
                specs.add(args[i]);
        }
        CameraStub stub = start(searchPort, specs.toArray(new String[0]));
        for (Camera c : stub.cameras.values())
            System.out.println("camera " + c.id + " \"" + c.get("alias") + "\" http port " + c.port + ", search port " + searchPort);
        Thread.currentThread().join();
    }

    public static CameraStub start(int searchPort, String... specs) throws IOException {
        System.setProperty("java.awt.headless", "true");
        CameraStub stub = new CameraStub(searchPort);
        try {
            for (String spec : specs) {
                Camera c = stub.new Camera(spec.split(",", -1));
                stub.cameras.put(c.id, c);
            }
        } catch (IOException | RuntimeException e) {
            stub.stop();
            throw e;
        }
        stub.pool.execute(stub::udpLoop);
        stub.pool.execute(() -> {
            try {
                ssl();
            } catch (IOException e) {
                // No HTTPS then; set_params https=1 will fail.
            }
        });
        return stub;
    }

    private CameraStub(int searchPort) throws IOException {
        // The search socket is bound to the loopback address only, so unlike a camera on a real
        // LAN it answers only searches sent from this machine, and the source address a client
        // takes from the answer is the loopback one.
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), searchPort));
    }

    public Camera camera(String id) {
        return cameras.get(id);
    }

    public void stop() {
        running = false;
        udp.close();
        for (Camera c : cameras.values())
            c.vanish();
        pool.shutdownNow();
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                Map<String, String> m = parseJson(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                List<String> answers = new ArrayList<>();
                for (Camera c : cameras.values()) {
                    if (c.gone)
                        continue;
                    if ("search".equals(m.get("cmd")))
                        answers.add(c.searchAnswer());
                    else if ("set_wifi".equals(m.get("cmd")) && c.id.equals(m.get("id")))
                        answers.add(c.setWifi(m));
                }
                for (String a : answers) {
                    byte[] b = a.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    static Map<String, String> parseJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher x = JSON_FIELD.matcher(s);
        while (x.find())
            m.put(x.group(1), x.group(2) != null ? x.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : x.group(3));
        return m;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                b.append('\\').append(ch);
            else if (ch < 0x20)
                b.append(String.format("\\u%04x", (int) ch));
            else
                b.append(ch);
        }
        return b.append('"').toString();
    }

    // A stored value as JSON: plain integers and JSON lists/objects as they are, anything else
    // (names, passwords) as a string.
    static String value(String key, String v) {
        boolean text = key.startsWith("pwd") || key.startsWith("user") || key.equals("alias") || key.startsWith("wifi_ssid");
        if (!text && (v.matches("-?(0|[1-9]\\d{0,17})") || v.matches("(?s)\\s*[\\[{].*[\\]}]\\s*")))
            return v;
        return quote(v);
    }

    private static synchronized SSLContext ssl() throws IOException {
        if (ssl != null)
            return ssl;
        try {
            File ks = File.createTempFile("camera", ".p12");
            ks.delete();
            ks.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "camera", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=camera",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "camera", "-keypass", "camera").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) {
                store.load(in, "camera".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "camera".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            ssl = context;
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public class Camera {
        public final String id;
        // The parameter store; get_params and set_params read and write it.
        public final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<>());
        private final String[] factory;
        private final File tf;
        private volatile boolean tfMounted;
        private volatile boolean gone;
        private volatile HttpServer server;
        private int port;
        private int failures;
        private long lockedUntil;
        private int frames;

        Camera(String[] f) throws IOException {
            if (f.length < 5 || f[0].isEmpty())
                throw new IllegalArgumentException("camera spec: id,alias,user,pwd,http_port[,tf_folder]");
            id = f[0];
            factory = f;
            tf = (f.length > 5 && !f[5].isEmpty()) ? new File(f[5]) : null;
            tfMounted = tf != null;
            if (tf != null)
                tf.mkdirs();
            restore();
            port = Integer.parseInt(f[4]);
            serve(false);
        }

        public int port() {
            return port;
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        // The camera stops answering: no search answers, its server and streams closed.
        public void vanish() {
            gone = true;
            if (server != null)
                server.stop(0);
        }

        private void restore() {
            params.clear();
            params.put("alias", factory[1]);
            params.put("user1", factory[2]);
            params.put("pwd1", factory[3]);
            params.put("group2", "0");
            params.put("pwd2", "");
            params.put("https", "0");
            params.put("fw_version", "1.0.0");
            params.put("arm_schedule", "2");
            params.put("record_schedule_list", "[]");
            params.put("auth_retries", "3");
            params.put("auth_lock_delay", "60");
            params.put("fps", "10");
            params.put("wifi_ssid", "");
            params.put("wifi_pwd", "");
            params.put("wifi_auth", "0");
            params.put("wifi_signal", "80");
        }

        private synchronized void serve(boolean https) throws IOException {
            if (server != null)
                server.stop(0);
            // Each camera's server also listens on loopback only, so no other host can reach it as
            // it could a camera on the network; the cameras of one stub share this address and are
            // told apart by port.
            InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer s;
            if (https) {
                HttpsServer hs = HttpsServer.create(at, 0);
                hs.setHttpsConfigurator(new HttpsConfigurator(ssl()));
                s = hs;
            } else {
                s = HttpServer.create(at, 0);
            }
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
            port = s.getAddress().getPort();
            server = s;
        }

        String searchAnswer() {
            return "{\"cmd\":\"search\",\"id\":" + quote(id) + ",\"alias\":" + quote(get("alias")) + ",\"port\":" + port
                    + ",\"https\":" + get("https") + ",\"fw_version\":" + quote(get("fw_version")) + "}";
        }

        String setWifi(Map<String, String> m) {
            String ssid = m.getOrDefault("ssid", "");
            int error = ssid.isEmpty() ? 2 : 0;
            if (error == 0) {
                params.put("wifi_ssid", ssid);
                params.put("wifi_pwd", m.getOrDefault("pwd", ""));
                params.put("wifi_auth", m.getOrDefault("auth", "0"));
            }
            return "{\"cmd\":\"set_wifi\",\"id\":" + quote(id) + ",\"error\":" + error + ",\"encrypt_type\":"
                    + get("wifi_auth") + ",\"signal\":" + get("wifi_signal") + "}";
        }

        // 1 admin, 2 guest, 0 refused (the answer is then in refusal).
        private synchronized int auth(String user, String pwd, StringBuilder refusal) {
            long now = System.currentTimeMillis();
            int delay = Integer.parseInt(get("auth_lock_delay"));
            if (now < lockedUntil) {
                refusal.append("{\"error\":1,\"retries\":0,\"lock_delay\":").append((lockedUntil - now + 999) / 1000).append('}');
                return 0;
            }
            int role = 0;
            if (user.equals(get("user1")) && pwd.equals(get("pwd1")))
                role = 1;
            else if (user.equals("guest") && (Integer.parseInt(get("group2")) & 1) != 0 && pwd.equals(get("pwd2")))
                role = 2;
            if (role != 0) {
                failures = 0;
                return role;
            }
            int left = Math.max(0, Integer.parseInt(get("auth_retries")) - ++failures);
            if (left == 0) {
                failures = 0;
                lockedUntil = now + delay * 1000L;
            }
            refusal.append("{\"error\":1,\"retries\":").append(left).append(",\"lock_delay\":").append(delay).append('}');
            return 0;
        }

        private void handle(HttpExchange ex) throws IOException {
            boolean restartServer = false;
            try {
                String name = ex.getRequestURI().getPath().replaceAll("^/|\\.cgi$", "");
                Map<String, String> q = new LinkedHashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                for (String kv : (raw == null ? "" : raw).split("&")) {
                    if (kv.isEmpty())
                        continue;
                    int i = kv.indexOf('=');
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
                StringBuilder refusal = new StringBuilder();
                int role = auth(q.getOrDefault("user", ""), q.getOrDefault("pwd", ""), refusal);
                q.remove("user");
                q.remove("pwd");
                if (role == 0) {
                    json(ex, refusal.toString());
                    return;
                }
                boolean admin = role == 1;
                switch (name) {
                    case "check_user":
                        json(ex, "{\"error\":0,\"user\":" + quote(admin ? get("user1") : "guest") + ",\"group\":" + (admin ? 0 : 2) + "}");
                        break;
                    case "get_params":
                        json(ex, admin ? getParams(q) : error(4));
                        break;
                    case "set_params":
                        json(ex, admin ? setParams(q) : error(4));
                        restartServer = admin && q.containsKey("https");
                        break;
                    case "snapshot":
                        byte[] jpg = frame(640, 480);
                        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                        ex.sendResponseHeaders(200, jpg.length);
                        ex.getResponseBody().write(jpg);
                        break;
                    case "video":
                        video(ex, "0".equals(q.get("stream")) ? 640 : 320);
                        break;
                    case "audio":
                        if (admin || (Integer.parseInt(get("group2")) & 8) != 0)
                            audio(ex);
                        else
                            json(ex, error(4));
                        break;
                    case "get_tf_records":
                    case "remove_tf_record":
                    case "unplug_tf":
                    case "format_tf":
                        json(ex, admin ? tf(name, q.getOrDefault("file", "")) : error(4));
                        break;
                    default:
                        json(ex, error(5));
                }
            } catch (RuntimeException e) {
                json(ex, error(2));
            } finally {
                ex.close();
            }
            if (restartServer)
                serve(get("https").equals("1"));
        }

        private String error(int e) {
            return "{\"error\":" + e + "}";
        }

        private String getParams(Map<String, String> q) {
            StringBuilder b = new StringBuilder("{\"error\":0");
            Map<String, String> all;
            synchronized (params) {
                all = new LinkedHashMap<>(params);
            }
            all.put("tf_status", tf == null ? "0" : tfMounted ? "1" : "0");
            for (Map.Entry<String, String> e : all.entrySet()) {
                if (q.isEmpty() || q.containsKey(e.getKey()))
                    b.append(',').append(quote(e.getKey())).append(':').append(value(e.getKey(), e.getValue()));
            }
            return b.append('}').toString();
        }

        private String setParams(Map<String, String> q) throws IOException {
            if (q.containsKey("https")) {
                if (!q.get("https").matches("[01]"))
                    return error(2);
                if (q.get("https").equals("1"))
                    ssl();
            }
            for (Map.Entry<String, String> e : q.entrySet()) {
                String k = e.getKey();
                if (k.equals("restore") && e.getValue().equals("1")) {
                    restore();
                } else if (k.equals("reboot") && e.getValue().equals("1")) {
                    synchronized (this) {
                        failures = 0;
                        lockedUntil = 0;
                    }
                    tfMounted = tf != null;
                } else if (!k.equals("save") && !k.startsWith("reinit_") && !k.equals("tf_status")) {
                    params.put(k, e.getValue());
                }
            }
            return error(0);
        }

        private String tf(String name, String file) {
            if (!tfMounted)
                return error(3);
            File[] files = tf.listFiles(File::isFile);
            if (files == null)
                return error(3);
            Arrays.sort(files);
            switch (name) {
                case "get_tf_records":
                    StringBuilder b = new StringBuilder("{\"error\":0,\"records\":[");
                    for (File f : files) {
                        Matcher m = Pattern.compile("_(\\d+)\\.\\w+$").matcher(f.getName());
                        b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"file\":").append(quote(f.getName()))
                                .append(",\"start_ts\":").append(f.lastModified() / 1000).append(",\"duration\":")
                                .append(m.find() ? m.group(1) : "0").append(",\"size\":").append(f.length()).append('}');
                    }
                    return b.append("]}").toString();
                case "remove_tf_record":
                    File f = new File(tf, file);
                    if (file.isEmpty() || !tf.equals(f.getParentFile()) || !f.isFile())
                        return error(2);
                    return error(f.delete() ? 0 : 3);
                case "unplug_tf":
                    tfMounted = false;
                    return error(0);
                default:
                    for (File x : files)
                        x.delete();
                    return error(0);
            }
        }

        private void json(HttpExchange ex, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }

        private void video(HttpExchange ex, int width) throws IOException {
            int height = width * 3 / 4;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            DataOutputStream out = new DataOutputStream(ex.getResponseBody());
            while (running && !gone) {
                byte[] jpg = frame(width, height);
                out.writeInt(jpg.length);
                out.writeShort(width);
                out.writeShort(height);
                out.write(jpg);
                out.flush();
                sleep(1000 / Math.max(1, Integer.parseInt(get("fps"))));
            }
        }

        private void audio(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] chunk = new byte[640];
            long sample = 0;
            while (running && !gone) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                    chunk[i] = (byte) v;
                    chunk[i + 1] = (byte) (v >> 8);
                }
                out.write(chunk);
                out.flush();
                sleep(40);
            }
        }

        // A frame that differs from the last: a shifting colour and the frame number in seven-segment digits.
        private byte[] frame(int w, int h) throws IOException {
            int n;
            synchronized (this) {
                n = ++frames;
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((n % 60) / 60f, 0.5f, 0.5f)));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            String digits = Integer.toString(n);
            int dw = w / 10, dh = h / 3, t = Math.max(2, dw / 6);
            for (int i = 0; i < digits.length(); i++) {
                int s = SEGMENTS[digits.charAt(i) - '0'], x = dw / 2 + i * (dw + t * 2), y = dh;
                int[][] r = {{x + t, y, dw - 2 * t, t}, {x + dw - t, y + t, t, dh / 2 - t}, {x + dw - t, y + dh / 2, t, dh / 2 - t},
                        {x + t, y + dh - t, dw - 2 * t, t}, {x, y + dh / 2, t, dh / 2 - t}, {x, y + t, t, dh / 2 - t},
                        {x + t, y + dh / 2 - t / 2, dw - 2 * t, t}};
                for (int k = 0; k < 7; k++) {
                    if ((s & (1 << k)) != 0)
                        g.fillRect(r[k][0], r[k][1], r[k][2], r[k][3]);
                }
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        }

        private void sleep(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
