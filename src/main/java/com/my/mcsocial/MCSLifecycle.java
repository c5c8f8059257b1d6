package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity hands its lifecycle here, so that the networks know the current activity
 * and get the results of the activities they start.
 */
public class MCSLifecycle {

    public interface ActivityListener {
        /**
         * @param activity the new current activity, or null when none is started
         */
        void onActivityChanged(Activity activity);
    }

    public interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    private static Activity mCurrentActivity;
    private static final List<ActivityListener> mListeners = new ArrayList<ActivityListener>();
    private static final List<ActivityResultListener> mResultListeners = new ArrayList<ActivityResultListener>();

    private MCSLifecycle() {
    }

    public static void onCreate(Activity activity) {
        setCurrentActivity(activity);
    }

    public static void onStart(Activity activity) {
        setCurrentActivity(activity);
    }

    /**
     * Clears the current activity only when the stopped one is it.
     */
    public static void onStop(Activity activity) {
        if (mCurrentActivity == activity) setCurrentActivity(null);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A copy, so that a listener may unregister itself while it is called.
        List<ActivityResultListener> listeners;
        synchronized (mResultListeners) {
            listeners = new ArrayList<ActivityResultListener>(mResultListeners);
        }
        for (ActivityResultListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static Activity currentActivity() {
        return mCurrentActivity;
    }

    public static void registerListener(ActivityListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public static void registerResultListener(ActivityResultListener listener) {
        synchronized (mResultListeners) {
            mResultListeners.add(listener);
        }
    }

    public static void unregisterResultListener(ActivityResultListener listener) {
        synchronized (mResultListeners) {
            mResultListeners.remove(listener);
        }
    }

    private static void setCurrentActivity(Activity activity) {
        if (mCurrentActivity == activity) return;
        mCurrentActivity = activity;
        List<ActivityListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<ActivityListener>(mListeners);
        }
        for (ActivityListener listener : listeners) {
            listener.onActivityChanged(activity);
        }
    }
}
