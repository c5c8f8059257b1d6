/*
 * Reports the Google sign-in module's state, based only on whether params were set. Null params
 * mean the module is disabled, with a recommendation to pass MRGSGoogleSignInParams and no
 * settings text.
 */
package games.my.mrgs.authentication.google.signin.internal;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The MRGSGoogleSignIn block of the integration report.
 */
public final class GoogleSignInDiagnostic extends DiagnosticInfo {
    private MRGSGoogleSignInParams params;

    private GoogleSignInDiagnostic() {
    }

    void setGoogleSignInParams(MRGSGoogleSignInParams params) {
        this.params = params;
    }

    @Override
    public String getIntegrationResult() {
        // With params set, this gives the line "MRGSGoogleSignIn{", a tab-indented "isEnabled:
        // true" and a closing "}".
        return "MRGSGoogleSignIn{\n\tisEnabled: " + (params != null) + "\n}";
    }

    @Override
    public String getRecommendations() {
        return params == null ? "MRGSGoogleSignIn: pass MRGSGoogleSignInParams to MRGService to enable it.\n" : "";
    }

    @Override
    public boolean hasSettings() {
        return params != null;
    }

    @Override
    public String getSettingsInfo() {
        return params == null ? "" : params.toString();
    }
}
