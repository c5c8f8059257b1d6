/*
 * Module entry for COPPA. init fetches the COPPA singleton and, only when it has no app id yet,
 * sets it up with the app id and secret from the MRGService params. It always returns true. The
 * other methods give the module's name and version.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * The COPPA module: sets the COPPA part up with the app's MRGS id and secret, unless the GDPR part
 * or the app (MRGSGDPR.enableAutomaticCOPPAFlow) did so first.
 */
public final class MRGSCOPPAModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        // The cast holds because getInstance only ever creates a CoppaIml.
        CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
        // An empty or missing id is the only case that triggers setUp, so credentials configured
        // before module init stay in place.
        if (MRGSStringUtils.isEmpty(coppa.getAppId())) {
            coppa.setUp(mrgsServiceParams.getAppId(), mrgsServiceParams.getAppSecret());
        }
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.COPPA.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
}
