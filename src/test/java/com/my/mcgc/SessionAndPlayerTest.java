/*
 * Checks the client's session and player calls against the test server: social sign-in, and
 * restoring a closed session on restart. It also covers loading and changing players, writing a
 * player to the local database and linking a second social account. Finally it checks the error
 * codes for an empty token, a missing session and a wrong secret. Each test signs in through the
 * base class helpers and waits for every callback with await before it asserts.
 */
package com.my.mcgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mcgc.server.MCGCServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/** Sign-in, session restore, player load, change and social link against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionAndPlayerTest extends McgcServerTestBase {

    @Test
    public void socialSignInStartsSessionThatRestoresAfterRestart() {
        MCGCSession session = signIn(MCGCSocial.FACEBOOK, "fb-alice");
        assertTrue(session.isValid());
        // The list under FACEBOOK in the current player's socials holds the token that signed in.
        assertEquals(Collections.singletonList("fb-alice"), session.currentPlayer().getSocials().get(MCGCSocial.FACEBOOK));

        // The same social account signs in to the same player; a restart restores it silently.
        long playerId = session.getCurrentPlayerId();
        // The session is closed, yet start gives back the same player id. So closing leaves enough
        // stored for a restart to restore the player, and loadCurrentPlayer then works again.
        session.close();
        MCGCSession restored = MCGCSession.start();
        assertEquals(playerId, restored.getCurrentPlayerId());
        Reply reply = new Reply();
        MCGCPlayer.loadCurrentPlayer(reply::set);
        assertEquals(playerId, ((MCGCPlayer) await(reply).value).playerId);
    }

    @Test
    public void restoredSessionRejectedByServerStillAnswersRequests() throws Exception {
        // The session is closed right after sign-in, so that start below has a stored session to
        // restore.
        signIn(MCGCSocial.FACEBOOK, "fb-alice").close();
        // A new server knows no session, so the silent sign-in of the restored one is refused.
        server.stop();
        // The new server has empty achievement and leaderboard lists and has never seen the stored
        // session.
        server = new MCGCServer("YOUR_MCGC_SECRET", "[]", "[]");
        System.setProperty("mcgc.api.url", server.start());
        // start still reports a valid session from what was stored. The server's refusal shows up
        // only on the next request, as code -3.
        assertTrue(MCGCSession.start().isValid());
        Reply reply = new Reply();
        MCGCPlayer.loadCurrentPlayer(reply::set);
        assertEquals(-3, await(reply).error.getCode());
    }

    @Test
    public void playerLoadAndChange() {
        long id = signIn(MCGCSocial.FACEBOOK, "fb-alice").getCurrentPlayerId();
        Reply loaded = new Reply();
        MCGCPlayer.loadPlayer(id, loaded::set);
        MCGCPlayer player = (MCGCPlayer) await(loaded).value;

        // Only nick and gender change. Both the reply and the session's current player carry the
        // new nick.
        player.nick = "Alice";
        player.gender = MCGCPlayerGender.FEMALE;
        Reply changed = new Reply();
        MCGCPlayer.changeCurrentPlayerInfo(player, changed::set);
        assertEquals("Alice", ((MCGCPlayer) await(changed).value).nick);
        assertEquals("Alice", MCGCSession.currentSession().currentPlayer().nick);

        Reply list = new Reply();
        // Id 999 has no player, so the batch leaves it out instead of failing and returns one
        // player with the new gender.
        MCGCPlayer.loadPlayers(java.util.Arrays.asList(id, 999L), list::set);
        List<?> players = (List<?>) await(list).value;
        assertEquals(1, players.size());
        assertEquals(MCGCPlayerGender.FEMALE, ((MCGCPlayer) players.get(0)).gender);

        Reply missing = new Reply();
        // A single load of a player who does not exist fails with ERROR_NOT_FOUND instead of
        // giving null.
        MCGCPlayer.loadPlayer(999, missing::set);
        assertEquals(MCGCException.ERROR_NOT_FOUND, await(missing).error.getCode());
    }

    @Test
    public void newPlayerWithOnlyNickChangesCurrentPlayer() {
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        // A new player object with only a nick set is enough for a change; gender then reads back
        // as UNKNOWN.
        MCGCPlayer player = new MCGCPlayer();
        player.nick = "Alice";
        Reply changed = new Reply();
        MCGCPlayer.changeCurrentPlayerInfo(player, changed::set);
        assertEquals("Alice", ((MCGCPlayer) await(changed).value).nick);
        assertEquals(MCGCPlayerGender.UNKNOWN, MCGCSession.currentSession().currentPlayer().gender);
    }

    @Test
    public void storedPlayerWithEmptySocialListReadsBack() throws Exception {
        // Round-trips a player through the database helper with no server call. The empty Facebook
        // list must come back as an empty list, not be dropped.
        MCGCDatabaseHelper.writePlayer(MCGCPlayer.fromJSONObject(
                new JSONObject("{\"id\":7,\"nick_name\":\"Alice\",\"socials\":{\"facebook\":[]}}")));
        MCGCPlayer player = MCGCDatabaseHelper.readPlayer(7);
        assertEquals("Alice", player.nick);
        assertEquals(Collections.emptyList(), player.getSocials().get(MCGCSocial.FACEBOOK));
    }

    @Test
    public void linkSocialToCurrentPlayer() {
        // Signing in as fb-bob first creates the player who owns that Facebook account, so the
        // second link below meets an account that is already taken.
        signIn(MCGCSocial.FACEBOOK, "fb-bob");
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        Reply linked = new Reply();
        // The link callback gives only an exception, so it is wrapped to fill a Reply with a null
        // value.
        MCGCPlayer.linkSocialToCurrentPlayer(params(MCGCSocial.GOOGLE_GAMES, "gg-alice"), ex -> linked.set(null, ex));
        assertNull(await(linked).error);
        assertEquals(Collections.singletonList("gg-alice"),
                MCGCSession.currentSession().currentPlayer().getSocials().get(MCGCSocial.GOOGLE_GAMES));

        // Bob's Facebook account belongs to another player.
        Reply taken = new Reply();
        MCGCPlayer.linkSocialToCurrentPlayer(params(MCGCSocial.FACEBOOK, "fb-bob"), ex -> taken.set(null, ex));
        // The Facebook account is already bound to another player, so the link fails with -5.
        assertEquals(-5, await(taken).error.getCode());
    }

    @Test
    public void failedSignInAndInvalidSessionReportErrors() {
        Reply auth = new Reply();
        // An empty social token gives no session value and code -5.
        MCGCSession.startWithSocial(params(MCGCSocial.FACEBOOK, ""), auth::set);
        assertNull(await(auth).value);
        assertEquals(-5, auth.error.getCode());

        Reply load = new Reply();
        // The failed sign-in left no valid session, so the player call fails with
        // ERROR_NOT_VALID_SESSION.
        MCGCPlayer.loadCurrentPlayer(load::set);
        assertEquals(MCGCException.ERROR_NOT_VALID_SESSION, await(load).error.getCode());

        // A wrong game secret fails the hash check on the server.
        MCGC.initWithWritePermissions(5, "WRONG_SECRET", app);
        Reply signed = new Reply();
        MCGCSession.startWithSocial(params(MCGCSocial.FACEBOOK, "fb-alice"), signed::set);
        assertEquals(-2, await(signed).error.getCode());
    }
}
