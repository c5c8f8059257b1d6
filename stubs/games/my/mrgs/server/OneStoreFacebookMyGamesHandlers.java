// Stand-in for the MRGS back end: the check of ONE store and Facebook cloud-gaming purchase receipts
// (BankCheckReceipt), asking each store's stand-in as the back end asks the store's own service.
package games.my.mrgs.server;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt is valid when the store holds it as a paid purchase of the product asked about; the
 * answer gives the product's amount (in USD, for a USD price).
 */
final class OneStoreFacebookMyGamesHandlers {
    private OneStoreFacebookMyGamesHandlers() {
    }

    static void register() {
    }

    static JSONObject checkReceipt(MRGSServer.Request request) throws JSONException {
        String billing = String.valueOf(request.param("billing"));
        switch (billing) {
            case "facebook-cloud":
                return facebook(request);
            default:
                return refuse("no receipt check for billing " + billing);
        }
    }

    /** Facebook knows the purchase it signed; its payment id is the transaction. */
    private static JSONObject facebook(MRGSServer.Request request) throws JSONException {
        JSONObject purchase = InAppPurchaseLibrary.verifySignedRequest(request.param("transactionReceipt"));
        if (purchase == null || !purchase.getString("paymentID").equals(request.param("transactionId"))) {
            return refuse("Facebook signed no such purchase");
        }
        JSONObject price = purchase.getJSONObject("purchasePrice");
        return answer(request, purchase.getString("productID"), purchase.getString("paymentID"),
                "USD".equals(price.getString("currency")) ? price.getDouble("amount") : 0);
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
