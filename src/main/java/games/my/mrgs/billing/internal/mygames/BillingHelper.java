/*
 * Translates between the MyGames billing web page, MyGamesBillingActivity and the result
 * broadcast. parsePurchaseResult turns the page's JSON callback into a result code and message,
 * and createPurchaseResultJson rewrites that JSON into the purchase record that gets broadcast. On
 * the receiving side, resultFromIntent and retrievePurchases read the broadcast extras back into
 * MyGamesBillingOptions and a purchase list. Codes set here are 0 for success, 5 for a purchase
 * the page reports as failed, and 6 for missing or malformed data.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingHelper {

    /**
     * The activity writes these extra keys when broadcasting, and the receiver side reads them
     * back through this class.
     */
    static final String KEY_RESPONSE_CODE = "response_code";
    static final String KEY_RESPONSE_MESSAGE = "response_message";
    static final String KEY_INAPP_PURCHASE_DATA = "inapp_purchase_data";

    /**
     * Field names and status values expected in the JSON that the web page passes to its payment
     * callback.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_DETAIL = "detail";
    private static final String STATUS_SUCCESSFUL = "successfulPurchase";
    private static final String STATUS_FAILED = "failedPurchase";

    private BillingHelper() { }

    @NonNull
    public static MyGamesBillingOptions resultFromIntent(@Nullable Intent intent) {
        // A missing intent is reported as internal error 6 rather than thrown, so the listener
        // still receives a result.
        if (null == intent) {
            return MyGamesBillingOptions.newBuilder()
                    .setResultCode(6)
                    .setMessage("An internal error occurred.")
                    .build();
        }
        return MyGamesBillingOptions.newBuilder()
                .setResultCode(retrieveResultCode(intent.getExtras()))
                .setMessage(retrieveResultMessage(intent.getExtras()))
                .build();
    }

    private static int retrieveResultCode(@Nullable Bundle bundle) {
        if (null == bundle) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }

        Object resultCodeObject = bundle.get(KEY_RESPONSE_CODE);
        // An absent code counts as success (0); only an extra of the wrong type, or a missing
        // bundle, yields 6.
        if (null == resultCodeObject) {
            return 0;
        } else if (resultCodeObject instanceof Integer) {
            return (int) resultCodeObject;
        } else {
            String error = "Unexpected type for bundle response code: " + resultCodeObject.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + error);
            return 6;
        }
    }

    @Nullable
    public static String retrieveResultMessage(@Nullable Bundle bundle) {
        if (null == bundle) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }

        Object resultMessage = bundle.get(KEY_RESPONSE_MESSAGE);
        if (null == resultMessage) {
            return "";
        } else if (resultMessage instanceof String) {
            return (String) resultMessage;
        } else {
            String error = "Unexpected type for message: " + resultMessage.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + error);
            return "";
        }
    }

    @Nullable
    public static List<MyGamesBillingPurchase> retrievePurchases(@Nullable Bundle bundle) {
        if (null == bundle) {
            return null;
        }

        MyGamesBillingPurchase purchase = toPurchase(
                bundle.getString(KEY_INAPP_PURCHASE_DATA)
        );

        if (null == purchase) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        } else {
            return Collections.singletonList(purchase);
        }
    }

    @Nullable
    private static MyGamesBillingPurchase toPurchase(@Nullable String src) {
        if (null == src || src.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }

        try {
            // The constructor parses the JSON text, and a JSONException turns into null instead of
            // propagating.
            return new MyGamesBillingPurchase(src);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + src);
            return null;
        }
    }

    /**
     * Worked cases: {"status":"successfulPurchase"} gives 0 "OK";
     * {"status":"failedPurchase","detail":"Declined"} gives 5 "Declined"; any other status, or no
     * status, gives 6; text that is not JSON gives 6 "Received an invalid purchase data.".
     */
    public static MyGamesBillingOptions parsePurchaseResult(@Nullable String purchaseResult) {
        if (purchaseResult == null || purchaseResult.length() == 0) {
            return MyGamesBillingOptions.newBuilder()
                    .setResultCode(6)
                    .setMessage("Purchase result is empty.")
                    .build();
        }

        try {
            JSONObject json = new JSONObject(purchaseResult);

            if (STATUS_SUCCESSFUL.equals(json.optString(KEY_STATUS))) {
                return MyGamesBillingOptions.newBuilder()
                        .setResultCode(0)
                        .setMessage("OK")
                        .build();
            } else if (STATUS_FAILED.equals(json.optString(KEY_STATUS))) {
                String message = json.optString(KEY_DETAIL);
                // A failed purchase without a detail text still gets a non-empty message, so the
                // listener never sees code 5 with a blank message.
                if (null == message || message.length() == 0) {
                    message = "An internal error occurred.";
                }

                return MyGamesBillingOptions.newBuilder()
                        .setResultCode(5)
                        .setMessage(message)
                        .build();
            } else {
                return MyGamesBillingOptions.newBuilder()
                        .setResultCode(6)
                        .setMessage("An internal error occurred.")
                        .build();
            }
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
            return MyGamesBillingOptions.newBuilder()
                    .setResultCode(6)
                    .setMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    @Nullable
    public static String createPurchaseResultJson(@Nullable Bundle productData, @Nullable String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }

        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }

        try {
            JSONObject json = new JSONObject(purchaseResult);
            // Trace: {"status":"successfulPurchase","orderId":"x"} with product id "gems" and
            // payload "p" becomes an object with orderId "x", purchaseState 1, productId "gems"
            // and developerPayload "p". Any other status gives purchaseState 0, and the status key
            // is dropped.
            json.put("purchaseState", STATUS_SUCCESSFUL.equals(json.optString(KEY_STATUS)) ? 1 : 0);
            json.put("productId", productData.getString(MyGamesBillingActivity.EXTRA_PRODUCT_ID));
            json.put("developerPayload", productData.getString(MyGamesBillingActivity.EXTRA_DEVELOPER_PAYLOAD));
            json.remove(KEY_STATUS);
            return json.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
        }
        return null;
    }
}
