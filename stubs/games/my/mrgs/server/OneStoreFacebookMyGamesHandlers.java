// Stand-in for the MRGS back end: the check of ONE store and Facebook cloud-gaming purchase receipts
// (BankCheckReceipt), asking each store's stand-in as the back end asks the store's own service;
// and the MyGames market: its products (mygames-products.properties) and its payment page.
package games.my.mrgs.server;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.gaa.sdk.iap.OneStore;

import games.my.mrgs.internal.MRGSDefine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt is valid when the store holds it as a paid purchase of the product asked about; the
 * answer gives the product's amount (in USD, for a USD price).
 */
public final class OneStoreFacebookMyGamesHandlers {
    /** false: the MyGames market's page takes no payment here; a test may set true. */
    public static volatile boolean myGamesPaid = false;

    private static Properties myGamesProducts;

    private OneStoreFacebookMyGamesHandlers() {
    }

    static void register() {
        MRGSServer.path("/payments/", OneStoreFacebookMyGamesHandlers::myGamesProducts);
        MRGSServer.publicPath("/mygames/market/", OneStoreFacebookMyGamesHandlers::myGamesPayment);
    }

    /** The market's products asked for (productIds[]), each with the link to its payment page. */
    private static JSONObject myGamesProducts(MRGSServer.Request request) throws JSONException {
        if (!request.path.endsWith("/mygames/products/")) {
            throw new MRGSServer.HttpError(404, "no handler for " + request.path);
        }
        JSONArray products = new JSONArray();
        String asked = request.param("productIds[]");
        for (String sku : asked == null ? new String[0] : asked.split(",")) {
            String line = myGamesCatalogue().getProperty(sku);
            if (line != null) {
                String[] field = line.split("\\|");
                products.put(new JSONObject().put("productId", sku).put("priceAmount", Double.parseDouble(field[0]))
                        .put("priceCurrency", field[1]).put("localizedPrice", field[2]).put("title", field[3])
                        .put("description", field[4]).put("linkToMarket", MRGSServer.url() + "mygames/market/" + sku + "?store=mrgs"));
            }
        }
        return new JSONObject().put("response", new JSONObject().put("products", products).put("windowTitle", "MyGames Market"));
    }

    /**
     * What the market's payment page hands the game (MRGSBilling.mrgsMarketPaymentCallback) for the
     * page's signed link: the page takes the payment only when a test has set myGamesPaid.
     */
    private static JSONObject myGamesPayment(MRGSServer.Request request) throws JSONException {
        String secret = MRGSServer.secret(request.query("appId"));
        String signed = request.signedQuery + "&" + MRGSDefine.SERVER_ENCRYPT + "&" + secret;
        if (secret == null || !MRGSServer.md5(signed.getBytes(StandardCharsets.UTF_8)).equals(request.query("hash"))) {
            return new JSONObject().put("status", "failedPurchase").put("detail", "The payment link is not signed by the app");
        }
        if (!myGamesPaid) {
            return new JSONObject().put("status", "failedPurchase").put("detail", "The payment was not completed");
        }
        return new JSONObject().put("status", "successfulPurchase").put("orderId", UUID.randomUUID().toString());
    }

    private static synchronized Properties myGamesCatalogue() {
        if (myGamesProducts == null) {
            myGamesProducts = new Properties();
            try (InputStream in = OneStoreFacebookMyGamesHandlers.class.getResourceAsStream("mygames-products.properties")) {
                myGamesProducts.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("MyGames catalogue not read", e);
            }
        }
        return myGamesProducts;
    }

    static JSONObject checkReceipt(MRGSServer.Request request) throws JSONException {
        String billing = String.valueOf(request.param("billing"));
        switch (billing) {
            case "onestore":
                return oneStore(request);
            case "facebook-cloud":
                return facebook(request);
            default:
                return refuse("no receipt check for billing " + billing);
        }
    }

    /** ONE store knows the purchase data it signed; its order id is the transaction. */
    private static JSONObject oneStore(MRGSServer.Request request) throws JSONException {
        JSONObject receipt = new JSONObject(String.valueOf(request.param("transactionReceipt")));
        JSONObject purchase = OneStore.verifyReceipt(receipt.optString("data"), receipt.optString("signature"));
        if (purchase == null || !purchase.getString("orderId").equals(request.param("transactionId"))) {
            return refuse("ONE store signed no such purchase");
        }
        return answer(request, purchase.getString("productId"), purchase.getString("orderId"),
                "USD".equals(request.param("product[localeIdentifier]")) ? Double.parseDouble(request.param("product[price]")) : 0);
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
