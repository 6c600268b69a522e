/*
 * Carries what send read from the connection into the parsers. It is built once per request and
 * has no setters.
 */
package com.lanvotec.net;

import java.util.List;
import java.util.Map;

/**
 * An HTTP response: status code, headers and raw body.
 */
public class KTNetResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    /**
     * From send this is never null, because an absent stream gives an empty array.
     */
    private final byte[] body;

    public KTNetResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
