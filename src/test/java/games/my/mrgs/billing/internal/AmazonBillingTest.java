/*
 * Tests MRGSBilling on the Amazon build with the helpers, delegate and server from
 * StoreBillingTest, while the static Appstore.paid flag decides whether a purchase is paid.
 * Products come from the store's catalogue, and a paid consumable is validated once and then
 * leaves nothing for a restore, while a restored entitlement is validated again.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.device.iap.Appstore;

import games.my.mrgs.billing.MRGSBilling;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MRGSBilling on the Amazon build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmazonBillingTest extends StoreBillingTest {

    @After
    public void unpaid() {
        // The flag is static, so a paid outcome would otherwise carry into the next test.
        Appstore.paid = false;
    }

    @Test
    public void productsInfoGivesTheCatalogueProductsAndListsUnknownOnesAsInvalid() {
        startApp(MRGSBilling.BILLING_AMAZON);
        assertEquals(MRGSBilling.BILLING_AMAZON, MRGSBilling.getInstance().getBillingName());
        getProductsInfo(GEMS + "|||" + UNKNOWN);
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + GEMS + "|price=$0.99",
                await("IOSCallLoadingPaymentsResponce"));
        // A requested SKU the catalogue lacks comes back among the invalid items.
        assertEquals(Arrays.asList(UNKNOWN), game.products.getInvalidItems());
    }

    @Test
    public void aPurchaseEndsUnpaid() {
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("IOSCallPaymentFailed: [Billing] Failed", await("IOSCallPaymentFailed"));
        // An unpaid purchase never reaches the server for a receipt check.
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidPurchaseIsValidatedFulfilledAndReportedAndRestoreFindsNothingLeft() {
        Appstore.paid = true;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        await("IOSCallPaymentSuccessful");
        assertEquals(0.99, game.result.getTransaction().getUsd(), 1e-9);
        assertEquals(1, receipts());

        // a fulfilled consumable is no longer among the user's receipts
        MRGSBilling.getInstance().restoreTransaction();
        await("restoreCompleted");
        // The first success was removed by await, so any success left here would have come from
        // the restore.
        assertFalse(game.messages.toString().contains("IOSCallPaymentSuccessful"));
        assertEquals(1, receipts());
    }

    @Test
    public void restoreValidatesTheEntitlementsAgainAndCompletes() {
        Appstore.paid = true;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(STARTER_PACK);
        String purchase = await("IOSCallPaymentSuccessful");

        MRGSBilling.getInstance().restoreTransaction();
        assertEquals(purchase, await("IOSCallPaymentSuccessful"));
        await("restoreCompleted");
        // The restore checks the entitlement's receipt again, making two receipt checks in all.
        assertEquals(2, receipts());
    }

    /**
     * Both the consumable and the starter pack are requested so either can be bought.
     */
    private void startAppWithProducts() {
        startApp(MRGSBilling.BILLING_AMAZON);
        getProductsInfo(GEMS + "|||" + STARTER_PACK);
        await("IOSCallLoadingPaymentsResponce");
    }
}
