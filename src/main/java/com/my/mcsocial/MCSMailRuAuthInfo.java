package com.my.mcsocial;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials that a Mail.ru Connect login gives in the fragment of its success URL.
 */
class MCSMailRuAuthInfo {

    private String mAccessToken;
    private final String mRefreshToken;
    private final String mUserId;
    private long mExpirationDate;

    private MCSMailRuAuthInfo(String accessToken, String refreshToken, String userId, long expirationDate) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mUserId = userId;
        mExpirationDate = expirationDate;
    }

    String accessToken() {
        return mAccessToken;
    }

    String refreshToken() {
        return mRefreshToken;
    }

    String userId() {
        return mUserId;
    }

    /**
     * Seconds since 1970.
     */
    long expirationDate() {
        return mExpirationDate;
    }

    /**
     * Reads "...success.html#access_token=..&expires_in=..&refresh_token=..&x_mailru_vid=..";
     * null when the URL carries no token (e.g. "#error=access_denied").
     */
    static MCSMailRuAuthInfo fromSuccessUrl(String url) {
        String fragment = Uri.parse(url).getEncodedFragment();
        if (fragment == null) return null;
        Uri params = Uri.parse("?" + fragment);
        String accessToken = params.getQueryParameter("access_token");
        if (accessToken == null || accessToken.length() == 0) return null;
        long expiresIn = parseLong(params.getQueryParameter("expires_in"));
        return new MCSMailRuAuthInfo(accessToken, params.getQueryParameter("refresh_token"),
                params.getQueryParameter("x_mailru_vid"), System.currentTimeMillis() / 1000L + expiresIn);
    }

    /**
     * Takes the new access token of a refresh-token response; the time is in seconds.
     */
    void setTokenInfo(String response, long timestamp) throws JSONException {
        JSONObject json = new JSONObject(response);
        mAccessToken = json.getString("access_token");
        mExpirationDate = timestamp + json.getLong("expires_in");
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
