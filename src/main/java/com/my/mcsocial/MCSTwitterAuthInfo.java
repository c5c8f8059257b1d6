package com.my.mcsocial;

import twitter4j.auth.AccessToken;

/**
 * The credentials that a Twitter login gives: OAuth 1.0a, so a token secret goes with the token.
 */
class MCSTwitterAuthInfo extends MCSAuthInfo {

    private MCSTwitterAuthInfo(String accessToken, String tokenSecret) {
        super(2, accessToken, tokenSecret, 0);
    }

    static MCSTwitterAuthInfo fromAccessToken(AccessToken accessToken) {
        return new MCSTwitterAuthInfo(accessToken.getToken(), accessToken.getTokenSecret());
    }
}
