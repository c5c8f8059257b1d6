/*
 * Holds the MyGames client id given to init, unchanged, as a module params object. init is the
 * only way to make one, and toString shows the id for reports.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSModuleParams;

/**
 * The MyGames sign-in settings: the app's MyGames OAuth client id.
 */
public final class MRGSMyGamesAuthParams extends MRGSModuleParams {
    private final String clientId;

    private MRGSMyGamesAuthParams(String clientId) {
        this.clientId = clientId;
    }

    public static MRGSMyGamesAuthParams init(String clientId) {
        return new MRGSMyGamesAuthParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{clientId='" + clientId + "'}";
    }
}
