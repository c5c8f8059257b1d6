package com.my.mcsocial;

import com.google.android.gms.games.achievement.Achievement;

/**
 * A Google Play Games achievement, as MCSGoogleGamesAchievements lists it.
 */
public class MCSAchievement {

    private final String mAchievementId;

    MCSAchievement(Achievement achievement) {
        mAchievementId = achievement.getAchievementId();
    }

    public String achievementId() {
        return mAchievementId;
    }
}
