package games.my.mrgs;

import android.util.Log;

/**
 * The MRGS log: every line goes to logcat under the tag "MRGS".
 */
public final class MRGSLog {
    public static final String TAG = "MRGS";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Verbose log of a request or an answer. */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        function(false);
    }

    /** Logs the name of the calling method; verbose puts the caller's class in front. */
    public static void function(boolean verbose) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int index = trace.length > 1 && trace[1].getMethodName().equals("function") ? 2 : 1;
        if (trace.length > index) {
            StackTraceElement caller = trace[index];
            d(verbose ? caller.getClassName() + "#" + caller.getMethodName() : caller.getMethodName());
        }
    }
}
