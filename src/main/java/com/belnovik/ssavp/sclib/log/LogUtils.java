package com.belnovik.ssavp.sclib.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Debug and verbose lines are written only after init(true);
 * info and error lines always. A null message is logged as "null" (Log itself rejects null).
 */
public class LogUtils {

    private static boolean sDebug = false;

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
