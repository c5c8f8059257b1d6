/*
 * Shows the MyGames store page in a WebView and turns what the page reports into one broadcast for
 * PurchaseUpdatesRegistrar. start() copies the PurchaseRequest into a product-data Bundle, and
 * onCreate builds the billing URL from it and loads the page. The page calls back through a
 * JavaScript object named MRGSBilling, which records responseCode, purchaseData and hasResult.
 * When the activity is really finishing, onDestroy broadcasts either the recorded result or code 1
 * for a closed dialog. onErrorPage broadcasts code 6 itself, and the finished flag keeps every
 * path to at most one broadcast.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.R;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.internal.utils.EdgeToEdge;
import games.my.mrgs.internal.utils.SystemBarStyle;
import games.my.mrgs.utils.MRGSStringUtils;

public final class MyGamesBillingActivity extends AppCompatActivity
        implements MyGamesBillingWebViewClient.Listener {

    private static final String TAG = "MyGamesBillingActivity";

    /**
     * Key of the single bundle that carries every other EXTRA_ value; it is also reused to save
     * that bundle in instance state.
     */
    static final String EXTRA_PRODUCT_DATA = "product.data";
    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_MARKET_URL = "market_url";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";
    static final String EXTRA_AUTH_TOKEN = "mygames_auth_token";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_LANGUAGE = "language";
    static final String EXTRA_APP_VERSION_NAME = "app_version_name";
    static final String EXTRA_APP_VERSION_CODE = "app_version_code";
    static final String EXTRA_STORE_TITLE_KEY = "app_store_title_key";
    static final String EXTRA_APPSFLYER_ID = "app_appsflyer_id";
    static final String EXTRA_PROMO_CODE = "promo_code";

    /**
     * Together with EXTRA_PRODUCT_DATA, these keys persist the fields that onDestroy needs to
     * report after the activity is recreated.
     */
    private static final String KEY_LAST_RESPONSE_CODE = "last_response_code";
    private static final String KEY_PURCHASE_DATA = "purchase_data";
    private static final String DEFAULT_TITLE = "Market | MyGames";

    private WebView webView;
    private Bundle productData;
    private String purchaseData;
    /**
     * -1 means the page has not reported yet; a restored activity rebuilds hasResult from this
     * value.
     */
    private int responseCode = -1;

    /**
     * hasResult means the page reported code 0 or 5; finished means a broadcast has already been
     * sent.
     */
    private boolean hasResult;
    private boolean finished;

    private void configureWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().acceptThirdPartyCookies(webView);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new MyGamesBillingWebViewClient(this));
        webView.setWebChromeClient(new MyGamesBillingWebChromeClient());
        // The page reaches the callback as MRGSBilling.mrgsMarketPaymentCallback, the only method
        // the bridge class exposes.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemBarStyle defaultStyle = SystemBarStyle.dark(EdgeToEdge.getDefaultDarkScrim());
        EdgeToEdge.enable(this, defaultStyle, defaultStyle);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);
        configureWebView();

        // Only the first creation reads the intent and loads the page; recreation takes its fields
        // from saved state instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (null == intent) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            productData = intent.getBundleExtra(EXTRA_PRODUCT_DATA);
            // Finishing here still goes through onDestroy, which then broadcasts code 1 "Billing
            // dialog closed." because no result was recorded.
            if (null == productData || productData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            final String url = MyGamesBillingUrls.buildBillingUrl(productData);

            webView.loadUrl(url);
        } else {
            productData = savedInstanceState.getBundle(EXTRA_PRODUCT_DATA);
            responseCode = savedInstanceState.getInt(KEY_LAST_RESPONSE_CODE);
            purchaseData = savedInstanceState.getString(KEY_PURCHASE_DATA);
            // hasResult is not saved itself; it is rebuilt from responseCode, so a restored 0 or 5
            // is still reported.
            hasResult = responseCode != -1;
        }

        setupToolbar(resolveTitle(productData));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing is false when the activity is destroyed only for a configuration change, so
        // no broadcast is sent then.
        if (isFinishing()) {
            // если извне финиш, то бродкаст не пускаем, ответ уже пришел
            Intent result = createResultIntent();
            if (!finished) {
                finished = true;
                if (hasResult) {
                    result.putExtra(BillingHelper.KEY_RESPONSE_CODE, responseCode);
                    result.putExtra(BillingHelper.KEY_INAPP_PURCHASE_DATA, purchaseData);
                } else {
                    // Example: the user closes the page before any callback, so the broadcast
                    // carries code 1 with no purchase data, and retrievePurchases gives the
                    // listener null.
                    result.putExtra(BillingHelper.KEY_RESPONSE_CODE, 1);
                    result.putExtra(BillingHelper.KEY_RESPONSE_MESSAGE, "Billing dialog closed.");
                }
                sendBroadcast(result);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBundle(EXTRA_PRODUCT_DATA, productData);
        outState.putInt(KEY_LAST_RESPONSE_CODE, responseCode);
        outState.putString(KEY_PURCHASE_DATA, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void setupToolbar(String title) {
        setTitle(title);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    static void start(Context context, PurchaseRequest request) {
        // Every request field is stored as a string under its EXTRA_ key; MyGamesBillingUrls and
        // BillingHelper later read these keys.
        Bundle productData = new Bundle(12);
        productData.putString(EXTRA_PRODUCT_ID, request.getProduct().getProductId());
        productData.putString(EXTRA_MARKET_URL, request.getProduct().getLinkToMarket());
        productData.putString(EXTRA_APP_ID, request.getApplicationId());
        productData.putString(EXTRA_USER_ID, request.getUserId());
        productData.putString(EXTRA_DEVELOPER_PAYLOAD, request.getDeveloperPayload());
        productData.putString(EXTRA_AUTH_TOKEN, request.getAuthToken());
        productData.putString(EXTRA_DEVICE_ID, request.getDeviceId());
        productData.putString(EXTRA_COUNTRY, request.getCountry());
        productData.putString(EXTRA_LANGUAGE, request.getLanguage());
        productData.putString(EXTRA_APP_VERSION_NAME, request.getAppVersion());
        productData.putString(EXTRA_APP_VERSION_CODE, request.getAppBuild());
        productData.putString(EXTRA_STORE_TITLE_KEY, request.getStoreTitle());
        productData.putString(EXTRA_APPSFLYER_ID, request.getAppsFlyerId());
        productData.putString(EXTRA_PROMO_CODE, request.getPromoCode());

        final Intent intent = new Intent(context, MyGamesBillingActivity.class);
        intent.putExtra(EXTRA_PRODUCT_DATA, productData);
        context.startActivity(intent);
    }

    private Intent createResultIntent() {
        // The action matches the registrar's filter, and setPackage limits delivery to receivers
        // in this app.
        Intent intent = new Intent(PurchaseUpdatesRegistrar.ACTION_PURCHASES_UPDATED);
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    private String resolveTitle(@Nullable Bundle data) {
        String title = (data != null) ? data.getString(EXTRA_STORE_TITLE_KEY) : null;
        // Falls back to DEFAULT_TITLE when data is null or has no store title, or that title is
        // empty.
        return MRGSStringUtils.isEmpty(title) ? DEFAULT_TITLE : title;
    }

    @Override
    public void onErrorPage() {
        // Shares the finished flag with onDestroy, so the finish() below does not add a second,
        // code 1 broadcast after this code 6 one.
        if (!finished) {
            finished = true;

            Intent intent = createResultIntent();
            intent.putExtra(BillingHelper.KEY_RESPONSE_CODE, 6);
            intent.putExtra(BillingHelper.KEY_RESPONSE_MESSAGE, "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onQrLinkOpened(String qrUrl) {
        try {
            // The QR link opens in an external app; if none can handle it, a dialog is shown and
            // the billing page stays open.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrUrl));
            startActivity(intent);
        } catch (Exception e) {
            MRGSLog.error("MRGSMyGamesBillingActivity, couldn't open browser: " + e.getMessage(), e);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.mrg_billing_browser_not_found_title)
                    .setMessage(R.string.mrg_billing_browser_not_found_message)
                    .setPositiveButton(R.string.mrg_billing_browser_not_found_ok, (dialog1, which) -> dialog1.dismiss())
                    .create();
            dialog.show();
        }
    }

     private class BillingResultListener {
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String billingResultString) {
            MRGSLog.d("BillingResultListener#callback: " + billingResultString);

            MyGamesBillingOptions options = BillingHelper.parsePurchaseResult(billingResultString);

            // Only codes 0 and 5 change state; a 6 from an unrecognised or malformed callback is
            // ignored and keeps any earlier result.
            switch (options.getResultCode()) {
                case 0:
                    hasResult = true;
                    // After success the activity finishes, and onDestroy broadcasts code 0 with
                    // the rewritten purchase JSON.
                    responseCode = 0;
                    purchaseData = BillingHelper.createPurchaseResultJson(productData, billingResultString);
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
                case 5:
                   // Если уже вернули пользователю покупку, то игнорируем
                   // это поле с ошибкой.
                    if (responseCode == 0) {
                        break;
                    }
                    // A failure does not finish the activity; the page stays open, and code 5 is
                    // broadcast when the user closes it unless a later success replaces it.
                    hasResult = true;
                    responseCode = 5;
                    purchaseData = BillingHelper.createPurchaseResultJson(productData, billingResultString);
                    break;
            }
        }
    }
}
