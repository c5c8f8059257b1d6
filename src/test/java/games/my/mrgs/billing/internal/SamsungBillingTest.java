/*
 * Tests billing on the Samsung build, where startApp gets no module params and the static
 * GalaxyStore.paid flag decides the purchase outcome. A products request returns every catalogue
 * item, whichever SKUs were asked for. A paid purchase is validated once and then consumed, so a
 * later restore reports no purchase and sends no receipt.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.samsung.android.sdk.iap.lib.GalaxyStore;

import games.my.mrgs.billing.MRGSBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MRGSBilling on the Samsung build, whose app gives MRGService no Samsung billing params. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SamsungBillingTest extends StoreBillingTest {

    @After
    public void unpaid() {
        GalaxyStore.paid = false;
    }

    @Test
    public void productsInfoGivesAllTheCatalogueItems() {
        startSamsung();
        assertEquals(MRGSBilling.BILLING_SAMSUNG, MRGSBilling.getInstance().getBillingName());
        // Only GEMS is requested, yet all three items come back. Game sorts them, so the order is
        // fixed: gems_100, gems_550, starter_pack.
        getProductsInfo(GEMS);
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + GEMS + "|price=$0.99|||productIdentifier=com.my.evolution.gems_550|price=$4.99|||productIdentifier="
                + STARTER_PACK + "|price=$1.99", await("IOSCallLoadingPaymentsResponce"));
    }

    @Test
    public void aPaymentEndsUnpaid() {
        startSamsungWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("IOSCallPaymentFailed: Error The payment was not completed. loading products info from Samsung Store. -1002",
                await("IOSCallPaymentFailed"));
        // A failed payment must not trigger server validation.
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidPurchaseIsValidatedReportedAndConsumedSoRestoreFindsNothingLeft() {
        GalaxyStore.paid = true;
        startSamsungWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        await("IOSCallPaymentSuccessful");
        assertEquals(0.99, game.result.getTransaction().getUsd(), 1e-9);
        assertEquals(1, receipts());

        MRGSBilling.getInstance().restoreTransaction();
        await("restoreCompleted");
        // The purchase's own success message was already removed by await, so any
        // IOSCallPaymentSuccessful still in messages would have come from the restore.
        assertFalse(game.messages.toString().contains("IOSCallPaymentSuccessful"));
        assertEquals(1, receipts());
    }

    @Test
    public void anUnknownProductIsNotBought() {
        GalaxyStore.paid = true;
        startSamsungWithProducts();
        MRGSBilling.getInstance().buyItem(UNKNOWN);
        // Even with paid set, a SKU outside the catalogue fails, and the error text names the SKU.
        assertEquals("IOSCallPaymentFailed: Invalid SKU: " + UNKNOWN, await("IOSCallPaymentFailed"));
        assertEquals(3, game.result.getError().getErrorCode());
    }

    private void startSamsung() {
        // No MRGSModuleParams are passed, so createStore receives an empty map.
        startApp(MRGSBilling.BILLING_SAMSUNG);
    }

    private void startSamsungWithProducts() {
        startSamsung();
        getProductsInfo(GEMS);
        await("IOSCallLoadingPaymentsResponce");
    }
}
