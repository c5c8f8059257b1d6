// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which needs the Amazon Appstore.
package com.amazon.device.iap.model;

/** The answer to a purchase: its receipt. */
public final class PurchaseResponse {
    private final Receipt receipt;

    public PurchaseResponse(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
