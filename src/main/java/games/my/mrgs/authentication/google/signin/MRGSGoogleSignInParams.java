package games.my.mrgs.authentication.google.signin;

import games.my.mrgs.MRGSModuleParams;

/**
 * The Google sign-in settings: the server's OAuth client id, which the ID token is made for.
 */
public final class MRGSGoogleSignInParams extends MRGSModuleParams {
    private final String clientId;

    private MRGSGoogleSignInParams(String clientId) {
        this.clientId = clientId;
    }

    public static MRGSGoogleSignInParams init(String clientId) {
        return new MRGSGoogleSignInParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "MRGSGoogleSignInParams{clientId='" + clientId + "'}";
    }
}
