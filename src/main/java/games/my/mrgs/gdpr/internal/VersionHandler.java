/*
 * Each getter reads one key with its default, and setAgreedVersion writes all four keys in one
 * edit; every call opens the same private preferences file.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agreement the user accepted, kept in the "mrgsgdpr" preferences: its version (0 when none
 * was ever accepted), the time (Unix seconds), the publisher it named and the advertising consent.
 */
class VersionHandler {
    static final String PREFS = "mrgsgdpr";
    private static final String KEY_VERSION = "agreed_version";
    private static final String KEY_TIME = "agreement_time";
    private static final String KEY_PUBLISHER = "agreed_publisher";
    private static final String KEY_ADVERTISING = "advertising_accepted";

    int getAgreedVersion(Context context) {
        return prefs(context).getInt(KEY_VERSION, 0);
    }

    long getAgreementTime(Context context) {
        return prefs(context).getLong(KEY_TIME, 0);
    }

    String getPublisher(Context context) {
        return prefs(context).getString(KEY_PUBLISHER, null);
    }

    boolean isAdvertisingAccepted(Context context) {
        return prefs(context).getBoolean(KEY_ADVERTISING, false);
    }

    void setAgreedVersion(Context context, int version, String publisher, boolean advertising) {
        // A single apply changes the four keys together in memory, so readers never see a new
        // version beside an old publisher or consent; the time is Unix seconds, e.g. 12345 ms is
        // stored as 12.
        prefs(context).edit()
                .putInt(KEY_VERSION, version)
                .putLong(KEY_TIME, System.currentTimeMillis() / 1000)
                .putString(KEY_PUBLISHER, publisher)
                .putBoolean(KEY_ADVERTISING, advertising)
                .apply();
    }

    /**
     * Private mode keeps the file to this app; the platform caches the instance per name.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
