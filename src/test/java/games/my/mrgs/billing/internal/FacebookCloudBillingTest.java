/*
 * Tests MRGSBilling on the Facebook cloud-gaming build with StoreBillingTest's helpers, while the
 * static InAppPurchaseLibrary.paid flag decides whether a purchase is paid. A paid purchase is
 * validated, consumed and reported, so a restore afterwards replays nothing. Two purchases of one
 * SKU made behind the billing's back are restored as one success and one failure, and only the
 * reported purchase is consumed in the library's stored purchases.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBilling;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MRGSBilling on the Facebook cloud-gaming build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FacebookCloudBillingTest extends StoreBillingTest {

    @After
    public void unpaid() {
        // The flag is static; resetting it keeps later tests unpaid unless they set it.
        InAppPurchaseLibrary.paid = false;
    }

    @Test
    public void productsInfoGivesTheCatalogueProductsAndListsUnknownOnesAsInvalid() {
        startApp(MRGSBilling.BILLING_FACEBOOK_CLOUD);
        assertEquals(MRGSBilling.BILLING_FACEBOOK_CLOUD, MRGSBilling.getInstance().getBillingName());
        getProductsInfo(GEMS + "|||" + UNKNOWN);
        // the whole catalogue is given, requested or not
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + GEMS + "|price=$0.99|||productIdentifier="
                + "com.my.evolution.gems_550|price=$4.99|||productIdentifier=" + STARTER_PACK + "|price=$1.99",
                await("IOSCallLoadingPaymentsResponce"));
        // Only the requested SKU the catalogue lacks is listed as invalid.
        assertEquals(Arrays.asList(UNKNOWN), game.products.getInvalidItems());
    }

    @Test
    public void aPurchaseEndsUnpaid() {
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("IOSCallPaymentFailed: The payment was not completed", await("IOSCallPaymentFailed"));
        // The unpaid purchase never reaches the server for a receipt check.
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidPurchaseIsValidatedConsumedAndReportedAndRestoreCompletes() {
        InAppPurchaseLibrary.paid = true;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        await("IOSCallPaymentSuccessful");
        assertEquals(0.99, game.result.getTransaction().getUsd(), 1e-9);
        // One receipt check for the purchase; the restore below adds none.
        assertEquals(1, receipts());

        // a consumed purchase is no longer owned: the restore has nothing to replay
        MRGSBilling.getInstance().restoreTransaction();
        await("restoreCompleted");
        // await removed the purchase's success message, so any success here would come from the
        // restore.
        assertFalse(game.messages.toString().contains("IOSCallPaymentSuccessful"));
        assertEquals(1, receipts());
    }

    @Test
    public void aRestoreOfTwoPurchasesOfOneSkuCompletes() {
        restoreTwoPurchasesOfGems();
        // One of the two purchases is reported as a success and the other as a failure before the
        // restore completes.
        await("IOSCallPaymentSuccessful");
        await("IOSCallPaymentFailed");
        await("restoreCompleted");
    }

    @Test
    public void aRestoreOfTwoPurchasesOfOneSkuConsumesThePurchaseItReports() throws Exception {
        restoreTwoPurchasesOfGems();
        String reported = await("IOSCallPaymentSuccessful");
        // Each stored purchase is consumed exactly when its paymentID ends the reported success
        // message.
        for (Object stored : activity.getSharedPreferences("facebook-cloud-purchases", 0).getAll().values()) {
            JSONObject purchase = new JSONObject((String) stored);
            assertEquals(reported.endsWith("|||" + purchase.getString("paymentID")), purchase.getBoolean("isConsumed"));
        }
    }

    /** Two owned purchases of one SKU, as a purchase left unconsumed leaves them, restored. */
    private void restoreTwoPurchasesOfGems() {
        InAppPurchaseLibrary.paid = true;
        startAppWithProducts();
        // Buys straight through the library, not MRGSBilling, so neither purchase is validated or
        // consumed and both stay owned for the restore.
        InAppPurchaseLibrary.purchase(activity, GEMS, null, response -> { });
        InAppPurchaseLibrary.purchase(activity, GEMS, null, response -> { });
        MRGSBilling.getInstance().restoreTransaction();
    }

    /**
     * Requests both the gems and the starter pack so either can be bought.
     */
    private void startAppWithProducts() {
        startApp(MRGSBilling.BILLING_FACEBOOK_CLOUD);
        getProductsInfo(GEMS + "|||" + STARTER_PACK);
        await("IOSCallLoadingPaymentsResponce");
    }
}
