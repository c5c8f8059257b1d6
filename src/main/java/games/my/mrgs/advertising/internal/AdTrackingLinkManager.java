/*
 * Fires a campaign's tracking URLs off the caller's thread. addLinks snapshots the list and hands
 * it to one background job, which opens a connection per link in order, reads only the response
 * code, and logs either the code or the exception.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Calls a campaign's tracking links (a GET each), in the background; a failed call is logged. */
public final class AdTrackingLinkManager {
    private static final AdTrackingLinkManager INSTANCE = new AdTrackingLinkManager();

    private AdTrackingLinkManager() {
    }

    public static AdTrackingLinkManager getInstance() {
        return INSTANCE;
    }

    public void addLinks(Context context, List<String> links) {
        if (links == null || links.isEmpty()) {
            return;
        }
        // Snapshot, so later changes the caller makes to its list don't reach the background loop.
        final List<String> copy = new ArrayList<>(links);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (String link : copy) {
                call(link);
            }
        });
    }

    private static void call(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            // 30 s each for connect and read, so one stalled server holds the job about a minute
            // at most.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request (GET by default) and waits for the status; the
            // body is never read.
            int code = connection.getResponseCode();
            connection.disconnect();
            MRGSLog.d("MRGSAdvertising tracking link " + link + " answered " + code);
        } catch (Exception e) {
            MRGSLog.error("MRGSAdvertising tracking link " + link + " failed: " + e);
        }
    }
}
