// Stand-in for Google Sign-In (the service can't be reached here): signs in the one local test
// player. The sign-in screen is the stand-in's SignInActivity; the last account is kept in the
// app's preferences, as the service keeps it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String EXTRA_ID_TOKEN_CLIENT = "idTokenClientId";
    static final String EXTRA_SERVER_AUTH_CLIENT = "serverAuthClientId";
    static final String EXTRA_SIGNED_IN = "signedIn";
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;
    private static final String PREFS = "gms_sign_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_SIGNED_IN, false))
            return new Task<>(null, new ApiException(new Status(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED")));
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN_CLIENT),
                data.getStringExtra(EXTRA_SERVER_AUTH_CLIENT)), null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (!LocalPlayer.isSignedIn(context))
            return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new GoogleSignInAccount(prefs.getString(EXTRA_ID_TOKEN_CLIENT, null), prefs.getString(EXTRA_SERVER_AUTH_CLIENT, null));
    }

    /** Signs the local player in with what the options ask for. */
    static GoogleSignInAccount signIn(Context context, String idTokenClientId, String serverAuthClientId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_ID_TOKEN_CLIENT, idTokenClientId)
                .putString(EXTRA_SERVER_AUTH_CLIENT, serverAuthClientId).commit();
        LocalPlayer.setSignedIn(context, true);
        return new GoogleSignInAccount(idTokenClientId, serverAuthClientId);
    }
}
