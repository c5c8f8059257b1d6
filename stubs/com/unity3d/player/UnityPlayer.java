// Stand-in for the Unity engine's player view (the engine can't be had here). UnitySendMessage
// logs each message with tag "Unity" and keeps the last ones, so that a run can read what the
// game would have heard.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    private static final int KEPT_MESSAGES = 200;
    private static final List<String[]> messages = new ArrayList<>();

    private boolean paused = true;
    private boolean focused;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            if (messages.size() == KEPT_MESSAGES)
                messages.remove(0);
            messages.add(new String[]{gameObject, method, message});
        }
    }

    /** The messages sent so far, oldest first: {game object, method, message} each. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public void quit() {
        paused = true;
        if (currentActivity == getContext())
            currentActivity = null;
    }
}
