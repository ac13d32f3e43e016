/*
 * Makes blocking GET requests for the rest of the app. open sets the timeouts, turns off caching,
 * gives HTTPS connections the shared socket factory and throws unless the status is 200. read
 * drains the body of such a connection and disconnects in a finally block. get_json and get_binary
 * call read and turn every exception into null or an empty array. The socket factory is built
 * lazily once and then shared by all callers.
 */
package com.obnolor.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Blocking HTTP and HTTPS GETs. Cameras serve HTTPS with self-signed certificates, so HTTPS
 * answers are taken without checking the certificate chain or host name.
 */
public class HttpClient {

    /**
     * Built on the first HTTPS call by ssl_factory and reused afterwards; guarded by that method's
     * class lock.
     */
    private static SSLSocketFactory m_ssl_factory = null;

    // The answer parsed as JSON, or null on any failure.
    public static JSONObject get_json(String url, int timeout) {
        try {
            // Decodes the body as UTF-8. A non-200 status, a timeout or a body that is not a JSON
            // object all end in the catch.
            return new JSONObject(new String(read(url, timeout), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // The answer's body, or an empty array on any failure.
    public static byte[] get_binary(String url) {
        try {
            // Uses a fixed 10 second connect and read timeout.
            return read(url, 10000);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // An open GET with the answer's headers read; the caller reads the body and disconnects.
    public static HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(ssl_factory());
            https.setHostnameVerifier((host, session) -> true);
        }
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        // getResponseCode sends the request and reads the status line, so any status other than
        // 200 leaves here as an IOException.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        return conn;
    }

    private static byte[] read(String url, int timeout) throws IOException {
        HttpURLConnection conn = open(url, timeout);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Synchronized so concurrent first HTTPS calls build a single factory. Setup failures come
     * back as IOException, which get_json and get_binary turn into their failure values.
     */
    private static synchronized SSLSocketFactory ssl_factory() throws IOException {
        if (m_ssl_factory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String type) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                m_ssl_factory = context.getSocketFactory();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return m_ssl_factory;
    }
}
