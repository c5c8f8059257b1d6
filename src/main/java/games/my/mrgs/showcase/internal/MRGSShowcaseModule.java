/*
 * Registers the showcase with MRGService's module startup. init fires the request for the items,
 * and the remaining methods report the module's name and version.
 */
package games.my.mrgs.showcase.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.showcase.MRGSShowcase;

import org.json.JSONObject;

import java.util.Map;

/** Loads the showcase's items when MRGService starts. */
final class MRGSShowcaseModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        // loadContent only registers the response handler and queues the request; items arrive
        // later in that handler, so init returns before any are known.
        MRGSShowcase.getInstance().loadContent();
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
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
        // Joins version and build with a colon, giving "6.19.1:11412".
        return getVersion() + ":" + getBuild();
    }
}
