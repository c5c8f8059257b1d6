/*
 * Builds the campaign-check request. The advert id goes into the query map and every other option
 * into the post map. build() hands both maps to AdvertisingRequests.build, which adds the action
 * name and the sending options.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;

import java.util.Map;

/** Asks the MRGS server for a campaign for one advert (its id goes in the query). */
public final class AdvertisingCheckRequest {
    public static final String ACTION = "AdvertisingCheck";
    public static final String ADVERTISING_ID = "advertisingId";

    private AdvertisingCheckRequest() {
    }

    public static final class Builder {
        private final MRGSMap get = new MRGSMap();
        private final MRGSMap post = new MRGSMap();

        public Builder addAdvertisingId(int id) {
            get.put(ADVERTISING_ID, id);
            return this;
        }

        public Builder enablePlayableAds(boolean enabled) {
            // Flags go to the server as 1 or 0, not as booleans; the same holds for onlyVideo and
            // portrait.
            post.put("playable", enabled ? 1 : 0);
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            post.put("userAgent", userAgent);
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            post.put("onlyVideo", onlyVideo ? 1 : 0);
            return this;
        }

        public Builder setWatchHistory(WatchHistory history) {
            post.put("watchHistory", history.toMRGSList());
            return this;
        }

        public Builder setPortraitOrientation(boolean portrait) {
            post.put("portrait", portrait ? 1 : 0);
            return this;
        }

        public Builder setAdsSettings(Map<String, Object> settings) {
            // A null or empty settings map adds no adsSettings entry at all.
            if (settings != null && !settings.isEmpty()) {
                post.put("adsSettings", new MRGSMap(settings));
            }
            return this;
        }

        /**
         * build() writes the action into this builder's own query map, so a second call on the
         * same builder writes the same action again.
         */
        public MRGSMap build() {
            return AdvertisingRequests.build(ACTION, get, post);
        }
    }
}
