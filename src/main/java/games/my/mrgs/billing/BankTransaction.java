/*
 * Holds one store purchase as an MRGSBankTransaction, built either from a Play Billing Purchase or
 * from an Amazon PurchaseResponse by the two static fromPurchase factories. Each factory fills
 * only what its store result carries: the transaction id, the raw store JSON and the purchase
 * time, plus signature and quantity on the Play path. The USD amount, the sandbox flag and the
 * three first-purchase flags stay at 0 or false from both factories and are set only afterwards
 * through the public setters.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;

public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    private boolean isFirstForApplication;
    private boolean isFirstForDevice;
    private boolean isFirstForUser;
    private long originalPurchaseTime;
    /**
     * Starts at 1 because the Amazon factory never sets quantity, so its transactions report one
     * unit.
     */
    private int quantity = 1;
    private String rawStoreResult;
    private boolean isSandbox;
    private String signature;
    private String transactionId;
    private double usd;

    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = getTransactionId(purchase);
        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();
        transaction.originalPurchaseTime = purchase.getPurchaseTime();
        return transaction;
    }

    /**
     * Picks the id from three cases in order. Only the first SKU of the purchase is read, and
     * get(0) throws if that list is empty. When the order id is empty, the id is an MD5 of product
     * id, purchase time and purchase token joined with no separator, so the same purchase hashes
     * to the same id on every call. Otherwise the store's order id is returned as is.
     */
    public static String getTransactionId(Purchase purchase) {
        String productId = purchase.getSkus().get(0);
        // static test product ids get a generated unique transaction id
        if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            String id = productId + purchase.getPurchaseTime() + purchase.getPurchaseToken();
            return MRGS.md5(id);
        }
        return purchase.getOrderId();
    }

    @Override
    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public double getUsd() {
        return usd;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    @Override
    public boolean isSandbox() {
        return isSandbox;
    }

    public void setFirstForApplication(boolean firstForApplication) {
        isFirstForApplication = firstForApplication;
    }

    public void setFirstForDevice(boolean firstForDevice) {
        isFirstForDevice = firstForDevice;
    }

    public void setFirstForUser(boolean firstForUser) {
        isFirstForUser = firstForUser;
    }

    public void setOriginalPurchaseTime(long originalPurchaseTime) {
        this.originalPurchaseTime = originalPurchaseTime;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    public void setSandbox(boolean sandbox) {
        isSandbox = sandbox;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUsd(double usd) {
        this.usd = usd;
    }

    /**
     * On the Amazon path the receipt id becomes the transaction id and the receipt's JSON the raw
     * result, while signature stays null and quantity stays 1. A missing purchase date is stored
     * as 0 rather than failing.
     */
    public static BankTransaction fromPurchase(PurchaseResponse response) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = response.getReceipt().getReceiptId();
        transaction.rawStoreResult = response.getReceipt().toJSON().toString();
        Date purchaseDate = response.getReceipt().getPurchaseDate();
        transaction.setOriginalPurchaseTime(purchaseDate != null ? purchaseDate.getTime() : 0);
        return transaction;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }
}
