package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The game's and the SDK's counters, queued for the MRGS server (action "AddMetric"); they go
 * with the next sending of the queue.
 */
public final class MRGSMetrics {
    public static final String ACTION = "AddMetric";

    private MRGSMetrics() {
    }

    /** Counts one event: its type and id, with two values of the caller's. */
    public static void addMetric(int type, int id, int ind0, int ind1) {
        MRGSMap post = new MRGSMap();
        post.put("type", type);
        post.put("id", id);
        post.put("ind0", ind0);
        post.put("ind1", ind1);
        post.put("time", MRGS.timeUnix());
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", ACTION)).addObject("POST", post));
    }
}
