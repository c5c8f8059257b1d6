// Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth): the store's one local test user is
// signed in, so the sign-in flow succeeds at once.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GaaSignInClient {
    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(new SignInResult(0, "OK")));
    }
}
