/*
 * Registers the CCPA part with MRGService. init creates the CCPA singleton from the app context
 * and always reports success; the name, version and build identify the module.
 */
package games.my.mrgs.ccpa.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;

import org.json.JSONObject;

import java.util.Map;

/** The CCPA module: creates the CCPA part, which passes the stored preference to the SDKs. */
public final class MRGSCCPAModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        // Called for its side effect of creating the instance; the result is not kept.
        MRGSCCPA.getInstance(MRGService.getAppContext());
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.CCPA.moduleName;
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
        // Joined as version, colon, build.
        return getVersion() + ":" + getBuild();
    }
}
