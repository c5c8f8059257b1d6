/*
 * Module that, on init, registers two transfer handlers (one for server data, one for promo
 * banners) and then asks MRGSServerData to load. Registration comes before loadData, so replies to
 * that load find a handler. Each handler passes a non-empty "response" map to the delegate method
 * for its kind and logs failures with their code and message. The version and build are fixed and
 * are joined as "version:build".
 */
package games.my.mrgs.internal.serverdata;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Loads the server data and the promo banners when MRGService starts and hands each answer's
 * "response" to MRGSServerData's delegate (an empty one is not handed on).
 */
final class MRGSServerDataModule implements MRGSModule {

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        MRGSTransferManager.registerHandler(MRGSServerData.ACTION_SERVER_DATA, new Handler(false));
        MRGSTransferManager.registerHandler(MRGSServerData.ACTION_PROMO_BANNERS, new Handler(true));
        MRGSServerData.getInstance().loadData();
        // init has no failure path and always reports success.
        return true;
    }

    private static final class Handler implements MRGSTransferManager.ResponseHandler {
        /**
         * True sends the answer to the banners callback; false sends it to the server data
         * callback.
         */
        private final boolean banners;

        Handler(boolean banners) {
            this.banners = banners;
        }

        @Override
        public void onResponse(MRGSMap request, MRGSMap response) {
            Object data = response.get("response");
            // The delegate is read for each answer, so a delegate set after init still gets later
            // answers; when none is set, the answer is dropped.
            MRGSServerData.MRGSServerDataDelegate delegate = MRGSServerData.getInstance().getDelegate();
            if (!(data instanceof MRGSMap) || ((MRGSMap) data).isEmpty() || delegate == null) {
                return;
            }
            if (banners) {
                delegate.loadPromoBannersDidFinished((MRGSMap) data);
            } else {
                delegate.loadServerDataDidFinished((MRGSMap) data);
            }
        }

        @Override
        public void onFailure(MRGSMap request, int code, String message) {
            MRGSLog.error("MRGSServerData: " + (banners ? "promo banners" : "server data") + " not loaded: " + code + " " + message);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.SERVER_DATA.moduleName;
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
        // For example "6.19.1:11412".
        return getVersion() + ":" + getBuild();
    }
}
