/*
 * Drives MyComStorage through the MCGC session code against the server that McgcServerTestBase
 * provides. Linking a network opens or extends the session, init reports whether one exists,
 * unlinking the last network closes it, saves go up and come back with a revision check, and
 * achievements reach the server. Each callback is caught by a Heard, and heard() waits until one
 * has fired. Setup order matters: MCSocial and the lifecycle come first, then Facebook is logged
 * out and Google Games is attached, and only then is MyComStorage built.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.example.games.basegameutils.GameHelper;
import com.my.mcgc.MCGCSession;
import com.my.mcgc.McgcServerTestBase;
import com.my.mcgc.MCGCSocial;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;

import global.utility.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MainActivity.getStorage()'s calls: init, links, saves with their conflict, achievements, on the MCGC server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyComStorageTest extends McgcServerTestBase {
    /**
     * Rebuilt before every test, so no link or session state is held in this object between tests.
     */
    private MyComStorage storage;
    private Activity activity;

    @Before
    public void attachSocial() {
        MCSocial.init(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCSLifecycle.onCreate(activity);
        // Logging out first means no Facebook login from an earlier test can make init report a
        // session.
        MCSFacebook.instance().logout();
        // The Google sign-in screen is started from this activity, which is why the GooglePlus
        // test reads its started intent here.
        MCSGoogleGames.instance().attachGameActivity(activity);
        storage = new MyComStorage(); // after MCGC's init, as MainActivity makes it
    }

    /** Hears every MyComStorage callback as one line of text. */
    static class Heard implements MyComStorage.InitCallback, MyComStorage.LinkCallback, MyComStorage.UnlinkCallback,
            MyComStorage.UpdateCallback, MyComStorage.CommitCallback {
        /**
         * Volatile because waitFor polls it while a callback may set it on another thread. Only
         * the latest callback is kept, because each one overwrites it.
         */
        volatile String what;

        public void onValid() { what = "valid"; }
        public void onInvalid() { what = "invalid"; }
        public void onLink(String network) { what = "linked " + network; }
        /**
         * The code goes before the message, so a refused network reads "link error 0 " followed by
         * the error text.
         */
        public void onError(String network, String error, int code) { what = "link error " + code + " " + error; }
        public void onUnlink(String network) { what = "unlinked " + network; }
        public void onUpdate(String data, String description) { what = "update " + data + " " + description; }
        public void onError(String error) { what = "error " + error; }
        public void onCommit() { what = "committed"; }
        public void onConflict(String serverData) { what = "conflict " + serverData; }
    }

    /**
     * Blocks until any callback has set the text, then returns it. It works for every callback
     * type, because all of them write the same field.
     */
    private String heard(Heard heard) {
        waitFor(() -> heard.what != null);
        return heard.what;
    }

    /**
     * Used as the precondition for the tests that need a valid session and a current player.
     */
    private void linkFacebook() {
        Heard linked = new Heard();
        storage.linkSocial("Facebook", linked);
        assertEquals("linked Facebook", heard(linked));
    }

    @Test
    public void linkFacebookOpensSessionThatInitFinds() {
        Heard before = new Heard();
        storage.init(before);
        // Read without waiting: init answers at once, and with no link there is no session to
        // find.
        assertEquals("invalid", before.what);

        linkFacebook();
        assertTrue(storage.checkLink("Facebook"));
        Heard after = new Heard();
        storage.init(after);
        // The session opened by linkSocial is what makes the second init answer "valid".
        assertEquals("valid", after.what);
    }

    @Test
    public void linkGooglePlusToFacebookPlayerThenUnlinkBoth() {
        linkFacebook();
        Heard linked = new Heard();
        storage.linkSocial("GooglePlus", linked);
        // Runs the main-looper work queued by linkSocial, so the sign-in screen's intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle(); // the silent sign-in fails
        // The Google sign-in screen signs the local player in and answers through the activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The screen is only created, not resumed, and its result intent is handed to MCSLifecycle
        // as the host activity would forward it.
        Activity screen = Robolectric.buildActivity(SignInActivity.class, started).create().get();
        MCSLifecycle.onActivityResult(activity, 9001, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("linked GooglePlus", heard(linked));
        // Two socials on the current player show that Google was added to the Facebook player, not
        // used to make a new one.
        assertEquals(2, MCGCSession.currentSession().currentPlayer().getSocials().size());
        assertTrue(MCGCSession.currentSession().currentPlayer().getSocials().containsKey(MCGCSocial.GOOGLE_PLUS));

        // Facebook still holds the session after Google goes; it closes with Facebook.
        Heard googleGone = new Heard();
        storage.unlinkSocial("GooglePlus", googleGone);
        assertEquals("unlinked GooglePlus", heard(googleGone));
        // The session survives because Facebook is still linked.
        assertTrue(MCGCSession.currentSession().isValid());
        Heard checked = new Heard();
        // The boolean status is turned into text, so heard() can wait for it like any other
        // callback.
        storage.checkLinkGooglePlus(status -> checked.what = String.valueOf(status));
        assertEquals("false", heard(checked));

        Heard facebookGone = new Heard();
        storage.unlinkSocial("Facebook", facebookGone);
        assertEquals("unlinked Facebook", heard(facebookGone));
        assertFalse(storage.checkLink("Facebook"));
        // Unlinking the last linked network leaves the session invalid.
        assertFalse(MCGCSession.currentSession().isValid());
    }

    @Test
    public void googlePlusSignedInWithoutTokenIsRefused() {
        // MainActivity's GameHelper signs the player in without asking for an ID token.
        GameHelper helper = new GameHelper(activity, 11);
        helper.setup(new GameHelper.GameHelperListener() {
            public void onSignInFailed(boolean forgetLastUser) { }
            public void onSignInSucceeded() { }
        });
        helper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        Heard linked = new Heard();
        storage.linkSocial("GooglePlus", linked);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an ID token the link is refused with code 0 and the auth-info message, not
        // through the sign-in screen.
        assertEquals("link error 0 auth info is null", heard(linked));
        // MCSGoogleGames is a shared instance, so its sign-in is cleared to keep it out of later
        // tests.
        MCSGoogleGames.instance().logout();
    }

    @Test
    public void unknownNetworkIsRefused() {
        Heard heard = new Heard();
        storage.linkSocial("Myspace", heard);
        // Read at once: an unknown name is refused during the call itself.
        assertEquals("link error 0 " + MyComStorage.ERROR_WRONG_SOCIAL_NETWORK, heard.what);
    }

    @Test
    public void commitThenUpdateReturnsSavedData() {
        linkFacebook();
        // commitSave expects Base64 text; the last step of this test shows that undecodable text
        // is refused.
        String data = Base64.encode("level 3".getBytes());
        Heard committed = new Heard();
        storage.commitSave(data, "castle", committed);
        assertEquals("committed", heard(committed));

        Heard updated = new Heard();
        // A new MyComStorage reads the save back, so the data is not held only by the instance
        // that committed it.
        new MyComStorage().updateSave(updated);
        assertEquals("update " + data + " castle", heard(updated));

        Heard broken = new Heard();
        storage.commitSave("not base64!", "castle", broken);
        // Read without waiting: the decode fails before anything is sent.
        assertEquals("error " + MyComStorage.ERROR_BASE64_DECODE, broken.what);
    }

    @Test
    public void commitAgainstNewerServerSaveConflictsAndResolves() {
        linkFacebook();
        Heard first = new Heard();
        storage.commitSave(Base64.encode(new byte[]{1}), "castle", first);
        assertEquals("committed", heard(first));

        // Another device, still at revision 0, commits.
        app.getSharedPreferences("my.com.mcgc.save_revision_info", 0).edit().clear().commit();
        MyComStorage other = new MyComStorage();
        Heard conflict = new Heard();
        other.commitSave(Base64.encode(new byte[]{2}), "forest", conflict);
        // The conflict callback carries "castle", the text from the save already on the server,
        // not this device's "forest".
        assertEquals("conflict castle", heard(conflict));
        Heard resolved = new Heard();
        // resolveSave sends the same data again and is answered with a commit, not another
        // conflict.
        other.resolveSave(Base64.encode(new byte[]{2}), "forest", resolved);
        assertEquals("committed", heard(resolved));

        Heard updated = new Heard();
        storage.updateSave(updated);
        // The first instance now gets the resolved save, data and description both.
        assertEquals("update " + Base64.encode(new byte[]{2}) + " forest", heard(updated));
    }

    @Test
    public void reportedAchievementReachesServer() {
        linkFacebook();
        // Read after linking, because server progress is looked up by this player's id.
        long id = MCGCSession.currentSession().getCurrentPlayerId();
        storage.ReportAchievement("first_steps");
        // Reporting reaches the server asynchronously, and progress stays null until it arrives.
        waitFor(() -> server.progress("first_steps", id) != null);
        // ReportAchievement takes no amount; the server records progress 100 for it.
        assertEquals(100, server.progress("first_steps", id).optInt("progress"));
    }
}
