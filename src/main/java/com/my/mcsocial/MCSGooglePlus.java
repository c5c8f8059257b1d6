package com.my.mcsocial;

/**
 * The callbacks of the asynchronous Google calls (MCSGoogleGames.isLoggedInAsync and
 * getAuthInfoAsync).
 */
public class MCSGooglePlus {

    public interface IsLoggedInCallback {
        void onResult(boolean isLoggedIn);
    }

    public interface GetAuthInfoCallback {
        void onResult(MCSAuthInfo authInfo);
    }
}
