/*
 * Sets up MyGames login at start-up and keeps it in step with remote config and the integration
 * check. init obtains the AuthDiagnostic, finds the MyGames params and, when present, builds a
 * MyGamesImpl and installs it behind the shared MyGamesWrapper. Later, onConfigUpdated toggles
 * localisation on that wrapper, onInterceptRequest adds the client id to the integration request,
 * and onIntegrationResult passes the server reply to the diagnostic. The last two act only when
 * params were found, since myGamesAuthParams stays null otherwise.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor {

    /**
     * Post parameter name under which the integration check receives the client id.
     */
    private static final String KEY_MY_GAMES_CLIENT_ID = "mygames_client_id";

    /**
     * Set only by initMyGames when params exist; null means the MyGames part is off.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;

    @Override
    public boolean init(
            @NonNull MRGService mrgService,
            @NonNull MRGServiceParams mrgsServiceParams,
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            @NonNull Map<String, JSONObject> unknownParams
                       ) {
        // The return value is discarded; the call obtains the diagnostic before any params are
        // looked up.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);

        initMyGames(mrgsServiceParams, AuthUtils.findMyGamesParams(modulesParams, unknownParams));

        // Returns true even without MyGames params, unlike the Google Sign-In module, which
        // returns false in that case.
        return true;
    }

    private void initMyGames(@NonNull MRGServiceParams mrgsServiceParams, @Nullable MRGSMyGamesAuthParams myGamesAuthParams){
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(this.myGamesAuthParams);
        if (myGamesAuthParams == null) {
            return;
        }
        this.myGamesAuthParams = myGamesAuthParams;
        // Records the params for diagnostics so hasSettings, getSettingsInfo and the
        // recommendations reflect them.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);

        // This is the same derived string that
        // AccessTokenStorage.createMyGamesStorageDefault uses as its encryption key.
        String encryptionKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

        MyGamesWrapper wrap = (MyGamesWrapper) MRGSMyGames.getInstance();
        MyGamesImpl impl = new MyGamesImpl(mrgsServiceParams.getAppId(), encryptionKey, myGamesAuthParams);
        // The hide-brand flag is copied from the wrapper before setBase, so a value set on the
        // wrapper before init carries over to the new implementation.
        impl.setHideBrandOccurrences(wrap.shouldHideBrandOccurrences());
        wrap.setBase(impl);
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @NonNull
    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig mrgsConfig) {
        MyGamesWrapper originMyGames = (MyGamesWrapper) MRGSMyGames.getInstance();
        // Runs on every config update and relies on MRGSMyGames.getInstance returning the wrapper,
        // the same cast initMyGames makes.
        originMyGames.setLocalisationEnabled(mrgsConfig.shouldUseLocaleForMyGames());
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest checkIntegrationRequest) {
        if (myGamesAuthParams != null) {
            checkIntegrationRequest.addPostParam(KEY_MY_GAMES_CLIENT_ID, myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult checkIntegrationResult) {
        if (myGamesAuthParams != null) {
            // Only forwarded when params exist, so otherwise the diagnostic's validity flag stays
            // null and is reported as unknown.
            MRGSIntegrationCheck
                    .getDiagnosticInfo(AuthDiagnostic.class)
                    .onIntegrationResult(checkIntegrationResult.getOriginalResponse());
        }
    }
}
