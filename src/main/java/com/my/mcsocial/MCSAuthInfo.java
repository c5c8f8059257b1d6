package com.my.mcsocial;

/**
 * The credentials of the logged-in user of one network.
 */
public class MCSAuthInfo {

    private final int mSocialId;
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;

    /**
     * @param expirationDate milliseconds since 1970, or 0 when the network gives none
     */
    public MCSAuthInfo(int socialId, String accessToken, String tokenSecret, long expirationDate) {
        mSocialId = socialId;
        mAccessToken = accessToken;
        mTokenSecret = tokenSecret;
        mExpirationDate = expirationDate;
    }

    public String accessToken() {
        return mAccessToken;
    }

    /**
     * Null for OAuth 2 networks, which have no token secret.
     */
    public String tokenSecret() {
        return mTokenSecret;
    }
}
