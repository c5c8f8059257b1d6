// Stand-in for the APK expansion downloader library's DownloaderService: before any download it
// checks the licence, and the licence server stand-in always refuses, so it ends as unlicensed.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private static final String TAG = "LVLDL";
    private static final List<IDownloaderClient> sClients = new ArrayList<IDownloaderClient>();
    private static int sState = IDownloaderClient.STATE_CONNECTING;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** A screen hears the current state at once, then each change. Main thread only. */
    public static void addClient(IDownloaderClient client) {
        sClients.add(client);
        client.onDownloadStateChanged(sState);
    }

    public static void removeClient(IDownloaderClient client) {
        sClients.remove(client);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_CONNECTING);
        if (!isLicensed(getPublicKey())) {
            Log.w(TAG, "licence refused");
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The licence server stand-in: it refuses every application. */
    private static boolean isLicensed(String publicKey) {
        return false;
    }

    private static void setState(int state) {
        sState = state;
        for (IDownloaderClient client : new ArrayList<IDownloaderClient>(sClients)) {
            client.onDownloadStateChanged(state);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
