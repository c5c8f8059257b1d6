package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import org.json.JSONObject;

import java.util.Map;

/**
 * One MRGS module. MRGService.service creates each module that MRGSModules names and that the build
 * holds (through its no-argument constructor) and calls init once. A module that also implements
 * MRGSRemoteConfig.OnUpdateConfigListener or OnIntegrationInterceptor is registered for those too.
 */
public interface MRGSModule {
    /**
     * Starts the module. modulesParams holds the params that the app handed to
     * MRGService.service, keyed by their class; unknownParams the JSON params keyed by module name.
     * Returns whether the module is set up.
     */
    boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                 Map<String, JSONObject> unknownParams);

    /** The name from MRGSModules. */
    String getName();

    String getVersion();

    String getBuild();

    /** "version:build". */
    String getVersionString();
}
