// Stand-in for the APK expansion downloader library: a download screen's connection to the service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context context);

    void disconnect(Context context);
}
