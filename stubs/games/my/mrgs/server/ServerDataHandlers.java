// Stand-in for the MRGS back end: server data, promo banners, bonus informer, showcase and support.
package games.my.mrgs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the back office holds for the game (its server data, promo banners and showcase items) is
 * set by the caller; until then each is empty. The bonus informer data is kept per app and user.
 */
public final class ServerDataHandlers {
    private static volatile JSONObject serverData = new JSONObject();
    private static volatile JSONArray promoBanners = new JSONArray();
    private static volatile JSONArray showcase = new JSONArray();
    private static final Map<String, String> BONUS_INFORMER = new ConcurrentHashMap<>();

    private ServerDataHandlers() {
    }

    /** The game's server data (e.g. bonuses) that the back office gives every user. */
    public static void setServerData(JSONObject data) {
        serverData = data;
    }

    public static void setPromoBanners(JSONArray banners) {
        promoBanners = banners;
    }

    /** The showcase's items: objects with "id", "title" and "url". */
    public static void setShowcase(JSONArray items) {
        showcase = items;
    }

    /** The last bonus informer data of the app's user ("appId/userId"; no user: "appId/"). */
    public static String bonusInformer(String appId, String userId) {
        return BONUS_INFORMER.get(appId + "/" + (userId == null ? "" : userId));
    }

    static void register() {
        MRGSServer.action("GetServerData", request -> new JSONObject().put("response", new JSONObject(serverData.toString())));
        MRGSServer.action("GetPromoBanners", request -> new JSONObject().put("response",
                promoBanners.length() == 0 ? new JSONObject() : new JSONObject().put("banners", promoBanners)));
        MRGSServer.action("BonusInformer", request -> {
            String key = request.appId() + "/" + (request.query("userId") == null ? "" : request.query("userId"));
            BONUS_INFORMER.put(key, request.param("data"));
            return new JSONObject().put("response", new JSONObject().put("status", "OK"));
        });
        MRGSServer.action("GetShowcase", request -> new JSONObject().put("response", new JSONObject().put("items", showcase)));
        // the support page of the app for the device (and user) that opens it
        MRGSServer.path("/support/", request -> new JSONObject().put("page", "support")
                .put("appId", request.appId()).put("deviceId", request.query("deviceId"))
                .put("userId", request.query("userId") == null ? "" : request.query("userId")));
    }
}
