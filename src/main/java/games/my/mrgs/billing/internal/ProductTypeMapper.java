/*
 * Translates the SDK's product type strings into the integer price type set on Huawei purchase
 * requests.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;

public class ProductTypeMapper {
    private static final String TAG = "ProductTypeMapper";

    // Maps a product type to the HUAWEI IAP price type code.
    public static int toProductTypeCode(String productType) {
        switch (productType) {
            case "cons":
                return 0;
            case "noncons":
                return 1;
            case "subs":
                return 2;
            // Unknown types are logged and return -1 instead of throwing; a null type throws
            // NullPointerException from the string switch.
            default:
                MRGSLog.d(TAG + " unknown product type: " + productType);
                return -1;
        }
    }
}
