package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.advertising.internal.requests.AdvertisingTestCheckRequest;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSThreadUtil;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The advertising module: makes the app's advert as MRGS starts, and hands the MRGS server's
 * answers to campaign checks to the advert whose id the check carried, on the main thread. An
 * answer with a campaign starts its download; an answer without one, or a failed check, is a
 * loading error.
 */
public final class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.ResponseHandler {
    private static final Map<Integer, MRGSAdvertImpl> ADVERTS = new ConcurrentHashMap<>();

    /** Called by MRGSAdvertisingFactory for each advert it makes. */
    public static void addAdvert(int id, MRGSAdvertImpl advert) {
        ADVERTS.put(id, advert);
    }

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgsServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> unknownParams) {
        MRGSTransferManager.registerHandler(AdvertisingCheckRequest.ACTION, this);
        MRGSTransferManager.registerHandler(AdvertisingTestCheckRequest.ACTION, this);
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        return true;
    }

    @Override
    public void onResponse(MRGSMap request, MRGSMap response) {
        MRGSAdvertImpl advert = findAdvert(request);
        Object campaign = response.getFromPath("response", "campaign");
        if (advert == null) {
            return;
        }
        if (campaign instanceof MRGSMap && !((MRGSMap) campaign).isEmpty()) {
            keepIronSourcePrice(request, (MRGSMap) campaign);
            MRGSThreadUtil.runOnUiThread(() -> advert.processContentCheck((MRGSMap) campaign));
        } else {
            MRGSLog.d("MRGSAdvertising: no campaign for advert " + advertId(request));
            advert.onLoadingError();
        }
    }

    @Override
    public void onFailure(MRGSMap request, int code, String message) {
        MRGSAdvertImpl advert = findAdvert(request);
        if (advert != null) {
            advert.onLoadingError();
        }
    }

    private static MRGSAdvertImpl findAdvert(MRGSMap request) {
        MRGSAdvertImpl advert = ADVERTS.get(advertId(request));
        if (advert == null) {
            MRGSLog.error("MRGSAdvertising: answer for unknown advert " + advertId(request));
        }
        return advert;
    }

    private static int advertId(MRGSMap request) {
        Object get = request.get("GET");
        return get instanceof Map ? new MRGSMap((Map<?, ?>) get).get(AdvertisingCheckRequest.ADVERTISING_ID, 0) : 0;
    }

    /** A campaign checked for an ironSource instance keeps its price for the show and click reports. */
    private static void keepIronSourcePrice(MRGSMap request, MRGSMap campaign) {
        Object instanceId = request.getFromPath("POST", "adsSettings", "isrcInstanceId");
        if (instanceId != null && campaign.containsKey("price")) {
            MRGSPriceKeeper.getInstance().keepPrice(String.valueOf(instanceId), campaign.get("price", 0d));
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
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
