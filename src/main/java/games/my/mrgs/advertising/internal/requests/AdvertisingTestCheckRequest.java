/*
 * Builds the test-check request the way AdvertisingCheckRequest.Builder does, with the chosen
 * campaign id in the post body and no history, settings or user agent.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;

/** Asks the MRGS server for one given campaign (a test of it), for one advert. */
public final class AdvertisingTestCheckRequest {
    public static final String ACTION = "AdvertisingTestCheck";

    private AdvertisingTestCheckRequest() {
    }

    public static final class Builder {
        private final MRGSMap get = new MRGSMap();
        private final MRGSMap post = new MRGSMap();

        public Builder addAdvertisingId(int id) {
            // Shares the check request's query key name for the advert id.
            get.put(AdvertisingCheckRequest.ADVERTISING_ID, id);
            return this;
        }

        public Builder setCampaignId(int campaignId) {
            post.put("campaignId", campaignId);
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            // Sent as 1 or 0.
            post.put("onlyVideo", onlyVideo ? 1 : 0);
            return this;
        }

        public MRGSMap build() {
            return AdvertisingRequests.build(ACTION, get, post);
        }
    }
}
