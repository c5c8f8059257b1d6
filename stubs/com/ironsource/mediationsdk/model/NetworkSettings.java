// Stand-in for the ironSource mediation SDK's per-network settings handed to a custom adapter.
package com.ironsource.mediationsdk.model;

import org.json.JSONObject;

public class NetworkSettings {
    private final JSONObject applicationSettings;
    private final JSONObject interstitialSettings;
    private final JSONObject rewardedVideoSettings;

    public NetworkSettings(JSONObject applicationSettings, JSONObject interstitialSettings, JSONObject rewardedVideoSettings) {
        this.applicationSettings = applicationSettings;
        this.interstitialSettings = interstitialSettings;
        this.rewardedVideoSettings = rewardedVideoSettings;
    }

    public JSONObject getApplicationSettings() {
        return applicationSettings;
    }

    public JSONObject getInterstitialSettings() {
        return interstitialSettings;
    }

    public JSONObject getRewardedVideoSettings() {
        return rewardedVideoSettings;
    }
}
