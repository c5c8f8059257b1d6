/*
 * Reads the Google Sign-In params during service start-up and, when they are present, installs the
 * real implementation behind the shared MRGSGoogleSignIn instance. init looks the params up,
 * records them for integration diagnostics, then builds a GoogleSignInImpl and hands it to
 * GoogleSignInWrapper.setBase; the remaining methods only report the module's name and version
 * identifiers.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGoogleSignInModule implements MRGSModule {

    @Override
    public boolean init(
            MRGService mrgService,
            MRGServiceParams mrgsServiceParams,
            @NonNull
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            @NonNull Map<String, JSONObject> unknownParams) {
        MRGSGoogleSignInParams params = GoogleSignInUtils.findGoogleParams(modulesParams, unknownParams);
        // The params are recorded before the null check so the diagnostic also reflects the case
        // where none were configured.
        MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class).setGoogleSignInParams(params);
        if (params == null) {
            // Returning false leaves the wrapper on its placeholder delegate.
            return false;
        }
        final MRGSGoogleSignIn googleSignIn = new GoogleSignInImpl(params);
        ((GoogleSignInWrapper)MRGSGoogleSignIn.getInstance()).setBase(googleSignIn);

        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_SIGN_IN.moduleName;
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
        // Joins version and build with a colon, giving 6.19.1:11412.
        return getVersion() + ":" + getBuild();
    }
}
