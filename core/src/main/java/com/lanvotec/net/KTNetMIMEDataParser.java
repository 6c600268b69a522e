/*
 * Body decoder that the dispatcher runs before the model parser sees the response.
 */
package com.lanvotec.net;

/**
 * Turns a response body into an object (for example a JSONObject).
 */
public interface KTNetMIMEDataParser {
    Object parse(byte[] body);
}
