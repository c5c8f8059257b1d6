/*
 * Tests billing on the ONE store build through StoreBillingTest's helpers; the static
 * OneStore.paid flag decides whether a purchase completes. A paid purchase must be validated with
 * exactly one BankCheckReceipt request. A later restore must report the same purchase again from
 * the stored validation, without sending a second receipt.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;

import com.gaa.sdk.iap.OneStore;

import games.my.mrgs.billing.MRGSBilling;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MRGSBilling on the ONE store build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OneStoreBillingTest extends StoreBillingTest {

    /**
     * Clears the static flag so a paid test does not leak its state into the next one.
     */
    @After
    public void unpaid() {
        OneStore.paid = false;
    }

    @Test
    public void productsInfoGivesTheCatalogueProductsAndListsUnknownOnesAsInvalid() {
        startApp(MRGSBilling.BILLING_ONE_STORE);
        assertEquals(MRGSBilling.BILLING_ONE_STORE, MRGSBilling.getInstance().getBillingName());
        getProductsInfo(GEMS + "|||" + UNKNOWN);
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + GEMS + "|price=$0.99",
                await("IOSCallLoadingPaymentsResponce"));
        assertEquals(Arrays.asList(UNKNOWN), game.products.getInvalidItems());
    }

    @Test
    public void aPurchaseEndsUnpaid() {
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("IOSCallPaymentFailed: The payment was not completed", await("IOSCallPaymentFailed"));
        // An unpaid purchase never reaches server validation, so no BankCheckReceipt request is
        // counted.
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidPurchaseIsValidatedAcknowledgedAndReportedAndRestoreTakesTheStoredValidation() {
        OneStore.paid = true;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        String purchase = await("IOSCallPaymentSuccessful");
        // The USD value follows the $0.99 catalogue price of GEMS; the 1e-9 delta absorbs
        // floating-point error.
        assertEquals(0.99, game.result.getTransaction().getUsd(), 1e-9);
        assertEquals(1, receipts());

        // the acknowledged purchase stays owned: the restore reports it from the stored validation
        MRGSBilling.getInstance().restoreTransaction();
        // The restore must repeat the exact purchase message, with the same SKU and transaction
        // id. The receipt count staying at 1 shows the validation was not sent again.
        assertEquals(purchase, await("IOSCallPaymentSuccessful"));
        await("restoreCompleted");
        assertEquals(1, receipts());
    }

    private void startAppWithProducts() {
        startApp(MRGSBilling.BILLING_ONE_STORE);
        getProductsInfo(GEMS + "|||" + STARTER_PACK);
        await("IOSCallLoadingPaymentsResponce");
    }
}
