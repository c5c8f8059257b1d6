/*
 * Builds the show report. A factory fixes the campaign id, the type, the skipped flag and the
 * payload, and chained setters add optional fields. build() wraps the post map with an empty query
 * map for AdvertisingRequests.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/** Tells the MRGS server that a campaign was shown, and how. */
public final class AdvertisingCompleteRequest {
    public static final String ACTION = "AdvertisingComplete";

    private final MRGSMap post = new MRGSMap();

    /**
     * These four go straight into the post map, bypassing the null check in put, so they are set
     * even when a string is null; skipped is sent as 1 or 0.
     */
    private AdvertisingCompleteRequest(String campaignId, String type, boolean skipped, String payload) {
        post.put("campaignId", campaignId);
        post.put("type", type);
        post.put("skipped", skipped ? 1 : 0);
        post.put("payload", payload);
    }

    /**
     * Video shows are typed "video", and only they can report a skip.
     */
    public static AdvertisingCompleteRequest createVideoRequest(String campaignId, boolean skipped, String payload) {
        return new AdvertisingCompleteRequest(campaignId, "video", skipped, payload);
    }

    /** A static or playable campaign's show. */
    public static AdvertisingCompleteRequest createRequest(String campaignId, String type, String payload) {
        // Never skipped, so skipped is always sent as 0.
        return new AdvertisingCompleteRequest(campaignId, type, false, payload);
    }

    /**
     * Each setter returns this, so calls chain. Boolean flags go as 1 or 0, and null objects are
     * dropped by put.
     */
    public AdvertisingCompleteRequest setWatchedTill(long seconds) {
        return put("watchedTill", seconds);
    }

    public AdvertisingCompleteRequest sentByTimer(boolean byTimer) {
        return put("sentByTimer", byTimer ? 1 : 0);
    }

    public AdvertisingCompleteRequest queueAddingDate(long millis) {
        return put("queueAddingDate", millis);
    }

    public AdvertisingCompleteRequest startWatchTime(long millis) {
        return put("startWatchTime", millis);
    }

    public AdvertisingCompleteRequest numberOfPauses(int pauses) {
        return put("numberOfPauses", pauses);
    }

    public AdvertisingCompleteRequest price(double price) {
        return put("price", price);
    }

    public AdvertisingCompleteRequest serverPayload(String serverPayload) {
        return put("serverPayload", serverPayload);
    }

    public AdvertisingCompleteRequest withUserAgent(String userAgent) {
        return put("userAgent", userAgent);
    }

    /** The ironSource instance that the campaign was loaded for, and its price. */
    public AdvertisingCompleteRequest ironSource(String instanceId, Double price) {
        // Always added, since the wrapping map itself is never null, whatever its parts hold.
        return put("ironSource", new MRGSMap("instanceId", instanceId).addObject("price", price));
    }

    private AdvertisingCompleteRequest put(String key, Object value) {
        if (value != null) {
            post.put(key, value);
        }
        return this;
    }

    public MRGSMap build() {
        return AdvertisingRequests.build(ACTION, new MRGSMap(), post);
    }
}
