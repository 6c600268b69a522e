/*
 * Turns a UTF-8 body into a JSONObject or a JSONArray, chosen by its first non-blank character,
 * and returns null for anything else. One shared, stateless instance serves all requests.
 */
package com.lanvotec.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Parses a body as JSON: a JSONObject for an object, a JSONArray for an array, null otherwise.
 */
public class KTNetJSONParser implements KTNetMIMEDataParser {
    private static final KTNetJSONParser INSTANCE = new KTNetJSONParser();

    public static KTNetJSONParser getInstance() {
        return INSTANCE;
    }

    @Override
    public Object parse(byte[] body) {
        if (body == null) {
            return null;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (Exception e) {
            // Malformed JSON gives null rather than an exception, so execute receives null as
            // mimeObj instead of failing the request.
            return null;
        }
        return null;
    }
}
