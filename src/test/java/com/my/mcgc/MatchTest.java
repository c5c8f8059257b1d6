/*
 * Drives match requests and matches through two players who take turns in one process. Each test
 * signs in as one player, acts, then signs in as the other, so every call runs under whichever
 * session signIn started last. The helpers wrap each asynchronous call in a Reply, wait for its
 * callback and fail on any reported error. A request is created, then found by key and parameter
 * range, and both sides confirm it. The confirmed request becomes a match, which is played turn by
 * turn until it is finished and its turns are reloaded.
 */
package com.my.mcgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Match requests (search, confirm, decline, delete) and a turn-based match from request to finish. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatchTest extends McgcServerTestBase {

    /**
     * Waits for the callback and fails the test on any reported error. It returns the delivered
     * value, which callers cast to the type the call is known to give.
     */
    private static Object ok(Reply reply) {
        assertNull(await(reply).error);
        return reply.value;
    }

    /**
     * Creates the request under the player who is signed in now and waits until the server accepts
     * it. The same object is returned, so later status reads and confirm, decline or delete calls
     * act on the instance that was sent.
     */
    private MCGCMatchRequest createRequest(String key, long param) {
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.setSearchKey(key);
        request.setSearchParam(param);
        Reply created = new Reply();
        request.create(created::set);
        ok(created);
        return request;
    }

    /**
     * Returns the first hit, or null when the list is empty, so callers can assert that nothing
     * fits. With a request at param 10, the range 11..20 gives null and the range 5..10 finds it,
     * so a bound equal to the param still matches.
     */
    private MCGCMatchRequest findRequest(String key, long min, long max) {
        MCGCSearchParams params = new MCGCSearchParams();
        params.setKey(key);
        params.setParamMin(min);
        params.setParamMax(max);
        Reply found = new Reply();
        MCGCMatchRequest.search(params, found::set);
        List<?> list = (List<?>) ok(found);
        return list.isEmpty() ? null : (MCGCMatchRequest) list.get(0);
    }

    /**
     * Used for match calls whose value is the updated match, so the caller can read its status or
     * turn owner straight off the result.
     */
    private MCGCMatch send(Reply reply) {
        return (MCGCMatch) ok(reply);
    }

    @Test
    public void matchFromRequestToFinishWithTurns() {
        // signIn closes the previous session each time, so this player id is kept here for the
        // later checks on who sent which turn.
        long alice = signIn(MCGCSocial.FACEBOOK, "fb-alice").getCurrentPlayerId();
        MCGCMatchRequest aliceRequest = createRequest("duel", 10);
        assertEquals(MCGCMatchRequestStatus.SEARCHING, aliceRequest.status());

        // Once signed in as the second player, the searches below run for that player and should
        // see the first player's request.
        long bob = signIn(MCGCSocial.FACEBOOK, "fb-bob").getCurrentPlayerId();
        // The request's param 10 lies below 11, so this search must come back empty.
        assertNull(findRequest("duel", 11, 20));
        MCGCMatchRequest bobRequest = findRequest("duel", 5, 10);
        Reply confirmed = new Reply();
        // Confirming from the searching side moves the request to FOUND. It is not CONFIRMED yet,
        // because the creator has not answered.
        bobRequest.confirm(confirmed::set);
        ok(confirmed);
        assertEquals(MCGCMatchRequestStatus.FOUND, bobRequest.status());

        // The creator confirms under its own session, which completes the pairing: the status
        // becomes CONFIRMED and the opponent is the second player.
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        Reply aliceConfirmed = new Reply();
        aliceRequest.confirm(aliceConfirmed::set);
        ok(aliceConfirmed);
        assertEquals(MCGCMatchRequestStatus.CONFIRMED, aliceRequest.status());
        assertEquals(bob, aliceRequest.opponentId());

        Reply created = new Reply();
        // Only a confirmed request can become a match; matchNeedsBothConfirmations shows the
        // refusal for one that is not.
        MCGCMatch.createFromRequest(aliceRequest, created::set);
        MCGCMatch match = send(created);
        assertEquals(MCGCMatchParticipant.FIRST, match.getCurrentPlayerParticipant());
        Reply order = new Reply();
        // Asking for SECOND here is why, once both sides are ready, the first turn belongs to the
        // second participant.
        match.sendParticipantOrder(MCGCMatchParticipant.SECOND, order::set);
        send(order);
        Reply ready = new Reply();
        match.sendReady(MCGCMatchTurn.createWithData("white"), ready::set);
        // The creator is ready, but the match waits for players until the other side also sends
        // its ready turn.
        assertEquals(MCGCMatchStatus.WAITING_FOR_PLAYERS, send(ready).status());

        signIn(MCGCSocial.FACEBOOK, "fb-bob");
        Reply opened = new Reply();
        // The second player gets the match by loading the unfinished ones, and sees the creator's
        // start data stored under FIRST.
        MCGCMatch.load(MCGCMatchFilter.NOT_FINISHED, opened::set);
        MCGCMatch bobMatch = (MCGCMatch) ((List<?>) ok(opened)).get(0);
        assertEquals("white", bobMatch.getParticipantStartData(MCGCMatchParticipant.FIRST));
        Reply bobReady = new Reply();
        bobMatch.sendReady(MCGCMatchTurn.createWithData("black"), bobReady::set);
        assertEquals(MCGCMatchParticipant.SECOND, send(bobReady).currentTurnParticipant());
        Reply bobTurn = new Reply();
        bobMatch.sendTurn(MCGCMatchTurn.createWithData("e7e5"), bobTurn::set);
        assertEquals(MCGCMatchParticipant.FIRST, send(bobTurn).currentTurnParticipant());
        Reply outOfTurn = new Reply();
        // The same participant sends again right after its own turn, so the server refuses it with
        // code -4.
        bobMatch.sendTurn(MCGCMatchTurn.createWithData("d7d5"), outOfTurn::set);
        assertEquals(-4, await(outOfTurn).error.getCode());

        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        Reply updated = new Reply();
        // The creator's match object was loaded before the other player's turn, so update must
        // pull that turn before the creator answers.
        match.update(updated::set);
        assertEquals("e7e5", send(updated).lastTurn().data());
        Reply turn = new Reply();
        match.sendTurn(MCGCMatchTurn.createWithData("g1f3"), turn::set);
        send(turn);
        Reply finished = new Reply();
        match.finish(MCGCMatchResult.FIRST_PLAYER_WIN, finished::set);
        assertEquals(MCGCMatchStatus.FINISHED, send(finished).status());
        assertEquals(MCGCMatchResult.FIRST_PLAYER_WIN, match.result());

        Reply turns = new Reply();
        // Only the two played turns come back, in play order, with the second player's turn first.
        // The refused turn and the ready turns are not in the list.
        match.loadTurns(turns::set);
        List<?> list = (List<?>) ok(turns);
        assertEquals(2, list.size());
        assertEquals(bob, ((MCGCMatchTurn) list.get(0)).playerId());
        assertEquals(alice, ((MCGCMatchTurn) list.get(1)).playerId());
        Reply done = new Reply();
        // After finish, the FINISHED filter returns exactly this one match for the creator.
        MCGCMatch.load(MCGCMatchFilter.FINISHED, done::set);
        assertEquals(1, ((List<?>) ok(done)).size());
    }

    @Test
    public void matchNeedsBothConfirmations() {
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        Reply refused = new Reply();
        // The request was never found or confirmed by anyone, so the server refuses to make a
        // match from it.
        MCGCMatch.createFromRequest(createRequest("duel", 1), refused::set);
        assertEquals(MCGCException.ERROR_NOT_CONFIRMED_MATCH_REQUEST, await(refused).error.getCode());
    }

    @Test
    public void requestDeclineAndDelete() {
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        MCGCMatchRequest aliceRequest = createRequest("duel", 1);

        signIn(MCGCSocial.FACEBOOK, "fb-bob");
        MCGCMatchRequest bobRequest = findRequest("duel", 0, 5);
        Reply confirmed = new Reply();
        bobRequest.confirm(confirmed::set);
        ok(confirmed);
        Reply notOwner = new Reply();
        // The second player has only confirmed the creator's request and may not delete it; the
        // server answers with SERVER_ERROR_PERMISSION.
        bobRequest.delete(notOwner::set);
        assertEquals(MCGCException.SERVER_ERROR_PERMISSION, await(notOwner).error.getCode());

        // The creator turns the opponent down, then deletes the request.
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        Reply declined = new Reply();
        // Decline and delete run in this order on the creator's own object, and each one updates
        // the status it holds.
        aliceRequest.decline(declined::set);
        ok(declined);
        assertEquals(MCGCMatchRequestStatus.DECLINED, aliceRequest.status());
        Reply deleted = new Reply();
        aliceRequest.delete(deleted::set);
        ok(deleted);
        assertEquals(MCGCMatchRequestStatus.DELETED, aliceRequest.status());
        Reply mine = new Reply();
        // The signed-in creator's requests are loaded afterwards: the list is empty, so a deleted
        // request no longer shows up.
        MCGCMatchRequest.load(mine::set);
        assertEquals(0, ((List<?>) ok(mine)).size());
    }
}
