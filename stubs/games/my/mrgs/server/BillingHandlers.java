// Stand-in for the MRGS back end: billing, the check of a store purchase's receipt (BankCheckReceipt),
// the payment log (BankPaymentLog) and the finished (consumed) purchases (BankFinishReceipt).
package games.my.mrgs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Google Play receipt is valid when its purchase data carries the app's licence key's signature,
 * is for the product asked about and is paid; the answer gives the product's amount (in USD, for
 * a USD price) and whether it was a test purchase. Other stores' receipts are checked by
 * StoreBillingHandlers.
 */
public final class BillingHandlers {
    private static final Map<String, String> PLAY_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> FINISHED = new ConcurrentHashMap<>();

    private BillingHandlers() {
    }

    /** Gives the server an app's Google Play licence key, as the MRGS back office holds it. */
    public static void addPlayKey(String appId, String licenseKey) {
        PLAY_KEYS.put(appId, licenseKey);
    }

    /** The transactions that an app told the server it finished: transactionId to transactionIdentifier. */
    public static Map<String, String> finished(String appId) {
        return FINISHED.computeIfAbsent(appId, app -> new ConcurrentHashMap<>());
    }

    static void register() {
        MRGSServer.action("BankCheckReceipt", BillingHandlers::checkReceipt);
        MRGSServer.action("BankPaymentLog", request -> new JSONObject().put("response", new JSONObject().put("status", "OK")));
        MRGSServer.action("BankFinishReceipt", request -> {
            finished(request.appId()).put(request.param("transactionId"), request.param("transactionIdentifier"));
            return new JSONObject().put("response", new JSONObject().put("status", "OK"));
        });
    }

    private static JSONObject checkReceipt(MRGSServer.Request request) throws JSONException {
        String sku = request.query("sq");
        if (!"google".equals(request.param("billing"))) {
            return StoreBillingHandlers.checkReceipt(request);
        }
        String key = PLAY_KEYS.get(request.appId());
        if (key == null) {
            return refuse("no Google Play licence key for app " + request.appId());
        }
        String data = request.param("google[purchaseData]");
        if (data == null || !verify(key, data, request.param("google[signature]"))) {
            return refuse("the purchase's signature doesn't match");
        }
        JSONObject purchase = new JSONObject(data);
        if (!purchase.optString("productId").equals(sku)) {
            return refuse("the receipt is for " + purchase.optString("productId") + ", not " + sku);
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            return refuse("the purchase is not paid");
        }
        double amount = "USD".equals(request.param("product[localeIdentifier]")) ? Double.parseDouble(request.param("product[price]")) : 0;
        JSONObject product = new JSONObject().put("productId", sku).put("paymentAmount", amount);
        return new JSONObject().put("response", new JSONObject()
                .put("transactionId", purchase.optString("orderId"))
                .put("isTestPurchase", purchase.optInt("purchaseType", -1) == 0)
                .put("products", new JSONArray().put(product)));
    }

    private static boolean verify(String licenseKey, String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(licenseKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject refuse(String reason) throws JSONException {
        return new JSONObject().put("error", reason);
    }
}
