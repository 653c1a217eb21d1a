/*
 * Static wrappers over android.util.Log; the one-argument D logs under a fixed tag, and the other
 * methods take the caller's tag.
 */
package com.solnevex.peppertalk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "PepperTalk.class";

    public static void D(String msg) {
        Log.d(TAG, msg);
    }

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void E(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
