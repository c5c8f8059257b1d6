/*
 * Shared base for the store billing tests. Before each test it starts a fresh local MRGS server
 * and publishes its URL through MRGSHost.HOST_PROPERTY. startApp then initialises MRGService and
 * installs the chosen store into the MRGSBilling singleton, so tests call billing the way the game
 * does. Game turns each delegate callback into a "kind: details" string, which await picks up by
 * driving the main looper. receipts counts the receipt checks the server has seen. Subclasses must
 * call startApp before any billing call.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * MRGSBilling on a store's build, called as MainActivity calls it. The store is installed as the
 * billing module installs the store of the build's billing type.
 */
abstract class StoreBillingTest {
    static final String APP_ID = "YOUR_MRGS_APP_ID";
    static final String SECRET = "YOUR_MRGS_SECRET";
    static final String GEMS = "com.my.evolution.gems_100";
    static final String STARTER_PACK = "com.my.evolution.starter_pack";
    static final String UNKNOWN = "com.my.evolution.unknown";

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty message list.
     */
    final Game game = new Game();
    Activity activity;

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // Set after start because url() needs the running server. stopServer clears it before
        // stopping the server.
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        MRGSServer.addApp(APP_ID, SECRET);
    }

    @After
    public void stopServer() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    /** As MainApplication.initMRGS and the game's login, on a build of this billing type. */
    void startApp(String billingType, MRGSModuleParams... params) {
        // A bare Activity is enough as the context MRGService is started with.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.service(activity, APP_ID, SECRET, null);
        // Params are keyed by their runtime class, so if two params of the same class are passed,
        // only the last is kept.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();
        for (MRGSModuleParams param : params) {
            modulesParams.put(param.getClass(), param);
        }
        // The cast is needed because setBase lives on BillingWrapper. The order follows the
        // billing module's startup: install the store, call onStart, connect, then set the
        // delegate.
        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
        billing.setBase(MRGSBillingModule.createStore(billingType, modulesParams));
        billing.onStart();
        billing.startConnection();
        MRGSBilling.getInstance().setDelegate(game);
        // This user id is the userId the MyGames page URL must carry.
        MRGSUsers.getInstance().setUserId("player-1");
    }

    /** As MainActivity.getProductsInfo. */
    static void getProductsInfo(String skus) {
        // Products default to the "noncons" type.
        getProductsInfo(skus, "noncons");
    }

    static void getProductsInfo(String skus, String type) {
        MRGSBillingEntities.MRGSBankProductsRequest bankProducts = new MRGSBillingEntities.MRGSBankProductsRequest();
        // split takes a regex, so the pipes are escaped; "a|||b" gives [a, b]. The result is
        // wrapped in a new ArrayList.
        bankProducts.add(new ArrayList<>(Arrays.asList(skus.split("\\|\\|\\|"))), type);
        MRGSBilling.getInstance().requestProductsInfo(bankProducts);
    }

    static int receipts() {
        int receipts = 0;
        for (MRGSServer.Request request : MRGSServer.received()) {
            // Counts every request whose action is BankCheckReceipt, whatever the server answered.
            receipts += "BankCheckReceipt".equals(request.action()) ? 1 : 0;
        }
        return receipts;
    }

    /** Takes the first message of this kind, letting the main thread run until it comes. */
    String await(String kind) {
        // Up to 3000 rounds of idling plus a 10 ms sleep, about 30 s or more, which gives
        // background work time to post its callbacks to the main looper.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : game.messages) {
                // The colon is part of the match, so kind "cancelled" matches "cancelled: sku".
                // The message is removed so a second await of the same kind needs a second
                // message. Returning straight after remove ends the iteration, so the list is not
                // iterated after it changes.
                if (message.startsWith(kind + ":")) {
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
        // On timeout the failure lists every message not yet taken.
        fail("no " + kind + " in " + game.messages);
        return null;
    }

    /** Does what MainActivity's billing callbacks do. */
    static final class Game implements MRGSBillingDelegate {
        final List<String> messages = new ArrayList<>();
        MRGSBillingEntities.MRGSBankProductsResponse products;
        MRGSBillingEntities.MRGSBankPurchaseResult result;

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            products = response;
            List<String> info = new ArrayList<>();
            for (MRGSBillingProduct item : response.getValidItems()) {
                info.add(String.format("productIdentifier=%s|price=%s", item.getSku(), item.getPrice()));
            }
            // A null comparator sorts in natural string order, so the message does not depend on
            // the order the store returns items in.
            info.sort(null);
            // If no item is valid, the message is the prefix alone, with nothing after the colon
            // and space.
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
            result = purchaseResult;
            messages.add("cancelled: " + purchaseResult.getProductId());
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
            messages.add("pending: " + purchaseResult.getProductId());
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            // The trailing colon lets await("restoreCompleted") match this message.
            messages.add("restoreCompleted:");
        }
    }
}
