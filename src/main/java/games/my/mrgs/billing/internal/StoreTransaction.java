package games.my.mrgs.billing.internal;

/** A store's purchase as the store hands it over: its ids, payload and how to verify it. */
public abstract class StoreTransaction {

    public abstract String getDeveloperPayload();

    public abstract String getSku();

    public abstract String getProductId();

    public abstract String getPaymentId();

    public abstract String getTransactionId();

    public abstract String getVerifyUrl();

    public abstract boolean isConsumable();
}
