/*
 * Runs the COPPA age and email gate against the local MRGS server, driving the dialog's WebView
 * through the JavaScript interface the dialog registers. Each test clears the GDPR, CCPA and COPPA
 * singletons by reflection and sets a US locale before MRGService.service, so state from earlier
 * tests does not carry over. runFlow's callback appends either the error or the result's reason to
 * results. lastResult waits for a given count, so a test can check the outcome of each run in
 * order. The parent's confirmation is made on the server through CoppaHandlers.confirm.
 */
package games.my.mrgs.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDRPShowResult;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.CoppaHandlers;
import games.my.mrgs.server.MRGSServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The COPPA age and email gate (J32) on the MRGS server stand-in; the tests play the child and the parent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoppaTest {
    private static final String APP_ID = "YOUR_MRGS_APP_ID";
    private static final String SECRET = "YOUR_MRGS_SECRET";

    private final Locale locale = Locale.getDefault();
    /**
     * One entry per flow callback, in call order: an MRGSError when one was given, otherwise the
     * result's Reason.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp(APP_ID, SECRET);
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        // Nulling each static instance field makes the next getInstance build a new object.
        for (Class<?> type : new Class<?>[]{MRGSGDPR.class, MRGSCCPA.class, MRGSCOPPA.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // US is inside the COPPA scope; aUserOutsideTheScopeGetsNoDialog switches to Germany to
        // leave it.
        Locale.setDefault(Locale.US);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.service(activity, APP_ID, SECRET, null);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    private void runFlow() {
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (result, error) -> results.add(error != null ? error : result.getReason()));
    }

    private Object lastResult(int count) {
        // Waits until exactly count results exist and returns the newest; lastResult(2) is the
        // second run's outcome.
        waitFor(() -> results.size() == count);
        return results.get(count - 1);
    }

    /** The page of the COPPA dialog now showing. */
    private static WebView page() {
        // Waits until the latest dialog is a CoppaDialog that is showing. Its WebView is the first
        // child of the content view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CoppaDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the page's script reaches: the interface that the dialog registers. */
    private static CoppaDialog hooks(WebView page) {
        return (CoppaDialog) shadowOf(page).getJavascriptInterface("MRGSCOPPA");
    }

    private static String bornYearsAgo(int years) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -years);
        // A birthday as Unix seconds, the given number of years before now; bornYearsAgo(20) is
        // now minus 20 years, divided by 1000 from milliseconds.
        return String.valueOf(birthday.getTimeInMillis() / 1000);
    }

    private static List<MRGSServer.Request> emailRequests() {
        List<MRGSServer.Request> requests = new ArrayList<>();
        for (MRGSServer.Request request : MRGSServer.received()) {
            // Keeps only the requests to this app's COPPA email endpoint, in the order received.
            if (request.path.equals("/coppa/" + APP_ID + "/email/")) {
                requests.add(request);
            }
        }
        return requests;
    }

    @Test
    public void anAdultPassesTheGateOnce() {
        runFlow();
        WebView page = page();
        assertEquals("file:///android_asset/coppa/coppa_birthday.html", shadowOf(page).getLastLoadedUrl());
        hooks(page).birthday(bornYearsAgo(20));
        // An adult's birthday ends the flow at once with USER_OVERAGED and hides the dialog.
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, lastResult(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Dialog first = ShadowDialog.getLatestDialog();
        runFlow();
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, lastResult(2));
        // The second run answers USER_OVERAGED without showing a new dialog, so the latest dialog
        // is still the first one.
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aChildsParentEmailIsSentKeptAndConfirmed() throws Exception {
        runFlow();
        WebView page = page();
        // localization returns JSON text; under the US locale the birthday title is English and
        // starts with "When".
        assertTrue(new org.json.JSONObject(hooks(page).localization()).getString("birthday_title").startsWith("When"));
        String birthday = bornYearsAgo(8);
        hooks(page).birthday(birthday);
        // An age of 8 moves the same page on to the email form.
        assertEquals("file:///android_asset/coppa/coppa_email.html", shadowOf(page).getLastLoadedUrl());

        // an email that the server refuses is not kept, and the page says so
        hooks(page).email("not an email");
        // The server refuses this address, and the dialog tells the page by evaluating
        // emailFailed().
        waitFor(() -> "emailFailed()".equals(shadowOf(page).getLastEvaluatedJavascript()));
        CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
        assertFalse(coppa.getEmailStorage().hasSavedPendingEmails());

        hooks(page).email("parent@example.com");
        waitFor(() -> "file:///android_asset/coppa/coppa_check.html".equals(shadowOf(page).getLastLoadedUrl()));
        // The newest request to the email endpoint must carry the address and the same birthday
        // sent to the birthday hook.
        MRGSServer.Request sent = emailRequests().get(emailRequests().size() - 1);
        assertEquals("parent@example.com", sent.param("email"));
        assertEquals(birthday, sent.param("birthday"));
        assertTrue(coppa.getEmailStorage().getPendingEmails().contains("parent@example.com"));

        // the parent hasn't confirmed yet: the child may only close the dialog
        hooks(page).check();
        waitFor(() -> "notConfirmed()".equals(shadowOf(page).getLastEvaluatedJavascript()));
        hooks(page).close();
        // Closing before the parent confirms reports UNKNOWN and does not mark the user underage,
        // while the pending email is kept.
        assertEquals(MRGSCOPPAShowResult.Reason.UNKNOWN, lastResult(1));
        assertFalse(coppa.isUnderageUser(activity));

        // the next run opens at the check page from what was kept; the parent has confirmed by then
        runFlow();
        WebView again = page();
        // A new dialog and page are shown, and they resume at the check page from the kept email.
        assertNotSame(page, again);
        assertEquals("file:///android_asset/coppa/coppa_check.html", shadowOf(again).getLastLoadedUrl());
        CoppaHandlers.confirm(APP_ID, "parent@example.com");
        hooks(again).check();
        // After confirmation the check reports AGREEMENT_ACCEPTED, the user is marked underage,
        // and the pending emails are cleared.
        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, lastResult(2));
        assertTrue(coppa.isUnderageUser(activity));
        assertFalse(coppa.getEmailStorage().hasSavedPendingEmails());
        // the ad SDKs hear of the child through the CCPA adapters
        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(activity, 1);
        assertTrue(MolocoPrivacy.privacySettings.isAgeRestrictedUser);

        Dialog last = ShadowDialog.getLatestDialog();
        runFlow();
        // Once accepted, a third run reports NO_AGREEMENT_UPDATES and shows no dialog.
        assertEquals(MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES, lastResult(3));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aUserOutsideTheScopeGetsNoDialog() {
        Locale.setDefault(Locale.GERMANY);
        runFlow();
        assertEquals(MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA, lastResult(1));
        // Outside the scope no CoppaDialog is shown at all.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CoppaDialog);
    }

    @Test
    public void theFlowNeedsAnActivityAndAnAppId() throws Exception {
        // Without an activity the callback gets an error with ACTIVITY_NOT_FOUND.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(null, (result, error) -> results.add(error));
        assertEquals(MRGSCOPPAException.ACTIVITY_NOT_FOUND, ((MRGSError) lastResult(1)).getErrorCode());

        // The instance is nulled after MRGService.service has run, so the new MRGSCOPPA has no app
        // id and the flow fails with APP_ID_NOT_SET.
        Field instance = MRGSCOPPA.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        runFlow();
        assertEquals(MRGSCOPPAException.APP_ID_NOT_SET, ((MRGSError) lastResult(2)).getErrorCode());
    }

    @Test
    public void theAutomaticFlowComesBeforeTheAgreement() {
        List<MRGSGDRPShowResult> agreement = new ArrayList<>();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setOnShowListener(new MRGSGDPR.OnShowListener() {
            @Override
            public void onAgreementAccepted(MRGSGDRPShowResult result) {
                agreement.add(result);
            }

            @Override
            public void onAgreementError(MRGSError error) {
                throw new AssertionError(error);
            }
        });
        // Enabling the automatic flow puts the COPPA dialog before the agreement. The agreement
        // listener stays silent until the birthday is answered.
        gdpr.enableAutomaticCOPPAFlow(APP_ID, SECRET);
        gdpr.showAgreementAtActivity(activity, APP_ID, "gdpr/gdpr_en.html");
        WebView page = page();
        assertTrue(agreement.isEmpty());
        hooks(page).birthday(bornYearsAgo(30));
        waitFor(() -> agreement.size() == 1);
        // The adult's answer is recorded in the email storage.
        assertTrue(((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage().wasAcceptedAdultUser());
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of idling and a 10 ms sleep. The final assertion checks the condition
        // once more, so a late success still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", condition.getAsBoolean());
    }
}
