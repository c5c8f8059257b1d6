package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

/**
 * Hears the MRGS server's answer to a purchase's receipt (BankCheckReceipt); data is the request
 * as it was queued.
 */
public interface BillingRequestListener {

    void requestSuccess(ValidationResult result, MRGSMap data);

    /** sku: the product whose receipt was checked (the request's "sq"). */
    void requestFail(int errorCode, String errorMessage, String sku, MRGSMap data);
}
