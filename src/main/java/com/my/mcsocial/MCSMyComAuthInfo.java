/*
 * Holds one login's tokens, expiry and user identity, filled from two JSON replies or from private
 * SharedPreferences. setTokenInfo and setUserInfo parse the token and user-info replies; save
 * writes all five fields and load reads them back, while clear and clearSaved reset memory and
 * storage. Every field starts empty through clear(), so isValid can read lengths without a null
 * check.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about logged user
 */
class MCSMyComAuthInfo {

    // Prefs info
    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mycom";
    /**
     * Keys inside the preference file; load() falls back to its defaults for any key it cannot
     * find.
     */
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_EXPIRATION_DATE = "expiration_date";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_NAME = "user_name";

    private String mAccessToken;
    private String mRefreshToken;
    /**
     * Absolute expiry: the caller's timestamp plus expires_in from the token reply.
     */
    private long mExpirationDate;
    private String mUserId;
    private String mUserName;

    MCSMyComAuthInfo() {
        // Starts with empty fields and a zero expiry so isValid() is false until both replies have
        // been applied.
        clear();
    }

    String userId() {
        return mUserId;
    }

    String userName() {
        return mUserName;
    }

    String accessToken() {
        return mAccessToken;
    }

    String refreshToken() {
        return mRefreshToken;
    }

    long expirationDate() {
        return mExpirationDate;
    }

    boolean isValid() {
        // Checks only that every field is filled and the expiry is above zero; the expiry is not
        // compared with the current time.
        return mAccessToken.length() > 0 && mRefreshToken.length() > 0 && mUserId.length() > 0 && mUserName.length() > 0 && mExpirationDate > 0;
    }

    void clear() {
        mAccessToken = "";
        mRefreshToken = "";
        mUserId = "";
        mUserName = "";
        mExpirationDate = 0;
    }

    boolean save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
        editor.putString(PREF_REFRESH_TOKEN, mRefreshToken);
        editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
        editor.putString(PREF_USER_ID, mUserId);
        editor.putString(PREF_USER_NAME, mUserName);
        // commit() writes synchronously and returns whether the write succeeded, which is passed
        // back to the caller.
        return editor.commit();
    }

    static void clearSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Removes every key in this file, so a later load() returns an object whose isValid() is
        // false.
        prefs.edit().clear().commit();
    }

    static MCSMyComAuthInfo load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSMyComAuthInfo info = new MCSMyComAuthInfo();
        // Missing keys fall back to the same empty values clear() sets.
        info.mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, "");
        info.mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
        info.mExpirationDate = prefs.getLong(PREF_EXPIRATION_DATE, 0);
        info.mUserId = prefs.getString(PREF_USER_ID, "");
        info.mUserName = prefs.getString(PREF_USER_NAME, "");
        return info;
    }

    void setTokenInfo(String response, long timestamp) throws JSONException {
        JSONObject json = new JSONObject(response);
        // getString and getLong throw JSONException when a key is missing, so a reply lacking any
        // of the three fields fails before any field changes.
        String accessToken = json.getString("access_token");
        String refreshToken = json.getString("refresh_token");
        long expiresIn = json.getLong("expires_in");
        mAccessToken = accessToken != null ? accessToken : "";
        mRefreshToken = refreshToken != null ? refreshToken : "";
        // The sum is in whatever unit the caller's timestamp uses, seconds in
        // MCSMailRuOauthDialog; e.g. 1,000,000 plus 3600 gives 1,003,600.
        mExpirationDate = timestamp + expiresIn;
    }

    void setUserInfo(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // Both keys are read before either field is set, so a missing key leaves the stored user
        // data unchanged.
        String userId = json.getString("user_id");
        String userName = json.getString("username");
        mUserId = userId != null ? userId : "";
        mUserName = userName != null ? userName : "";
    }
}
