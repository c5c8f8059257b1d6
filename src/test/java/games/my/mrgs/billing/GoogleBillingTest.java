/*
 * Robolectric tests that drive MRGSBilling on the Google build through the calls a game makes,
 * against a local MRGSServer and a Play store whose outcome is set through the static
 * PlayStore.answer. Before each test the server starts and the app is registered with it. Each
 * test then starts MRGService with an activity, sets the Game delegate and the user, requests
 * products, and buys or restores. The delegate turns each callback into a text message in a shared
 * list, and await idles the main looper and polls that list until a message of the wanted kind
 * arrives, removing it so a second await for the same kind waits for a new one. After each test
 * the store answer goes back to UNPAID, the host property is cleared and the server stops.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.BillingHandlers;
import games.my.mrgs.server.MRGSServer;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MRGSBilling on the Google build, called as MainActivity calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleBillingTest {
    /**
     * Registered with the server in startServer and passed to MRGService.service in startApp, so
     * both places must use the same pair.
     */
    private static final String APP_ID = "YOUR_MRGS_APP_ID";
    private static final String SECRET = "YOUR_MRGS_SECRET";
    /**
     * Every product request in this class asks for this SKU, so it is the one the billing knows
     * when buying.
     */
    private static final String GEMS = "com.my.evolution.gems_100";
    /**
     * Never requested, so buying it fails with an invalid SKU error of code 3.
     */
    private static final String UNKNOWN = "com.my.evolution.unknown";

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * message list and no stored result.
     */
    private final Game game = new Game();

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // The server's url is only known once it has started, so the property is set after start
        // and before MRGService is started in any test.
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        MRGSServer.addApp(APP_ID, SECRET);
    }

    @After
    public void stopServer() {
        // PlayStore.answer is static and would otherwise carry a PAID or PENDING answer into the
        // next test.
        PlayStore.answer = PlayStore.Answer.UNPAID;
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void beforeTheStartNoStoreAnswersAndTheDelegateStaysForTheStore() {
        // as in a new process, where no store is installed yet
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(new DefaultBilling());
        // The delegate is set before MRGService starts; the products response after startApp shows
        // the billing kept it once the store was chosen.
        MRGSBilling.getInstance().setDelegate(game);
        getProductsInfo(GEMS);
        assertEquals("productsError: MRGSBilling: no store yet, MRGService is not started.", await("productsError"));

        startApp();
        assertEquals(MRGSBilling.BILLING_GOOGLE, MRGSBilling.getInstance().getBillingName());
        getProductsInfo(GEMS);
        await("IOSCallLoadingPaymentsResponce");
    }

    @Test
    public void aPaidPurchaseIsValidatedAcknowledgedReportedAndFinished() throws Exception {
        // Registers the Play store's own license key, so the server's signature check of the
        // purchase passes, unlike the random key in the validation-failure test.
        BillingHandlers.addPlayKey(APP_ID, PlayStore.licenseKey());
        PlayStore.answer = PlayStore.Answer.PAID;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);

        // The success message is the SKU, then "|||", then the transaction id.
        assertTrue(await("IOSCallPaymentSuccessful").startsWith("IOSCallPaymentSuccessful: " + GEMS + "|||"));
        JSONObject purchase = storedPurchase();
        assertTrue(purchase.getBoolean("acknowledged"));
        assertEquals(purchase.getString("orderId"), game.result.getTransaction().getTransactionId());
        assertEquals(0.99, game.result.getTransaction().getUsd(), 1e-9);
        assertTrue(game.result.getTransaction().isSandbox());
        // Exactly one BankCheckReceipt request reached the server for this purchase.
        assertEquals(1, receipts());

        String transaction = game.result.getTransaction().getTransactionId();
        MRGSBilling.getInstance().notifyMRGSAboutConsume(MRGSBilling.BILLING_GOOGLE, transaction);
        // The server records the finish asynchronously, so this polls every 10 ms for up to 3000
        // rounds, about 30 seconds, and stops as soon as the transaction shows up.
        for (int i = 0; i < 3000 && !BillingHandlers.finished(APP_ID).containsKey(transaction); i++) {
            Thread.sleep(10);
        }
        assertEquals(MRGSBilling.BILLING_GOOGLE, BillingHandlers.finished(APP_ID).get(transaction));
    }

    @Test
    public void restoreReplaysTheOwnedPurchasesAndCompletes() {
        BillingHandlers.addPlayKey(APP_ID, PlayStore.licenseKey());
        PlayStore.answer = PlayStore.Answer.PAID;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        await("IOSCallPaymentSuccessful");

        MRGSBilling.getInstance().restoreTransaction();
        assertTrue(await("IOSCallPaymentSuccessful").startsWith("IOSCallPaymentSuccessful: " + GEMS));
        await("restoreCompleted");
        // the purchase was validated once: the restore takes the stored validation
        assertEquals(1, receipts());
    }

    @Test
    public void aCancelledPurchaseFailsWithCodeZero() {
        // A cancel from the store reaches the delegate through onReceiveFailedPurchase with error
        // code 0, not through onReceiveCancelledPurchase.
        PlayStore.answer = PlayStore.Answer.CANCELED;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("IOSCallPaymentFailed: User canceled purchase", await("IOSCallPaymentFailed"));
        assertEquals(0, game.result.getError().getErrorCode());
    }

    @Test
    public void aPendingPurchaseIsReportedAndNotValidated() {
        PlayStore.answer = PlayStore.Answer.PENDING;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);
        assertEquals("pending: " + GEMS, await("pending"));
        // A pending purchase is never sent to the server as a BankCheckReceipt.
        assertEquals(0, receipts());
    }

    @Test
    public void anUnknownProductIsNotBought() {
        PlayStore.answer = PlayStore.Answer.PAID;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(UNKNOWN);
        assertEquals("IOSCallPaymentFailed: Invalid SKU: " + UNKNOWN, await("IOSCallPaymentFailed"));
        assertEquals(3, game.result.getError().getErrorCode());
    }

    @Test
    public void aPurchaseThatFailsValidationIsNeitherAcknowledgedNorReportedPaid() throws Exception {
        // A fresh random 1024-bit RSA key cannot match the key the store signs with, so the server
        // rejects the signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        BillingHandlers.addPlayKey(APP_ID, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        PlayStore.answer = PlayStore.Answer.PAID;
        startAppWithProducts();
        MRGSBilling.getInstance().buyItem(GEMS);

        assertEquals("IOSCallPaymentFailed: the purchase's signature doesn't match", await("IOSCallPaymentFailed"));
        assertEquals(5, game.result.getError().getErrorCode());
        // The failed validation leaves the purchase held by the store unacknowledged.
        assertFalse(storedPurchase().getBoolean("acknowledged"));
        // await removed no success message here, so any success callback would still be in the
        // list.
        assertFalse(game.messages.toString().contains("IOSCallPaymentSuccessful"));
    }

    /** As MainApplication.initMRGS and the game's login: MRGService, the billing delegate, the user. */
    private void startApp() {
        // setup() runs the activity through create, start and resume, giving MRGService a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.service(activity, APP_ID, SECRET, null);
        MRGSBilling.getInstance().setDelegate(game);
        // The user id is set before any purchase, as the game does after login.
        MRGSUsers.getInstance().setUserId("player-1");
    }

    /**
     * Buys only after the products response has arrived, so the requested SKU is known to the
     * billing.
     */
    private void startAppWithProducts() {
        startApp();
        getProductsInfo(GEMS);
        await("IOSCallLoadingPaymentsResponce");
    }

    /** As MainActivity.getProductsInfo. */
    private static void getProductsInfo(String skus) {
        MRGSBillingEntities.MRGSBankProductsRequest bankProducts = new MRGSBillingEntities.MRGSBankProductsRequest();
        // split takes a regex, so the pipes are escaped; "a|||b" gives ["a", "b"], and every SKU
        // is requested as "noncons".
        bankProducts.add(new ArrayList<>(Arrays.asList(skus.split("\\|\\|\\|"))), "noncons");
        MRGSBilling.getInstance().requestProductsInfo(bankProducts);
    }

    private static int receipts() {
        int receipts = 0;
        for (MRGSServer.Request request : MRGSServer.received()) {
            // Counts receipt checks across every request the server has received since it started
            // for this test.
            receipts += "BankCheckReceipt".equals(request.action()) ? 1 : 0;
        }
        return receipts;
    }

    /** The one purchase that the Play store stand-in holds for the user. */
    private static JSONObject storedPurchase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the first value in the preferences file, so it expects exactly one stored
        // purchase; mode 0 is MODE_PRIVATE.
        return new JSONObject((String) context.getSharedPreferences("play-billing-purchases", 0).getAll().values().iterator().next());
    }

    /** Takes the first message of this kind, letting the main thread run until it comes. */
    private String await(String kind) {
        // Up to 3000 rounds with a 10 ms sleep, about 30 seconds before the test fails.
        for (int i = 0; i < 3000; i++) {
            // Runs the tasks queued on the main looper, where billing callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : game.messages) {
                // Matching on kind plus ":" keeps a kind from matching a longer kind that starts
                // with the same text.
                if (message.startsWith(kind + ":")) {
                    // Returning right after the removal ends the iteration, so the list is not
                    // walked again after it changed.
                    game.messages.remove(message);
                    return message;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + kind + " in " + game.messages);
        // fail always throws; the return only satisfies the compiler.
        return null;
    }

    /** Does what MainActivity's billing callbacks do; the ones MainActivity leaves empty are noted. */
    private static final class Game implements MRGSBillingDelegate {
        final List<String> messages = new ArrayList<>();
        /**
         * Kept so tests can read the invalid items of the last products response.
         */
        MRGSBillingEntities.MRGSBankProductsResponse products;
        /**
         * Holds the last successful or failed purchase, whichever came last.
         */
        MRGSBillingEntities.MRGSBankPurchaseResult result;

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            products = response;
            List<String> info = new ArrayList<>();
            for (MRGSBillingProduct item : response.getValidItems()) {
                info.add(String.format("productIdentifier=%s|localizedCurrencyCode=%s|price=%s", item.getSku(), item.getCurrency(), item.getPrice()));
            }
            // Valid items are joined with "|||"; with none the message ends right after the colon.
            messages.add("IOSCallLoadingPaymentsResponce: " + String.join("|||", info));
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            messages.add("productsError: " + response.getError().getErrorText());
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            result = purchaseResult;
            messages.add("IOSCallPaymentSuccessful: " + purchaseResult.getPurchaseItem().getSku() + "|||"
                    + purchaseResult.getTransaction().getTransactionId());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            result = purchaseResult;
            messages.add("IOSCallPaymentFailed: " + purchaseResult.getError().getErrorText());
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            // Uses the product id, since nothing here reads an item or an error from the result.
            messages.add("cancelled: " + purchaseResult.getProductId());
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            messages.add("pending: " + purchaseResult.getProductId());
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            messages.add("restoreCompleted:");
        }
    }
}
