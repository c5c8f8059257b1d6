// Stand-in for Google Sign-In (the service can't be reached here): a silent sign-in succeeds when
// the local test player signed in before and hasn't signed out; otherwise the sign-in screen
// (SignInActivity) signs the player in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    private final Context activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (!LocalPlayer.isSignedIn(activity))
            return new Task<>(null, new ApiException(new Status(GoogleSignIn.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
        return new Task<>(GoogleSignIn.signIn(activity, options.idTokenClientId, options.serverAuthClientId), null);
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN_CLIENT, options.idTokenClientId)
                .putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CLIENT, options.serverAuthClientId);
    }

    public Task<Void> signOut() {
        LocalPlayer.setSignedIn(activity, false);
        return new Task<>(null, null);
    }
}
