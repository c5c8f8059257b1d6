// Stand-in for the Odnoklassniki Android SDK 1.x (its service can't be reached here): sign-in through
// the SDK's OkAuthActivity, the tokens, and REST API calls, which LocalOdnoklassniki answers for
// the one local test user.
package ru.ok.android.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Odnoklassniki {
    static final String EXTRA_APP_KEY = "appKey";

    // the client whose sign-in screen is open
    private static Odnoklassniki sAuthorizing;

    private final String mAppKey;
    private String mAccessToken;
    private String mRefreshToken;
    private OkTokenRequestListener mListener;

    private Odnoklassniki(String appKey) {
        mAppKey = appKey;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        return new Odnoklassniki(appKey);
    }

    static Odnoklassniki authorizing() {
        return sAuthorizing;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mListener = listener;
    }

    public void removeTokenRequestListener() {
        mListener = null;
    }

    public String getCurrentAccessToken() {
        return mAccessToken;
    }

    public boolean hasAccessToken() {
        return mAccessToken != null;
    }

    public void clearTokens(Context context) {
        mAccessToken = null;
        mRefreshToken = null;
    }

    /** Opens the sign-in screen; the token listener hears how it ends. */
    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        sAuthorizing = this;
        context.startActivity(new Intent(context, OkAuthActivity.class).putExtra(EXTRA_APP_KEY, mAppKey));
    }

    /** Trades the refresh token for a new access token; a refused one signs the user out. */
    public void refreshToken(Context context) {
        if (mRefreshToken == null)
            throw new IllegalArgumentException("No refresh token");
        String token = LocalOdnoklassniki.refresh(mAppKey, mRefreshToken);
        if (token == null) {
            clearTokens(context);
            if (mListener != null) mListener.onError();
        } else {
            mAccessToken = token;
            if (mListener != null) mListener.onSuccess(token);
        }
    }

    public String request(String method, String httpMethod) throws IOException {
        return request(method, new HashMap<String, String>(), httpMethod);
    }

    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        Map<String, String> call = new HashMap<String, String>(params);
        call.put("method", method);
        call.put("application_key", mAppKey);
        if (mAccessToken != null) call.put("access_token", mAccessToken);
        return LocalOdnoklassniki.call(call);
    }

    public String inviteFriends(Collection<String> uids, String text, String... devices) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uids", String.join(",", uids));
        params.put("text", text);
        params.put("devices", String.join(",", devices));
        return request("friends.appInvite", params, "get");
    }

    void onAuthorized(String[] tokens) {
        mAccessToken = tokens[0];
        mRefreshToken = tokens[1];
        if (mListener != null) mListener.onSuccess(mAccessToken);
    }
}
