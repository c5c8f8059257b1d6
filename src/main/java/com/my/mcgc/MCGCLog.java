package com.my.mcgc;

import android.util.Log;

/**
 * MCGCLog represents logger of MCGC library.
 * If <code>debug</code> field is set to false, it inhibits verbose, info and warnings logs.
 * Error log will be shown anyway.
 *
 */
public class MCGCLog {
    static final String LOG_TAG = "MCGC.log";
    /**
     * Public so callers can turn verbose, info and warning output on; errors log regardless.
     */
    public static boolean debug;

    private MCGCLog() {
    }

    static void verbose(String message) {
        if (debug) {
            Log.v(LOG_TAG, message);
        }
    }

    static void verbose(String format, Object... args) {
        if (debug) {
            Log.v(LOG_TAG, String.format(format, args));
        }
    }

    static void info(String message) {
        if (debug) {
            Log.i(LOG_TAG, message);
        }
    }

    static void warning(String message) {
        if (debug) {
            Log.w(LOG_TAG, message);
        }
    }

    static void error(String message, Throwable tr) {
        Log.e(LOG_TAG, message, tr);
    }

    static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    /**
     * Formats args first, then logs with the throwable.
     */
    static void error(String format, Throwable tr, Object... args) {
        error(String.format(format, args), tr);
    }
}
