/*
 * Turns each advertising event into one metric call: each method passes a fixed event code from 1
 * to 6 and the campaign id to add, which sends it under the ADVERTISING group.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMetrics;

/** The advertising events counted by the MRGS metrics, each with the campaign's id. */
public final class AdvertisingMetrics {
    private static final int ADVERTISING = -7;

    private AdvertisingMetrics() {
    }

    static void appWasClosed(String campaignId) {
        add(1, campaignId);
    }

    static void appCrashed(String campaignId) {
        add(2, campaignId);
    }

    static void localHashCheckingError(String campaignId) {
        add(3, campaignId);
    }

    static void hashCheckingError(String campaignId) {
        add(4, campaignId);
    }

    static void zipExtractError(String campaignId) {
        add(5, campaignId);
    }

    public static void contentLoadingError(String campaignId) {
        add(6, campaignId);
    }

    private static void add(int event, String campaignId) {
        int id;
        try {
            // A non-numeric id such as "abc" is sent as 0; parseInt also throws
            // NumberFormatException on null, so a null id becomes 0 too.
            id = Integer.parseInt(campaignId);
        } catch (NumberFormatException e) {
            id = 0;
        }
        MRGSMetrics.addMetric(ADVERTISING, event, id, 0);
    }
}
