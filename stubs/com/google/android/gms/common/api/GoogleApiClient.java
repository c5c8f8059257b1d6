// Stand-in for Google Play services' common API (the service can't be reached here): a
// connection for the local test player; the Games, Drive and Plus stand-ins work through it and,
// like the service, refuse a client that isn't connected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;
    private boolean connected;

    public GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The app's context, for a stand-in's work; throws as the service does when not connected. */
    public Context connectedContext() {
        if (!connected)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return context;
    }
}
