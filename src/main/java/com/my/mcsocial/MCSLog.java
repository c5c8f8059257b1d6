/*
 * Sends the library's log lines to Android's Log under one tag; the overloads that take arguments
 * build the message with String.format first.
 */
package com.my.mcsocial;

import android.util.Log;

/**
 * The logger of the social library.
 */
class MCSLog {
    private static final String LOG_TAG = "MCSocial";

    private MCSLog() {
    }

    static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    /**
     * The format is applied before Log decides whether to show the line, and a '%' in the
     * plain-message forms is printed as it is.
     */
    static void v(String format, Object... args) {
        Log.v(LOG_TAG, String.format(format, args));
    }

    static void i(String message) {
        Log.i(LOG_TAG, message);
    }

    static void i(String format, Object... args) {
        Log.i(LOG_TAG, String.format(format, args));
    }

    static void w(String message) {
        Log.w(LOG_TAG, message);
    }

    static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    static void error(String message, Throwable t) {
        Log.e(LOG_TAG, message, t);
    }
}
