/*
 * Finds the sign-in params for the module from two sources in a fixed order. Params passed at
 * start win; otherwise a "clientId" is read from the module's raw JSON config.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class AuthUtils {
    private AuthUtils() {
    }

    /** The MyGames params given at start, else those of the module's JSON ("clientId"), else null. */
    @Nullable
    static MRGSMyGamesAuthParams findMyGamesParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                                                  Map<String, JSONObject> unknownParams) {
        // The map is keyed by params class, so the entry stored under MRGSMyGamesAuthParams.class
        // is cast to that class.
        MRGSModuleParams params = modulesParams.get(MRGSMyGamesAuthParams.class);
        if (params != null) {
            return (MRGSMyGamesAuthParams) params;
        }
        JSONObject json = unknownParams.get(MRGSModules.AUTHENTICATION.moduleName);
        // Both a missing JSON object and a missing key give "". For example, {"clientId":"abc"}
        // yields init("abc"), while {} yields null.
        String clientId = json == null ? "" : json.optString("clientId");
        return clientId.isEmpty() ? null : MRGSMyGamesAuthParams.init(clientId);
    }
}
