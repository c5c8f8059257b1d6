/*
 * Collects the state of the MyGames part of authentication for the integration check and renders
 * it as a text report and advice. setParams and myGamesInitialized are fed during module set-up,
 * and onIntegrationResult stores the server's verdict on the client id; until that verdict arrives
 * isMyGamesClientIdValid stays null and is reported as unknown.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AuthDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthentication";

    static final String J_MY_GAMES_CLIENT_ID_INVALID = "invalid_mygames_client_id";

    private MRGSMyGamesAuthParams myGamesParams;
    private boolean isMyGamesInitialized;
    /**
     * Three states: null means no server answer yet, while true or false is the server's verdict.
     */
    private Boolean isMyGamesClientIdValid;

    /**
     * Not constructed directly; the modules reach the instance only through
     * MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).
     */
    private AuthDiagnostic() {}

    public void setParams(MRGSMyGamesAuthParams myGamesParams) {
        this.myGamesParams = myGamesParams;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    @Override
    @WorkerThread
    public String getIntegrationResult() {
        StringBuilder info = new StringBuilder();
        info.append(TAG).append("{");
        info.append("\n\tisEnabled: ").append(true);
        {
            info.append("\n\tMRGSMyGames: {")
                .append("\n\t\tisEnabled: ").append(myGamesParams != null)
                .append("\n\t\tisInitialized: ").append(isMyGamesInitialized)
                .append("\n\t\tisMyGamesClientIdValid: ").append(isMyGamesClientIdValid == null ? "unknown" : isMyGamesClientIdValid)
                .append("\n\t}");
        }
        info.append("\n}");

        return info.toString();
    }

    @Override
    public String getRecommendations() {
        // The null check comes first so the negation below never unboxes a null Boolean.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            return "MRGSMyGames: Couldn't validate client id. Make sure you have a stable internet connection and try aging.\n";
        }
        if (myGamesParams != null && !isMyGamesClientIdValid) {
            return "MyGames client id is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations " + "section.\n";
        }

        return "";
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    @Override
    public String getSettingsInfo() {
        String result = "";
        if (myGamesParams != null) {
            result += myGamesParams.toString();
        }
        return result;
    }

    void onIntegrationResult(MRGSMap jResponse) {
        final Object isInvalid = jResponse.get(J_MY_GAMES_CLIENT_ID_INVALID, null);
        if (isInvalid instanceof Boolean) {
            // The response field states invalidity, so it is negated: a true field becomes a false
            // validity flag.
            isMyGamesClientIdValid = !(Boolean) isInvalid;
        } else if (isInvalid instanceof Integer) {
            // Integer form: 0 means valid and any other number invalid; a value of any other type
            // leaves the flag unchanged.
            isMyGamesClientIdValid = jResponse.get(J_MY_GAMES_CLIENT_ID_INVALID, 0) == 0;
        }
    }
}
