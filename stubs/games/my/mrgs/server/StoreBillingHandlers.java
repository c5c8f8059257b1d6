// Stand-in for the MRGS back end: the check of Amazon, Huawei and Samsung purchase receipts
// (BankCheckReceipt), asking each store's stand-in as the back end asks the store's own service.
package games.my.mrgs.server;

import com.amazon.device.iap.Appstore;
import com.huawei.hms.iap.HuaweiStore;
import com.samsung.android.sdk.iap.lib.GalaxyStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt is valid when the store holds it as a paid purchase of the product asked about; the
 * answer gives the product's amount (in USD, for a USD price).
 */
final class StoreBillingHandlers {
    private StoreBillingHandlers() {
    }

    static JSONObject checkReceipt(MRGSServer.Request request) throws JSONException {
        String billing = String.valueOf(request.param("billing"));
        switch (billing) {
            case "amazon":
                return amazon(request);
            case "huawei":
                return huawei(request);
            case "samsung":
                return samsung(request);
            default:
                return OneStoreFacebookMyGamesHandlers.checkReceipt(request);
        }
    }

    /** Amazon's Receipt Verification Service knows the receipt for its user. */
    private static JSONObject amazon(MRGSServer.Request request) throws JSONException {
        JSONObject receipt = Appstore.verifyReceipt(request.param("transactionUser"), request.param("transactionId"));
        if (receipt == null) {
            return refuse("the Appstore holds no such receipt for the user");
        }
        String price = String.valueOf(request.param("product[price]"));
        return answer(request, receipt.getString("sku"), receipt.getString("receiptId"),
                price.startsWith("$") ? Double.parseDouble(price.substring(1)) : 0);
    }

    /** Huawei's Order service knows the purchase token of the receipt's data, and whether it is paid. */
    private static JSONObject huawei(MRGSServer.Request request) throws JSONException {
        JSONObject data = new JSONObject(new JSONObject(String.valueOf(request.param("transactionReceipt"))).getString("data"));
        JSONObject purchase = HuaweiStore.verifyToken(data.optString("purchaseToken"));
        if (purchase == null || purchase.getInt("purchaseState") != 0 || !purchase.getString("orderId").equals(request.param("transactionId"))) {
            return refuse("AppGallery holds no such paid purchase");
        }
        return answer(request, purchase.getString("productId"), purchase.getString("orderId"), usd(request));
    }

    /** The Galaxy Store's receipt check knows the purchase id and its payment id. */
    private static JSONObject samsung(MRGSServer.Request request) throws JSONException {
        JSONObject receipt = GalaxyStore.verifyReceipt(request.param("transactionReceipt"));
        if (receipt == null || !receipt.getString("paymentId").equals(request.param("transactionId"))) {
            return refuse("the Galaxy Store holds no such purchase");
        }
        return answer(request, receipt.getString("itemId"), receipt.getString("paymentId"), usd(request));
    }

    private static double usd(MRGSServer.Request request) {
        return "USD".equals(request.param("product[localeIdentifier]")) ? Double.parseDouble(request.param("product[price]")) : 0;
    }

    private static JSONObject answer(MRGSServer.Request request, String productId, String transactionId, double amount) throws JSONException {
        String sku = request.query("sq");
        if (!productId.equals(sku)) {
            return refuse("the receipt is for " + productId + ", not " + sku);
        }
        JSONObject product = new JSONObject().put("productId", sku).put("paymentAmount", amount);
        return new JSONObject().put("response", new JSONObject()
                .put("transactionId", transactionId)
                .put("isTestPurchase", false)
                .put("products", new JSONArray().put(product)));
    }

    private static JSONObject refuse(String reason) throws JSONException {
        return new JSONObject().put("error", reason);
    }
}
