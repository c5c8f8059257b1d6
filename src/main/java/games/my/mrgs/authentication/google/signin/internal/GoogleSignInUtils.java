/*
 * Finds the Google sign-in params among the start-up module settings, building them from the
 * module's JSON when no typed params were given.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class GoogleSignInUtils {
    private GoogleSignInUtils() {
    }

    /** The Google params given at start, else those of the module's JSON ("clientId"), else null. */
    @Nullable
    static MRGSGoogleSignInParams findGoogleParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                                                  Map<String, JSONObject> unknownParams) {
        MRGSModuleParams params = modulesParams.get(MRGSGoogleSignInParams.class);
        if (params != null) {
            return (MRGSGoogleSignInParams) params;
        }
        JSONObject json = unknownParams.get(MRGSModules.AUTHENTICATION_GOOGLE_SIGN_IN.moduleName);
        // optString gives an empty string for a missing key, so missing JSON and a missing
        // clientId both end in null. For example, {"clientId":"abc"} makes params with "abc",
        // while {} makes none.
        String clientId = json == null ? "" : json.optString("clientId");
        return clientId.isEmpty() ? null : MRGSGoogleSignInParams.init(clientId);
    }
}
