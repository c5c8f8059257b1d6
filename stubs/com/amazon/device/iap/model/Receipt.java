// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which needs the Amazon Appstore.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** A purchase's receipt. */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /** Receipts here are never cancelled. */
    public boolean isCanceled() {
        return false;
    }

    public Date getCancelDate() {
        return null;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                    .put("purchaseDate", purchaseDate == null ? null : purchaseDate.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
