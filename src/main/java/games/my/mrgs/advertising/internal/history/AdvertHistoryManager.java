/*
 * Keeps a capped, oldest-first list of shown campaigns as one JSON string in the preferences.
 * saveCampaign reads the stored list, appends an entry, trims the list and writes it back. Both
 * public methods synchronize on the single instance, so a save can't interleave with another read
 * or save.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.SharedPreferences;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaigns shown on this device ({"id", "time"} each, the last MAX_ADVERTS), kept in the
 * preferences, so that the server can pick a campaign not seen yet.
 */
public final class AdvertHistoryManager {
    private static final int MAX_ADVERTS = 50;
    private static final String PREFERENCES = "MRGSAdvertisingHistory";
    private static final String KEY = "showedAdverts";
    private static final AdvertHistoryManager INSTANCE = new AdvertHistoryManager();

    private AdvertHistoryManager() {
    }

    public static AdvertHistoryManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<MRGSMap> getShowedAdverts() {
        List<MRGSMap> adverts = new ArrayList<>();
        // A missing key hands null to the parser, and entries that aren't maps are skipped, so the
        // result may be empty but is never null.
        MRGSList list = MRGSJson.listWithString(preferences().getString(KEY, null));
        if (list != null) {
            for (Object item : list) {
                if (item instanceof MRGSMap) {
                    adverts.add((MRGSMap) item);
                }
            }
        }
        return adverts;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        List<MRGSMap> adverts = getShowedAdverts();
        adverts.add(new MRGSMap("id", campaign.getId()).addObject("time", MRGS.timeUnix()));
        // Trims from the front, dropping the oldest: 50 stored entries plus the new one make 51,
        // so index 0 goes and 50 remain.
        while (adverts.size() > MAX_ADVERTS) {
            adverts.remove(0);
        }
        // apply() writes the preferences in the background, so the call returns before the data is
        // on disk.
        preferences().edit().putString(KEY, MRGSJson.stringWithList(adverts)).apply();
    }

    private static SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(PREFERENCES);
    }
}
