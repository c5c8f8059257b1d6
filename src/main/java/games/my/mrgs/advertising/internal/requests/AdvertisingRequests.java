/*
 * Adds the action name to a request's query map, then wraps the query and post maps together with
 * sending options that also mark the request secure.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/** The advertising requests are sent at once. */
final class AdvertisingRequests {
    private AdvertisingRequests() {
    }

    static MRGSMap build(String action, MRGSMap get, MRGSMap post) {
        get.put("action", action);
        return new MRGSMap("GET", get).addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("SECURE", true));
    }
}
