// Stand-in for Google Sign-In (the service can't be reached here): the signed-in local test
// player's account; its ID token and server auth code name the player and the client id that the
// sign-in asked them for (null when not asked for).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.LocalPlayer;

public final class GoogleSignInAccount {
    private final String idTokenClientId;
    private final String serverAuthClientId;

    GoogleSignInAccount(String idTokenClientId, String serverAuthClientId) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthClientId = serverAuthClientId;
    }

    public String getId() {
        return LocalPlayer.ID;
    }

    public String getDisplayName() {
        return LocalPlayer.DISPLAY_NAME;
    }

    public String getIdToken() {
        return idTokenClientId == null ? null : "idtoken." + LocalPlayer.ID + "." + idTokenClientId;
    }

    public String getServerAuthCode() {
        return serverAuthClientId == null ? null : "authcode." + LocalPlayer.ID + "." + serverAuthClientId;
    }
}
