/*
 * Tests the MyGames purchase flow end to end. startApp installs the MyGames store and products
 * come from the local MRGS server. A purchase then launches MyGamesBillingActivity, and the test
 * drives its WebView: payOnThePage fetches the loaded URL itself and hands the server's answer to
 * the JavaScript interface registered as "MRGSBilling", as the page's script would. Whether that
 * answer reports a payment depends on the static myGamesPaid flag, which unpaid() clears after
 * each test. Outcomes are read as Game messages through await.
 */
package games.my.mrgs.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.R;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.server.MRGSServer;
import games.my.mrgs.server.OneStoreFacebookMyGamesHandlers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * MRGSBilling on the MyGames build: the products come from the MyGames market (MRGS server
 * stand-in); the test plays the payment page's part through the bridge the page calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyGamesBillingTest extends StoreBillingTest {
    private static final String MYGAMES = "mygames";

    /**
     * Runs after every test, so a paid test cannot make a later test's purchase succeed through
     * the shared static flag.
     */
    @After
    public void unpaid() {
        OneStoreFacebookMyGamesHandlers.myGamesPaid = false;
    }

    @Test
    public void productsInfoGivesTheMarketProductsAndListsUnknownOnesAsInvalid() {
        startApp(MYGAMES);
        assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        // SKUs are joined with "|||" because getProductsInfo splits on it. UNKNOWN is not in the
        // market, so it must come back in getInvalidItems and not in the products message.
        getProductsInfo(GEMS + "|||" + UNKNOWN);
        assertEquals("IOSCallLoadingPaymentsResponce: productIdentifier=" + GEMS + "|price=$0.99",
                await("IOSCallLoadingPaymentsResponce"));
        assertEquals(Arrays.asList(UNKNOWN), game.products.getInvalidItems());
    }

    @Test
    public void anUnpaidPurchaseKeepsThePageOpenAndFailsWhenTheUserClosesIt() throws Exception {
        ActivityController<MyGamesBillingActivity> page = buyOnThePage(GEMS);
        Toolbar toolbar = page.get().findViewById(R.id.toolbar);
        assertEquals("MyGames Market", toolbar.getTitle());
        String url = shadowOf((WebView) page.get().findViewById(R.id.web_view)).getLastLoadedUrl();
        // The URL must be the market path for this SKU followed directly by the query string.
        assertTrue(url, url.startsWith(MRGSServer.url() + "mygames/market/" + GEMS + "?"));
        // Each parameter is matched with an ampersand on both sides, so only a whole parameter in
        // the middle of the query counts, not a prefix of a longer value.
        assertTrue(url, url.contains("&appId=" + APP_ID + "&") && url.contains("&userId=player-1&") && url.contains("&store=mrgs&"));
        // no MyGames user is signed in: the page gets no MyGames token
        assertFalse(url.contains("mygamesAccessToken"));

        // With myGamesPaid false the server answers failedPurchase. The activity stays open, so
        // the game hears nothing until the user leaves the page.
        assertEquals("failedPurchase", payOnThePage(page).getString("status"));
        assertFalse(page.get().isFinishing());
        // Plays the toolbar's up button. The failure is awaited only after the activity has been
        // destroyed.
        page.get().onSupportNavigateUp();
        page.pause().stop().destroy();
        // Closing the page after a failed answer reports a failure, whereas closing before any
        // answer reports a cancellation, as the last test shows.
        assertEquals("IOSCallPaymentFailed: onPurchasesUpdated with responseCode: 5", await("IOSCallPaymentFailed"));
    }

    @Test
    public void aPaidPurchaseClosesThePageAndIsReportedSuccessful() throws Exception {
        // Set before the products load and the purchase start, so the server's answer for this
        // purchase reports it paid.
        OneStoreFacebookMyGamesHandlers.myGamesPaid = true;
        startWithProducts();
        // a MyGames user is signed in: the page gets the user's token
        AccessTokenStorage.createMyGamesStorageDefault().save(AuthToken.builder("mygames").withAccessToken("mygames-token")
                .withTokenSecret("refresh").withExpirationDate(Long.MAX_VALUE).build());
        // The token is saved before buyItem, so the URL the page loads can carry it as
        // mygamesAccessToken.
        ActivityController<MyGamesBillingActivity> page = openThePage(GEMS);
        assertTrue(shadowOf((WebView) page.get().findViewById(R.id.web_view)).getLastLoadedUrl().contains("&mygamesAccessToken=mygames-token&"));
        // The orderId from the server's answer must come back as the transaction id in the success
        // message below, which ties the report to this payment.
        String orderId = payOnThePage(page).getString("orderId");
        // A paid answer finishes the activity by itself, unlike the failed case, which waits for
        // the user.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertEquals("IOSCallPaymentSuccessful: " + GEMS + "|||" + orderId, await("IOSCallPaymentSuccessful"));
    }

    @Test
    public void closingThePageBeforeAnAnswerCancelsThePurchase() {
        ActivityController<MyGamesBillingActivity> page = buyOnThePage(GEMS);
        // No answer has reached the bridge yet, so closing yields onReceiveCancelledPurchase,
        // whose message carries the product id.
        page.get().onSupportNavigateUp();
        page.pause().stop().destroy();
        assertEquals("cancelled: " + GEMS, await("cancelled"));
    }

    /** Loads the products, buys one and opens the payment page that the purchase starts. */
    private ActivityController<MyGamesBillingActivity> buyOnThePage(String sku) {
        startWithProducts();
        return openThePage(sku);
    }

    private void startWithProducts() {
        startApp(MYGAMES);
        getProductsInfo(GEMS + "|||" + STARTER_PACK);
        await("IOSCallLoadingPaymentsResponce");
    }

    /**
     * buyItem starts the activity asynchronously, so the main looper is idled up to 500 times
     * until Robolectric records a started intent. That intent then builds a real controller
     * through setup(). If none arrives, intent stays null and the assertion throws before any
     * activity is built.
     */
    private ActivityController<MyGamesBillingActivity> openThePage(String sku) {
        MRGSBilling.getInstance().buyItem(sku);
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
    }

    /** What the page does: it asks the market for its answer and hands it to the game's bridge. */
    private static JSONObject payOnThePage(ActivityController<MyGamesBillingActivity> page) throws Exception {
        WebView webView = page.get().findViewById(R.id.web_view);
        String answer;
        // Fetches the loaded URL over HTTP from the local server, doing what the page's script
        // does. The stream is closed by try-with-resources.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("MRGSBilling");
        // The bridge's class is known only at run time, so the callback is found by name;
        // setAccessible lets it be invoked even if that class is not public.
        Method callback = bridge.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
        callback.setAccessible(true);
        callback.invoke(bridge, answer);
        // The same answer text is parsed, so tests can read its status and orderId.
        return new JSONObject(answer);
    }
}
