/*
 * Checks how the Didomi consent controller behaves for a launcher and for the game's
 * ads-preferences screen, inside a Robolectric activity. Each test builds a fresh activity after
 * PrivacyTests.setUp, starts the controller through consent() and answers the notice or
 * preferences dialog by clicking its buttons. Results are read from the controller's static status
 * methods and from the MRGSDidomi singleton, so the process state that setUp resets is what keeps
 * one test from leaking into the next. waitFor is used wherever the controller answers
 * asynchronously.
 */
package games.my.mrgs.didomi;

import static games.my.mrgs.gdpr.PrivacyTests.APP_ID;
import static games.my.mrgs.gdpr.PrivacyTests.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.my.evolution.MRGSDidomiController;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.PrivacyTests;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Didomi consent as the launcher and the game's ads-preferences calls use it (J1, J31). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSDidomiTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PrivacyTests.setUp();
        // setup() runs create, start and resume, so the activity is resumed before the controller
        // shows any dialog on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PrivacyTests.tearDown();
    }

    /**
     * Returns the flag that the controller's completion callback sets; callers wait on it, because
     * the callback can run after a dialog is answered.
     */
    private AtomicBoolean consent() {
        AtomicBoolean consented = new AtomicBoolean();
        MRGSDidomiController ctrl = new MRGSDidomiController();
        // The controller is given its own showNotice as the way to show the notice, and the lambda
        // as the step to run once consent is settled.
        ctrl.onCreate(activity.getApplicationContext(), activity, ctrl::showNotice, () -> consented.set(true));
        return consented;
    }

    @Test
    public void aRefusedConsentLeadsOnAndIsKept() {
        AtomicBoolean consented = consent();
        // The notice appears asynchronously, so the test polls until an alert dialog exists before
        // it clicks anything.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button refuses consent; the completion callback still fires afterwards, so
        // a refusal does not block the flow.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(consented::get);
        assertFalse(MRGSDidomiController.getConsentStatus());

        AtomicBoolean again = consent();
        waitFor(again::get);
        // The latest dialog is still the first notice, which shows that the second controller
        // finished without asking again and kept the refusal.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MRGSDidomiController.getConsentStatus());
    }

    @Test
    public void preferencesChangeTheAdsConsent() {
        // Starts the MRGS service before the consent flow, with the shared app id.
        MRGService.service(activity, APP_ID, "YOUR_MRGS_SECRET", null);
        AtomicBoolean consented = consent();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(consented::get);
        assertTrue(MRGSDidomiController.isAdsPreferencesEnabled());

        // After purpose 0 is saved, advertising counts as accepted but personalised advertising
        // does not, and the overall consent status stays false.
        choose(0);
        assertTrue(MRGSDidomi.getInstance().hasAcceptedAdvertising());
        assertFalse(MRGSDidomi.getInstance().hasAcceptedPersonalizedAdvertising());
        assertFalse(MRGSDidomiController.getConsentStatus());
        // Saving with purpose 1 clicked in a newly opened preferences dialog turns the consent
        // status to true.
        choose(1);
        assertTrue(MRGSDidomiController.getConsentStatus());
    }

    /** Opens the preferences as the game does, ticks one purpose and saves. */
    private static void choose(int purpose) {
        MRGSDidomiController.showPreferences();
        AlertDialog preferences = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(preferences).clickOnItem(purpose);
        preferences.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that saving posted to the main looper, so the asserts that follow see the
        // stored choice.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
