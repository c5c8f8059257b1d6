// Stand-in for the APK expansion downloader library: starts the download service when the main
// expansion file is missing, and connects download screens to it (in-process).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** Starts the service unless <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb exists. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File main = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return LVL_CHECK_REQUIRED;
    }

    /** For an alarm: the intent carries the screen's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        PendingIntent notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    /**
     * serviceClass and the context are ignored here, and connect only adds the client to
     * DownloaderService's in-process list; the library's stub binds to serviceClass and passes
     * messages to it.
     */
    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        return new IStub() {
            @Override
            public void connect(Context context) {
                DownloaderService.addClient(client);
            }

            @Override
            public void disconnect(Context context) {
                DownloaderService.removeClient(client);
            }
        };
    }
}
