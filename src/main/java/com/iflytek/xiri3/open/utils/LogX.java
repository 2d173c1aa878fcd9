/*
 * Passes each message to android.util.Log with its tag prefixed, so tag "Manager" logs as
 * "XiriOP-Manager". The private constructor means there are only static calls.
 */
package com.iflytek.xiri3.open.utils;

import android.util.Log;

/**
 * The library's log, under one tag prefix.
 */
public final class LogX {

    private static final String PREFIX = "XiriOP-";

    private LogX() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
