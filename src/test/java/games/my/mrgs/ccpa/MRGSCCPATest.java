/*
 * Checks that the game's CCPA calls, made through MRGSGDPR, reach each SDK's privacy setting.
 * PrivacyTests provides the setup, teardown, waiting and reflective field reads. The SDK classes
 * keep the last value they were given, and assertSdksSharing reads every one of them for a single
 * expected state. The tests cover MainActivity's own preference calls, whether a locale puts a
 * user under CCPA and shows the button, and a stored opt-out that is applied when the service
 * starts and undone by resetModule.
 */
package games.my.mrgs.ccpa;

import static games.my.mrgs.gdpr.PrivacyTests.APP_ID;
import static games.my.mrgs.gdpr.PrivacyTests.field;
import static games.my.mrgs.gdpr.PrivacyTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.moloco.sdk.publisher.privacy.MolocoPrivacy;
import com.my.evolution.MRGSDidomiController;
import com.my.evolution.MainActivity;
import com.my.mcgc.server.MCGCServer;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.Tapjoy;
import com.tappx.sdk.android.Tappx;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.PrivacyTests;
import games.my.mrgs.server.MRGSServer;

import global.utility.ObbFiles;

import java.nio.file.Files;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

/** The CCPA calls of the game (J31) through MRGSGDPR to every SDK's privacy setter. */
@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {
    /**
     * Captured so tearDown can restore the default locale after tests that change it.
     */
    private final Locale locale = Locale.getDefault();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PrivacyTests.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        PrivacyTests.tearDown();
    }

    /** What each SDK stand-in was last told: opted out of data sale, or not. */
    private void assertSdksSharing(boolean sharing) throws Exception {
        // When sharing, the stored privacy string and the other string-valued SDK settings must
        // read "1YN-"; after an opt-out they read "1YY-". One call checks every SDK against a
        // single state.
        assertEquals(sharing ? "1YN-" : "1YY-", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        assertEquals(!sharing, AppLovinPrivacySettings.doNotSell);
        assertEquals(sharing, BigoAdSdk.consent.get(ConsentOptions.CCPA));
        assertEquals(sharing ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE, ((CCPA) Chartboost.dataUseConsent).consent);
        // An opt-out must leave exactly the "LDU" data processing option, and sharing an empty
        // array. The private field is read by reflection.
        assertArrayEquals(sharing ? new String[0] : new String[]{"LDU"}, (String[]) field(FacebookSdk.class, "dataProcessingOptions"));
        assertEquals(String.valueOf(sharing), FirebaseAnalytics.getInstance(activity).userProperties.get("allow_personalized_ads"));
        assertEquals(!sharing, FlurryAgent.dataSaleOptOut);
        assertEquals(sharing ? "1YN-" : "1YY-", InneractiveAdManager.usPrivacyString);
        // This SDK keeps do_not_sell as a string in its metadata map, the inverse of sharing.
        assertEquals(String.valueOf(!sharing), ((Map<?, ?>) field(IronSource.class, "metaData")).get("do_not_sell"));
        assertEquals(!sharing, MolocoPrivacy.privacySettings.isDoNotSell);
        assertEquals(sharing, MyTargetPrivacy.ccpaUserConsent);
        assertEquals(sharing ? "1YN-" : "1YY-", Tapjoy.getPrivacyPolicy().usPrivacy);
        assertEquals(sharing ? "1YN-" : "1YY-", Tappx.getPrivacyManager(activity).usPrivacy);
        assertEquals(sharing, MetaData.committed.get("privacy.consent"));
        assertEquals(sharing, VunglePrivacySettings.ccpaStatus);
    }

    @Test
    public void theGamesPrivacyCallsReachEverySdk() throws Exception {
        // Before the game activity is built, the test registers the app with the server, starts an
        // MCGC server and publishes its URL in mcgc.api.url, mounts external storage and writes a
        // main OBB file holding data/level1.
        MRGSServer.addApp(APP_ID, "YOUR_MRGS_SECRET");
        MCGCServer mcgc = new MCGCServer("YOUR_MCGC_SECRET", "[]", "[]");
        System.setProperty("mcgc.api.url", mcgc.start());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1", "level"));
        MRGSDidomiController consent = new MRGSDidomiController();
        // The consent controller is created first, with the test activity and null for the last
        // two arguments.
        consent.onCreate(activity, activity, null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(activity, MainActivity.class).putExtra("useSingleApk", false));
        try {
            MainActivity game = controller.setup().get();
            assertTrue(game.shouldShowAdsPrefs());
            game.showAdsPrefs();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // false is the opt-out. The CCPA button stays available, the attribution SDK filters
            // sharing for all partners, and every SDK is told not to sell data.
            game.setUserChangedCCPAPrefrences(false);
            assertFalse(game.getCurrentCCPAUserPrefrences());
            assertTrue(game.shouldShowCCPAButton());
            assertTrue(AppsFlyerLib.getInstance().sharingFilteredForAllPartners);
            assertSdksSharing(false);

            // Switching back must flip every SDK back, which shows that each change is pushed to
            // all of them, not just the first.
            game.setUserChangedCCPAPrefrences(true);
            assertTrue(game.getCurrentCCPAUserPrefrences());
            assertSdksSharing(true);
        } finally {
            // Runs even when an assertion fails, so the activity, the MCGC server and the property
            // never outlive the test.
            controller.pause().stop().destroy();
            mcgc.stop();
            System.clearProperty("mcgc.api.url");
        }
    }

    @Test
    public void aUserUnderCCPAIsShownTheButton() {
        // A US locale must put the user outside GDPR and under CCPA. The wait covers both the GDPR
        // answer and MRGSCCPA's own verdict before the button is checked.
        Locale.setDefault(Locale.US);
        AtomicReference<Boolean> underGDPR = new AtomicReference<>();
        MRGSGDPR.getInstance().checkIfUserGetsUnderGDPR(activity, APP_ID, underGDPR::set);
        waitFor(() -> underGDPR.get() != null && MRGSCCPA.getInstance().isUnderCCPA());
        assertFalse(underGDPR.get());
        assertTrue(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
    }

    @Test
    public void aUserOutsideCCPAWhoSharesIsNotShownTheButton() {
        // A German locale is reported as under GDPR, and then the CCPA button is not offered.
        Locale.setDefault(Locale.GERMANY);
        AtomicReference<Boolean> underGDPR = new AtomicReference<>();
        MRGSGDPR.getInstance().checkIfUserGetsUnderGDPR(activity, APP_ID, underGDPR::set);
        waitFor(() -> underGDPR.get() != null);
        assertTrue(underGDPR.get());
        assertFalse(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));
    }

    @Test
    public void aStoredOptOutIsAppliedAtStartAndUndoneByReset() throws Exception {
        // commit writes synchronously, so the stored opt-out is in place before MRGService.service
        // starts and applies it.
        activity.getSharedPreferences("mrgsccpa", Context.MODE_PRIVATE).edit()
                .putInt("ccpa_preference", MRGSCCPA.USER_PREFERENCE_NOT_SHARING).commit();
        MRGService.service(activity, APP_ID, "YOUR_MRGS_SECRET", null);
        assertSdksSharing(false);

        // Resetting must bring the preference back to SHARE and push sharing to every SDK again.
        MRGSGDPR.getInstance().resetModule(activity);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, MRGSGDPR.getInstance().getCurrentCCPAUserPreference(activity));
        assertSdksSharing(true);
    }
}
