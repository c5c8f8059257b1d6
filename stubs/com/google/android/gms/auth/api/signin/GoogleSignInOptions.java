// Stand-in for Google Sign-In (the service can't be reached here): what a sign-in asks for; the
// client ids asked for go into the account's tokens.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, null);
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null);

    final String idTokenClientId;
    final String serverAuthClientId;

    private GoogleSignInOptions(String idTokenClientId, String serverAuthClientId) {
        this.idTokenClientId = idTokenClientId;
        this.serverAuthClientId = serverAuthClientId;
    }

    public static final class Builder {
        private String idTokenClientId;
        private String serverAuthClientId;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverAuthClientId = options.serverAuthClientId;
        }

        /** The local player's id is always given. */
        public Builder requestId() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, serverAuthClientId);
        }
    }
}
