// Stand-in for BaseGameUtils' GameHelper on Google Play services (the service can't be reached
// here): it connects a GoogleApiClient for the one local test player. A user-initiated sign-in
// signs the player in; on start it reconnects a player who signed in before. The listener hears
// of it later on the main thread, as with the service.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        /** forgetLastUser: the game is to forget the last account; the one local player never changes. */
        void onSignInFailed(boolean forgetLastUser);

        void onSignInSucceeded();
    }

    private final Activity activity;
    private final GoogleApiClient client;
    private GameHelperListener listener;
    private boolean connectOnStart = true;
    private boolean debugLog;

    /** clientsToUse: the Play services the game asks for (games, plus, saved games); all are here. */
    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        client = new GoogleApiClient(activity);
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !client.isConnected())
            connect();
    }

    /** The stand-in's sign-in shows no screen of its own, so no result is its own to handle. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        debug("onActivityResult " + requestCode + ", " + responseCode);
    }

    public void beginUserInitiatedSignIn() {
        if (!client.isConnected()) {
            LocalPlayer.setSignedIn(activity, true);
            connectOnStart = true;
        }
        connect();
    }

    public void reconnectClient() {
        client.disconnect();
        connect();
    }

    /** The player turned the sign-in down: no more sign-in on start until they ask for it. */
    public void setSignInCancelled() {
        connectOnStart = false;
        client.disconnect();
    }

    public void disconnect() {
        client.disconnect();
    }

    private void connect() {
        final boolean signedIn = LocalPlayer.isSignedIn(activity);
        if (signedIn)
            client.connect();
        debug("connect: " + (signedIn ? "signed in" : "no player signed in"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (signedIn)
                    listener.onSignInSucceeded();
                else
                    listener.onSignInFailed(false);
            }
        });
    }

    private void debug(String message) {
        if (debugLog)
            Log.d(TAG, message);
    }
}
