// Stand-in for the APK expansion downloader library (com.google.android.vending.expansion.downloader):
// what a download screen hears from the download service.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_CONNECTING = 2;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;

    void onDownloadStateChanged(int newState);
}
