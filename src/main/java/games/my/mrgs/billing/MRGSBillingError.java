/*
 * Builds each MRGSError the billing code reports. The store-named factories and MRGSBillingError
 * pass the caller's code through untouched, and the lower-case names only forward to them. The
 * helpers with fixed codes pick the MRGS code themselves and add a text that tells the developer
 * what to do.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * The billing errors. MRGS codes: 0 the user cancelled, 1 a runtime condition (no activity, no
 * user, a failed store call), 3 bad input (unknown product), 4 the server was not reached, 5 the
 * server refused the purchase. A store's own errors keep the store's response code.
 */
public final class MRGSBillingError {

    private MRGSBillingError() {
    }

    /**
     * Takes any code; the caller chooses it from the MRGS codes listed above.
     */
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError GoogleBillingError(int responseCode, String text) {
        return new MRGSError(responseCode, text);
    }

    public static MRGSError google(int responseCode, String text) {
        return GoogleBillingError(responseCode, text);
    }

    public static MRGSError HuaweiError(int returnCode, String text) {
        return new MRGSError(returnCode, text);
    }

    public static MRGSError huawei(int returnCode, String text) {
        return HuaweiError(returnCode, text);
    }

    public static MRGSError SamsungError(int errorCode, String text) {
        return new MRGSError(errorCode, text);
    }

    public static MRGSError OneStoreError(int responseCode, String text) {
        return new MRGSError(responseCode, text);
    }

    public static MRGSError facebookError(int errorCode, String text) {
        return new MRGSError(errorCode, text);
    }

    public static MRGSError facebook(int errorCode, String text) {
        return facebookError(errorCode, text);
    }

    public static MRGSError MyGamesBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    /**
     * Code 1 with the caller's text, as DefaultBilling uses for every request made before a store
     * exists.
     */
    public static MRGSError innerError(String text) {
        return new MRGSError(1, text);
    }

    public static MRGSError unknownUser() {
        return new MRGSError(1, "Couldn't find the current user: set one with MRGSUsers before buying.");
    }

    /**
     * Code 3, with the sku in the text, e.g. "Unknown product: gems_100. Request it with
     * MRGSBilling#requestProductsInfo first."
     */
    public static MRGSError unknownProduct(String sku) {
        return new MRGSError(3, "Unknown product: " + sku + ". Request it with MRGSBilling#requestProductsInfo first.");
    }

    public static MRGSError unreachableServer(String text) {
        return new MRGSError(4, "Couldn't reach the MRGS server: " + text);
    }

    public static MRGSError validationFailed(String text) {
        return new MRGSError(5, "The purchase didn't pass validation: " + text);
    }
}
