// Stand-in for the ironSource mediation SDK (ad service, not reachable here): keeps its settings
// and shows nothing of its own, so rewarded video is never available.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static final String TAG = "IronSource";
    private static final Map<String, String> metaData = new HashMap<>();
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static Boolean consent;
    private static String appKey;

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        Log.d(TAG, "init " + key + ", consent " + consent);
        // No network answers here: the rewarded video unit reports that it has no ad.
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onAdUnavailable();
        }
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void showRewardedVideo() {
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"), null);
        }
    }
}
