/*
 * Acts as the single public billing object and forwards every call to the current base
 * implementation. The base starts as a DefaultBilling and is replaced through setBase, while the
 * delegate is kept here so that setDelegate and setBase both push it to whichever base is current.
 * Calls from the optional interfaces Startable, ConnectionStarter and BillingRequestListener reach
 * the base only when it implements them, and are otherwise dropped without notice.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.ValidationResult;

import java.util.List;

/**
 *  Roles:
 *  <ul>
 *      <li>Works as a facade, wrapping an appropriate billing implementation</li>
 *      <li>Controls billing implementation life-cycle</li>
 *  </ul>
 */
public final class BillingWrapper extends MRGSBilling implements BillingRequestListener, ConnectionStarter, Startable {

    /**
     * Placeholder until setBase runs; isInitialised reports false while it is still a
     * DefaultBilling.
     */
    private MRGSBilling base = new DefaultBilling();
    /**
     * Kept so that a base installed later gets the same delegate; null until setDelegate is
     * called.
     */
    private MRGSBillingDelegate delegate;

    public void autoRestoreTransactions(boolean autoRestore) {
        base.autoRestoreTransactions(autoRestore);
    }

    public void buyItem(String productId) {
        base.buyItem(productId);
    }

    public void buyItem(String productId, String developerPayload) {
        base.buyItem(productId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest mrgsBankPurchaseRequest) {
        base.buyItem(mrgsBankPurchaseRequest);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    /**
     * The cast is unchecked: asking for a type the base is not still compiles, then fails with
     * ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends MRGSBilling> T getBase() {
        return (T) base;
    }

    public String getBillingName() {
        return base.getBillingName();
    }

    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    /**
     * True only after setBase has installed something other than a DefaultBilling.
     */
    boolean isInitialised() {
        return base != null && !(base instanceof DefaultBilling);
    }

    public void onStart() {
        if (base instanceof Startable)
            ((Startable) base).onStart();
    }

    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestFail(int errorCode, String errorMessage, String requestName, MRGSMap data) {
        if (base instanceof BillingRequestListener)
            ((BillingRequestListener) base).requestFail(errorCode, errorMessage, requestName, data);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest mrgsBankProductsRequest) {
        base.requestProductsInfo(mrgsBankProductsRequest);
    }

    @Override
    public void requestSuccess(ValidationResult result, MRGSMap data) {
        if (base instanceof BillingRequestListener)
            ((BillingRequestListener) base).requestSuccess(result, data);
    }

    public void restoreTransaction() {
        base.restoreTransaction();
    }

    /**
     * Swapping the base carries over the delegate, but no other state.
     */
    public void setBase(MRGSBilling base) {
        // The field is replaced before the delegate is pushed, so the new base gets a delegate set
        // earlier, and the old base keeps whatever it had.
        this.base = base;
        base.setDelegate(delegate);
    }

    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
        base.setDelegate(delegate);
    }

    public void startConnection() {
        if (base instanceof ConnectionStarter)
            ((ConnectionStarter) base).startConnection();
    }

}
