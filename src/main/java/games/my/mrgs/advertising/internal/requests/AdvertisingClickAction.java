/*
 * Collects the click report's post fields through put, which drops null values, so any unset or
 * null string is simply absent from the request. build() wraps those fields with an empty query
 * map.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/** Tells the MRGS server that the user clicked a campaign. */
public final class AdvertisingClickAction {
    public static final String ACTION = "AdvertisingClick";

    private final MRGSMap post = new MRGSMap();

    private AdvertisingClickAction() {
    }

    public static AdvertisingClickAction createRequest(String campaignId, String subId, String userAgent) {
        AdvertisingClickAction action = new AdvertisingClickAction();
        action.put("campaignId", campaignId);
        action.put("subId", subId);
        action.put("userAgent", userAgent);
        return action;
    }

    /**
     * A primitive price is boxed and is never null, so once set it is always sent.
     */
    public void setPrice(double price) {
        put("price", price);
    }

    public void setServerPayload(String serverPayload) {
        put("serverPayload", serverPayload);
    }

    /** The ironSource instance that the campaign was loaded for, and its price. */
    public void ironSource(String instanceId, Double price) {
        // The wrapping map is never null, so the ironSource entry is added even when its id or
        // price is null.
        put("ironSource", new MRGSMap("instanceId", instanceId).addObject("price", price));
    }

    private void put(String key, Object value) {
        if (value != null) {
            post.put(key, value);
        }
    }

    public MRGSMap build() {
        return AdvertisingRequests.build(ACTION, new MRGSMap(), post);
    }
}
