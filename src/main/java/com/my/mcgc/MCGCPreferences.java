/*
 * Reads and writes the times the achievement progress and info lists were last updated, kept in
 * the app's private shared preferences.
 */
package com.my.mcgc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper class to store user's data.
 */
class MCGCPreferences
{
    private static final String PREFERENCE_NAME = "my.com.mcgc.preferences";

    private static final String PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME = "ach_list_progress_upd_time";
    private static final String PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME = "ach_list_info_upd_time";

    private SharedPreferences mPrefs;

    /**
     * Needs MCGC.appContext() to be set; each instance() call builds a new wrapper over the same
     * named preferences file.
     */
    private MCGCPreferences()
    {
        mPrefs = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 until a time has been stored.
     */
    long getAchievementProgressListUpdateTime()
    {
        return mPrefs.getLong(PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME, 0);
    }

    void setAchievementProgressListUpdateTime(long timestamp)
    {
        // commit writes synchronously, so the value is on disk when this returns.
        mPrefs.edit().putLong(PREF_ACHIEVEMENT_PROGRESS_LIST_UPD_TIME, timestamp).commit();
    }

    long getAchievementInfoListUpdateTime()
    {
        return mPrefs.getLong(PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME, 0);
    }

    void setAchievementInfoListUpdateTime(long timestamp)
    {
        mPrefs.edit().putLong(PREF_ACHIEVEMENT_INFO_LIST_UPD_TIME, timestamp).commit();
    }

    static MCGCPreferences instance()
    {
        return new MCGCPreferences();
    }
}
