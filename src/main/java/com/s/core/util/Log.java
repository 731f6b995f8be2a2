/*
 * Wraps android.util.Log at info, error and debug levels under the single tag "SCore", which the
 * tests filter on.
 */
package com.s.core.util;

/**
 * SDK log, written through android.util.Log under one tag.
 */
public final class Log {

    private static final String TAG = "SCore";

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }
}
