package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands purchases and events to the mobile tracking SDK (myTracker, com.my.tracker.MyTracker)
 * when the app's build holds it; without it they are only logged.
 */
public final class MRGSMobTrackingDispatcher {
    static final String TRACKER = "com.my.tracker.MyTracker";

    private MRGSMobTrackingDispatcher() {
    }

    /** A verified store purchase: the product's details, the purchase's JSON and its signature. */
    public static void dispatchPurchase(String purchaseInfo, String purchaseData, String dataSignature) {
        call("trackPurchaseEvent", () -> MRGSReflection.invokeStaticMethod(TRACKER, "trackPurchaseEvent",
                new Class<?>[]{JSONObject.class, JSONObject.class, String.class},
                new JSONObject(purchaseInfo), new JSONObject(purchaseData), dataSignature));
    }

    /** Play Billing's purchases update, as the store gave it. */
    public static void dispatchPurchaseUpdated(int responseCode, List<?> purchases) {
        call("onPurchasesUpdated", () -> MRGSReflection.invokeStaticMethod(TRACKER, "onPurchasesUpdated",
                new Class<?>[]{int.class, List.class}, responseCode, new ArrayList<Object>(purchases)));
    }

    public static void dispatchEvent(String name, Map<String, String> attributes) {
        call("trackEvent", () -> MRGSReflection.invokeStaticMethod(TRACKER, "trackEvent",
                new Class<?>[]{String.class, Map.class}, name, attributes));
    }

    private interface TrackerCall {
        void run() throws Exception;
    }

    private static void call(String method, TrackerCall call) {
        if (!MRGSReflection.isClassExists(TRACKER)) {
            MRGSLog.d("MRGSMobTrackingDispatcher: no tracker for " + method);
            return;
        }
        try {
            call.run();
        } catch (Exception e) {
            MRGSLog.error("MRGSMobTrackingDispatcher#" + method + " failed", e);
        }
    }
}
