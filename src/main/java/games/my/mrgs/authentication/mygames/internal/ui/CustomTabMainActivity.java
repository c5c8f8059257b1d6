/*
 * Runs a MyGames login in a Custom Tab. On first creation it reads the login parameters from the
 * launching intent, builds a MyGamesLoginController and opens the controller's URL in the named
 * browser package for result. The redirect back arrives as an ACTION_VIEW intent, either at
 * creation or through onNewIntent, and its URL is passed to the controller. A cancelled tab result
 * schedules a delayed dismiss that onNewIntent cancels, so a redirect arriving just after the tab
 * closes still completes the login. Controller state is saved and restored when the activity is
 * recreated.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {

    /**
     * Key of the Bundle extra holding the controller parameters; if it is missing or empty, the
     * activity finishes at once.
     */
    public static final String EXTRA_PARAMS = "CustomTabMainActivity.extra_params";

    /**
     * Milliseconds between a cancelled tab result and the dismiss, leaving time for a following
     * redirect intent to cancel it.
     */
    private static final long POSTPONE_TIME_DEFAULT = 100;

    /**
     * onActivityResult ignores results carrying any other request code.
     */
    private static final int REQUEST_CODE = 1894;

    /**
     * Bound to the main looper, so the postponed dismiss runs on the same thread as the lifecycle
     * callbacks that post and cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebViewController webViewController;
    /**
     * Set by onActivityResult and cleared when onNewIntent cancels it.
     */
    private Runnable postponedDismiss;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames " + getClass().getSimpleName() + " onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // On recreation the controller is rebuilt from saved state, and the tab is not launched
        // again.
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            final Bundle extras = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (extras == null || extras.isEmpty()) {
                MRGSLog.vp("MRGSMyGames " + getClass().getSimpleName() + " extras can't be null or empty");
                finish();
                return;
            }
            webViewController = createController(extras);
            final String customTabPackage = webViewController.getCustomTabPackage();
            if (MRGSStringUtils.isEmpty(customTabPackage)) {
                MRGSLog.error("MRGSMyGames " + getClass().getSimpleName() + ", CustomTab package cannot be null or empty");
                finish();
                return;
            }
            final CustomTab customTab = new CustomTab(webViewController.getUrl(), customTabPackage);
            // If the browser cannot be started for result, the activity finishes without
            // contacting the controller.
            if (!customTab.openCustomTabForResult(this, REQUEST_CODE)) {
                MRGSLog.error("MRGSMyGames couldn't launch browser: " + customTabPackage);
                finish();
                return;
            }
        }
        // Runs in both branches, so a redirect delivered as the activity's own intent is still
        // handled.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames " + getClass().getSimpleName() + " onNewIntent " + intent);
        // onActivityResult may already have scheduled a dismiss; cancel it so the login can be handled
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(final Intent intent) {
        // Only ACTION_VIEW intents carry the redirect URL; other intents are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final String url = intent.getDataString();
            MRGSLog.vp("MRGSMyGames " + getClass().getSimpleName() + " tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The controller is dismissed after the superclass has started finishing the activity.
        webViewController.dismiss();
    }

    private WebViewController createController(final Bundle extras) {
        return new MyGamesLoginController(this, extras);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with onCreate, which passes this bundle back to createController after
        // recreation.
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a cancelled result from this activity's own tab launch, and not while the
        // activity is already finishing.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED && !isFinishing()) {
            // When the custom tab closes after login, onActivityResult arrives before onNewIntent,
            // so the dismiss is delayed to give onNewIntent a chance to handle the login first.
            postponedDismiss = () -> {
                MRGSLog.vp("MRGSMyGames " + getClass().getSimpleName() + " onActivityResult with resultCode: " + requestCode);
                webViewController.dismiss();
                dismiss();
            };
            // For example, a result at time t leads to a dismiss at t + 100 ms unless onNewIntent
            // removes it first.
            handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
        }
    }

    @Override
    public void dismiss() {
        // Guards against finishing twice, for example after a back press has already finished the
        // activity.
        if (!isFinishing()) {
            finish();
        }
    }
}
