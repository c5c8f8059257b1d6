/*
 * Wraps the shown-campaign maps in one MRGSList, which
 * AdvertisingCheckRequest.Builder.setWatchHistory puts under "watchHistory" in the post body.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.List;

/** The shown campaigns as a check request sends them. */
public final class WatchHistory {
    private final MRGSList adverts;

    private WatchHistory(MRGSList adverts) {
        this.adverts = adverts;
    }

    public static WatchHistory from(List<MRGSMap> showedAdverts) {
        return new WatchHistory(new MRGSList(showedAdverts));
    }

    public MRGSList toMRGSList() {
        return adverts;
    }
}
