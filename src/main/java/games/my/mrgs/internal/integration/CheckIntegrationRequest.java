/*
 * Collects POST parameters from the interceptors. toRequest then wraps them together with the
 * action and the send-now flag, in the map shape the transfer manager queues.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The integration check request (action "CheckIntegration"), which the interceptors fill.
 */
public final class CheckIntegrationRequest {
    private final MRGSMap post = new MRGSMap();

    public void addPostParam(String key, String value) {
        post.put(key, value);
    }

    MRGSMap toRequest() {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", MRGSIntegrationCheck.ACTION));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        return request;
    }
}
