package com.my.mcsocial;

import android.content.Context;
import android.net.Uri;

/**
 * The Mail.ru session that MCSMailRuQueue's operations run in: the auth info of the last login
 * through MCSMailRuDialog, which refreshTokenSync renews when the API says that the token has
 * expired.
 */
class MCSMailRu {

    private static final String TOKEN_URL = "https://appsmail.ru/oauth/token";

    private static MCSMailRu mInstance;

    private String mClientId;
    private volatile MCSMailRuAuthInfo mAuthInfo;

    static synchronized MCSMailRu instance() {
        if (mInstance == null) mInstance = new MCSMailRu();
        return mInstance;
    }

    /**
     * Shows the login dialog on the given activity context and keeps the auth info it gives.
     */
    void login(Context context, String clientId, final MCSMailRuDialog.LoginListener listener) {
        mClientId = clientId;
        new MCSMailRuDialog(context, clientId).setListener(new MCSMailRuDialog.LoginListener() {
            @Override
            public void onSuccess(MCSMailRuAuthInfo authInfo) {
                mAuthInfo = authInfo;
                listener.onSuccess(authInfo);
            }

            @Override
            public void onError(MCSocialException e) {
                listener.onError(e);
            }
        }).show();
    }

    /**
     * Null when no user has logged in.
     */
    MCSMailRuAuthInfo authInfo() {
        return mAuthInfo;
    }

    /**
     * Blocking: trades the refresh token for a new access token. Throws when no user has logged in
     * or the server refuses.
     */
    void refreshTokenSync() throws Exception {
        MCSMailRuAuthInfo authInfo = mAuthInfo;
        if (authInfo == null) throw new MCSNotLoggedInException();
        long timestamp = System.currentTimeMillis() / 1000L;
        String response = MCSHttpRequest.post(TOKEN_URL, "grant_type=refresh_token&client_id=" + Uri.encode(mClientId)
                + "&refresh_token=" + Uri.encode(authInfo.refreshToken()), null);
        authInfo.setTokenInfo(response, timestamp);
    }
}
