/*
 * Drives the privacy agreement flow the way a launcher activity does and checks the branches it
 * depends on. The nested Launcher asks MRGSGDPR for the agreement, starts Didomi consent once the
 * agreement is accepted, and finishes itself when the agreement cannot be shown. Tests click
 * through the agreement dialog's views with PrivacyTests.find. They then check the stored version
 * and advertising choice, which page was loaded, and the /gdpr/event/ and /gdpr/compliance/
 * requests the local MRGS server received. Repeat-launch cases rely on state kept between two
 * Launcher instances in one test, while setUp clears the singletons between tests. Every test that
 * changes the default locale depends on tearDown putting it back.
 */
package games.my.mrgs.gdpr;

import static games.my.mrgs.gdpr.PrivacyTests.APP_ID;
import static games.my.mrgs.gdpr.PrivacyTests.find;
import static games.my.mrgs.gdpr.PrivacyTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.my.evolution.MRGSDidomiController;

import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.server.GDPRHandlers;
import games.my.mrgs.server.MRGSServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launch flow's agreement (J1) as LauncherActivity drives it, and the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GDPRTest {
    /**
     * Captured when the test instance is created, so tearDown can undo the Locale.setDefault calls
     * made by the onlyEU test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        PrivacyTests.setUp();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        PrivacyTests.tearDown();
    }

    /** LauncherActivity's part: the agreement for every region, then Didomi consent; an error finishes. */
    public static class Launcher extends Activity implements MRGSGDPR.MRGSGDPRDelegate {
        /**
         * Set by userHasAcceptedGDPR, including when no dialog is shown because the agreement is
         * already accepted or not required.
         */
        final AtomicBoolean accepted = new AtomicBoolean();
        /**
         * Set only when the Didomi controller started after acceptance reports that consent is
         * done.
         */
        final AtomicBoolean consented = new AtomicBoolean();

        /**
         * onlyEU(false) shows the agreement whatever the region. The file name picks the update
         * page once any version has been agreed: with version 0 and "fr" it is gdpr/gdpr_fr.html,
         * and with version 1 it is gdpr/gdpr_update_fr.html.
         */
        void launch(String language) {
            MRGSGDPR gdpr = MRGSGDPR.getInstance();
            gdpr.onlyEU(false);
            gdpr.setDelegate(this);
            String file = String.format("gdpr/gdpr%s_%s.html", gdpr.getAgreedVersion(this) > 0 ? "_update" : "", language);
            gdpr.showAgreementAtActivity(this, APP_ID, file);
        }

        @Override
        public void userHasAcceptedGDPR(boolean needReward) {
            accepted.set(true);
            MRGSDidomiController ctrl = new MRGSDidomiController();
            ctrl.onCreate(getApplicationContext(), this, ctrl::showNotice, () -> consented.set(true));
        }

        @Override
        public void errorShowingAgreement() {
            // An agreement that cannot be shown ends the activity; aMissingPageEndsTheLauncher
            // checks this through isFinishing.
            finish();
        }
    }

    private static Launcher launcher() {
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private static View agreement() {
        // Waits until the newest dialog is the agreement and is showing, then returns its decor
        // view so find can search the dialog's buttons, checkbox and web view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MRGSGDPRDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();  // sorted: the requests run side by side
        // Keeps only /gdpr/event/ requests and turns each one into "type:version". Sorting makes
        // the order fixed, so accept:1 comes before open:1 in the list.
        for (MRGSServer.Request request : MRGSServer.received()) {
            if (request.path.equals("/gdpr/event/")) {
                events.add(request.param("type") + ":" + request.param("version"));
            }
        }
        events.sort(null);
        return events;
    }

    /** A first launch: the agreement accepted with advertising, then the consent notice agreed. */
    private static Launcher acceptFirstLaunch() {
        Launcher launcher = launcher();
        launcher.launch("fr");
        View agreement = agreement();
        // Before anything is agreed, the French first-launch page is loaded rather than the update
        // page.
        assertEquals("file:///android_asset/gdpr/gdpr_fr.html", shadowOf(find(agreement, WebView.class, null)).getLastLoadedUrl());
        // Ticking this box before Accept is what later makes isWithAdvertising true.
        find(agreement, CheckBox.class, "Personalised advertising").setChecked(true);
        find(agreement, Button.class, "Accept").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button on the Didomi notice agrees to consent, which completes the
        // launcher's chain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(launcher.consented::get);
        return launcher;
    }

    @Test
    public void acceptingTheAgreementLeadsThroughConsent() {
        Launcher launcher = acceptFirstLaunch();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        // A first acceptance stores version 1.
        assertEquals(1, gdpr.getAgreedVersion(launcher));
        assertTrue(gdpr.getAcceptedAgreement(launcher).isWithAdvertising());
        assertTrue(MRGSDidomiController.getConsentStatus());
        assertFalse(launcher.isFinishing());
        // The accept and open events are sent in the background, so the test waits for both before
        // comparing them.
        waitFor(() -> events().size() == 2);
        assertEquals(List.of("accept:1", "open:1"), events());
    }

    @Test
    public void anAcceptedAgreementAndConsentAreNotAskedAgain() {
        acceptFirstLaunch();
        // The last dialog from the first launch; if the second launch showed anything new, the
        // assertSame below would fail.
        Dialog shown = ShadowDialog.getLatestDialog();
        Launcher second = launcher();
        second.launch("fr");
        // Both callbacks fire on the second launch without any click, because the agreement and
        // the consent are both remembered.
        waitFor(second.consented::get);
        assertTrue(second.accepted.get());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewAgreementVersionShowsTheUpdatePage() throws Exception {
        acceptFirstLaunch();
        // Moves the server's agreement for this app to version 2, so the already-agreed version 1
        // is out of date.
        GDPRHandlers.setAgreement(APP_ID, 2, "");
        Launcher second = launcher();
        second.launch("fr");
        View agreement = agreement();
        // The update page is chosen because the agreed version is above 0.
        assertEquals("file:///android_asset/gdpr/gdpr_update_fr.html", shadowOf(find(agreement, WebView.class, null)).getLastLoadedUrl());
        find(agreement, Button.class, "Accept").performClick();
        assertTrue(second.accepted.get());
        assertEquals(2, MRGSGDPR.getInstance().getAgreedVersion(second));
        // Advertising stays accepted from the first launch even though the box was not ticked
        // again on the update page.
        assertTrue(MRGSGDPR.getInstance().getAcceptedAgreement(second).isWithAdvertising());
    }

    @Test
    public void onlyEUShowsTheAgreementInsideTheEUAlone() {
        // This call path skips onlyEU(false). With a US locale the launcher is accepted without
        // any agreement dialog, and the agreed version stays 0.
        Locale.setDefault(Locale.US);
        Launcher outside = launcher();
        MRGSGDPR.getInstance().setDelegate(outside);
        MRGSGDPR.getInstance().showAgreementAtActivity(outside, APP_ID, "gdpr/gdpr_en.html");
        waitFor(outside.accepted::get);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MRGSGDPRDialog);
        assertEquals(0, MRGSGDPR.getInstance().getAgreedVersion(outside));

        // A German locale counts as inside the EU, so the agreement dialog is shown and must be
        // accepted.
        Locale.setDefault(Locale.GERMANY);
        Launcher inside = launcher();
        MRGSGDPR.getInstance().setDelegate(inside);
        MRGSGDPR.getInstance().showAgreementAtActivity(inside, APP_ID, "gdpr/gdpr_de.html");
        find(agreement(), Button.class, "Accept").performClick();
        assertTrue(inside.accepted.get());
    }

    @Test
    public void withoutTheServerTheAgreementIsShownAndItsEventsSentLater() throws Exception {
        // With the server down, the agreement is still shown and can be accepted; only the events
        // have to wait.
        MRGSServer.stop();
        Launcher launcher = launcher();
        launcher.launch("en");
        find(agreement(), Button.class, "Accept").performClick();
        assertTrue(launcher.accepted.get());

        MRGSServer.start();
        // Points the SDK at the restarted server before onAppStart, which sends the accept and
        // open events that were held back.
        System.setProperty("mrgs.host", MRGSServer.url());
        ((GDPR) MRGSGDPR.getInstance()).onAppStart(launcher);
        waitFor(() -> events().size() == 2);
        assertEquals(List.of("accept:1", "open:1"), events());
    }

    @Test
    public void aMissingPageEndsTheLauncher() {
        Launcher launcher = launcher();
        MRGSGDPR.getInstance().setDelegate(launcher);
        MRGSGDPR.getInstance().onlyEU(false);
        // There is no page for "xx", so the delegate gets errorShowingAgreement and no dialog is
        // ever shown.
        MRGSGDPR.getInstance().showAgreementAtActivity(launcher, APP_ID, "gdpr/gdpr_xx.html");
        waitFor(launcher::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void linksOpenInTheBrowserOrInTheAppWebView() {
        Launcher launcher = launcher();
        launcher.launch("en");
        WebView page = find(agreement(), WebView.class, null);
        // By default the web view client takes over the link and returns true, and the URL opens
        // through an ACTION_VIEW intent to the browser.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://privacy.example/en/")));
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.example/en/", browser.getDataString());

        // Closes the first agreement so that find in the second launch reaches the new dialog.
        find(agreement(), Button.class, "Cancel").performClick();
        MRGSGDPR.getInstance().setUseWebViewForExternalLinks(true);
        launcher = launcher();
        launcher.launch("en");
        page = find(agreement(), WebView.class, null);
        // With setUseWebViewForExternalLinks(true), the same link starts MRGSWebViewActivity
        // instead, and that activity loads the URL into its own WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://privacy.example/en/"));
        Intent inApp = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        MRGSWebViewActivity web = Robolectric.buildActivity(MRGSWebViewActivity.class, inApp).setup().get();
        assertEquals("https://privacy.example/en/", shadowOf(find(web.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl());
    }

    @Test
    public void serviceStartSetsUpGDPRAndCCPAAndRefreshesOnStart() {
        // Only create() runs here, so this activity has not been started when the service begins.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        MRGService.service(launcher, APP_ID, "YOUR_MRGS_SECRET", null);
        assertTrue(MRGSCCPA.getInstance() != null);
        // Starting the service sends two compliance requests, and MRGSCCPA exists by then.
        waitFor(() -> compliances() == 2);
        // A further activity that gets started sends one more compliance request, taking the count
        // to 3.
        Robolectric.buildActivity(Launcher.class).setup();
        waitFor(() -> compliances() == 3);
    }

    private static int compliances() {
        // Counts /gdpr/compliance/ requests among everything the server has received.
        int count = 0;
        for (MRGSServer.Request request : MRGSServer.received()) {
            count += request.path.equals("/gdpr/compliance/") ? 1 : 0;
        }
        return count;
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture, as shouldOverrideUrlLoading receives for a
        // tapped link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
