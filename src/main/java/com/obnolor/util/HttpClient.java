package com.obnolor.util;

import org.json.JSONObject;

/**
 * Blocking HTTP and HTTPS GETs.
 */
public class HttpClient {

    // The answer parsed as JSON, or null on any failure.
    public static JSONObject get_json(String url, int timeout) {
        return null; // TODO issue 4
    }

    // The answer's body, or an empty array on any failure.
    public static byte[] get_binary(String url) {
        return new byte[0]; // TODO issue 4
    }
}
