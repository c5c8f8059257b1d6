/*
 * Tests MRGSBilling on the Huawei build with StoreBillingTest's helpers, while the static
 * HuaweiStore.paid flag decides whether a purchase is paid. A purchase goes through a proxy
 * activity that starts a payment screen for a result; Robolectric only records started activities,
 * so pay() builds each one and hands the screen's result back to the proxy. Products are asked for
 * with a type, and a catalogue product of another type counts as invalid. A paid non-consumable is
 * restored from its stored validation without a new receipt check, a consumable is consumed so
 * nothing is left to restore, and an account change after validation makes the acknowledgement
 * fail.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.iap.HuaweiPayActivity;
import com.huawei.hms.iap.HuaweiStore;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** MRGSBilling on the Huawei build (billing/HuaweiBilling with its proxy activity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HuaweiBillingTest extends StoreBillingTest {

    @After
    public void unpaid() {
        // The paid flag is static, so it is reset for the next test.
        HuaweiStore.paid = false;
    }

    @Test
    public void productsInfoGivesTheCatalogueProductsOfTheRequestedTypeAndListsOthersAsInvalid() {
        startApp(MRGSBilling.BILLING_HUAWEI);
        assertEquals(MRGSBilling.BILLING_HUAWEI, MRGSBilling.getInstance().getBillingName());
        // Only the starter pack matches the requested type; the gems and the unknown SKU come back
        // as invalid.
        getProductsInfo(STARTER_PACK + "|||" + GEMS + "|||" + UNKNOWN);
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + STARTER_PACK + "|price=$1.99",
                await("IOSCallLoadingPaymentsResponce"));
        // the gems are consumables, not non-consumables as asked
        assertEquals(new HashSet<>(Arrays.asList(GEMS, UNKNOWN)), new HashSet<>(game.products.getInvalidItems()));
    }

    @Test
    public void aPurchaseEndsUnpaid() {
        startHuawei(STARTER_PACK, "noncons");
        MRGSBilling.getInstance().buyItem(STARTER_PACK);
        // The purchase only finishes once the proxy and payment activities have run.
        pay();
        assertEquals("IOSCallPaymentFailed: The payment was not completed.", await("IOSCallPaymentFailed"));
        // An unpaid payment fails with error code -1 and no receipt is checked.
        assertEquals(-1, game.result.getError().getErrorCode());
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidNonConsumableIsValidatedReportedAndRestoredFromItsStoredValidation() {
        HuaweiStore.paid = true;
        startHuawei(STARTER_PACK, "noncons");
        MRGSBilling.getInstance().buyItem(STARTER_PACK);
        pay();
        String purchase = await("IOSCallPaymentSuccessful");
        assertEquals(1.99, game.result.getTransaction().getUsd(), 1e-9);
        assertEquals(1, receipts());

        MRGSBilling.getInstance().restoreTransaction();
        assertEquals(purchase, await("IOSCallPaymentSuccessful"));
        await("restoreCompleted");
        // The restore reuses the stored validation, so the receipt count stays at one.
        assertEquals(1, receipts());
    }

    @Test
    public void aPaidConsumableIsValidatedConsumedAndReportedSoRestoreFindsNothingLeft() {
        HuaweiStore.paid = true;
        // Requested as "cons" so the gems load as a valid consumable.
        startHuawei(GEMS, "cons");
        MRGSBilling.getInstance().buyItem(GEMS);
        pay();
        await("IOSCallPaymentSuccessful");
        assertEquals(1, receipts());

        MRGSBilling.getInstance().restoreTransaction();
        await("restoreCompleted");
        assertFalse(game.messages.toString().contains("IOSCallPaymentSuccessful"));
    }

    @Test
    public void aValidatedPurchaseThatTheAccountNoLongerOwnsIsReportedAsFailed() {
        HuaweiStore.paid = true;
        startHuawei(STARTER_PACK, "noncons");
        MRGSBilling.getInstance().buyItem(STARTER_PACK);
        pay();
        // another HUAWEI ID signs in on the device while the receipt is checked
        activity.getSharedPreferences("huawei-appgallery", 0).edit().putString("account", "other").commit();
        assertEquals("IOSCallPaymentFailed: acknowledgeBoughtItemAsync, failed: purchase is not owned", await("IOSCallPaymentFailed"));
        // The receipt was still checked once; the failure comes at the acknowledgement step.
        assertEquals(1, receipts());
    }

    private void startHuawei(String sku, String type) {
        startApp(MRGSBilling.BILLING_HUAWEI);
        getProductsInfo(sku, type);
        await("IOSCallLoadingPaymentsResponce");
    }

    /** Android's part: runs the proxy activity that the store starts and the payment screen it starts for a result. */
    private void pay() {
        Intent proxyIntent = null;
        // Idles the main looper up to 1000 times until the store has started the proxy activity
        // from the game's activity.
        for (int i = 0; i < 1000 && proxyIntent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            proxyIntent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(proxyIntent);
        // Builds the proxy from the recorded intent, since Robolectric does not launch started
        // activities by itself.
        Activity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult payment = shadowOf(proxy).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(HuaweiPayActivity.class, payment.intent).setup().get();
        // Feeds the payment screen's result code and intent back to the proxy, as Android would
        // deliver the activity result.
        shadowOf(proxy).receiveResult(payment.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
