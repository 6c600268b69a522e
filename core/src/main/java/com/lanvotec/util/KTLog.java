/*
 * Thin wrappers over android.util.Log at the debug, verbose and error levels.
 */
package com.lanvotec.util;

import android.util.Log;

/**
 * android.util.Log that accepts a null message.
 */
public class KTLog {

    private static String text(String msg) {
        // Every wrapper passes msg through here, so a null message is logged as the text null.
        return msg == null ? "null" : msg;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, text(msg), tr);
    }
}
