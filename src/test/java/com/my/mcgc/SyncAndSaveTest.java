/*
 * Checks the client parts that queue changes and send them later. Achievement progress and
 * leaderboard scores are written as pending changes in the local database, and a sync thread sends
 * them. Tests therefore wait until the server shows the change or the pending count drops to zero.
 * The file also loads achievement definitions and leaderboards, reads ranked scores, and commits,
 * updates and resolves a conflicting save. It uses the first_steps achievement and top_score
 * leaderboard that the base class gives the server.
 */
package com.my.mcgc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Achievements and scores sent by the sync thread, leaderboards, and saves with their conflict. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncAndSaveTest extends McgcServerTestBase {

    /**
     * Counts the queued achievement and leaderboard changes of one player id. Tests poll it to
     * learn when the sync thread has handled them all.
     */
    private int pendingChanges(long playerId) {
        return MCGCDatabaseHelper.getAchievementChanges(playerId).size()
                + MCGCDatabaseHelper.getLeaderboardChanges(playerId).size();
    }

    @Test
    public void achievementProgressReachesServerThroughSyncThread() {
        // Reported before sign-in, sent for the player who then signs in.
        MCGCAchievementProgress.createForAchievement("first_steps").report(100);
        // Signing in gives the sync thread a player for the earlier report. waitFor then polls the
        // server until the progress record appears, and its cnt is 1.
        long id = signIn(MCGCSocial.FACEBOOK, "fb-alice").getCurrentPlayerId();
        waitFor(() -> server.progress("first_steps", id) != null);
        assertEquals(1, server.progress("first_steps", id).optInt("cnt"));

        Reply loaded = new Reply();
        MCGCAchievementProgress.load(true, loaded::set);
        // The loaded progress is the one reported before sign-in, and a report of 100 counts as
        // completed.
        MCGCAchievementProgress progress = (MCGCAchievementProgress) ((List<?>) await(loaded).value).get(0);
        assertEquals("first_steps", progress.achievementId());
        assertTrue(progress.isCompleted());
        // The change was reported before sign-in, and the test expects the queue under id -1 to be
        // empty once the change is sent.
        waitFor(() -> pendingChanges(-1) == 0);
    }

    @Test
    public void achievementDefinitionsLoadFromServer() {
        // The definitions come from the asset until loadResources replaces them with the server's.
        // The first entry is then first_steps with the 20 points set in the base class.
        assertEquals(2, MCGCAchievementInfo.load().size()); // seeded from the asset
        Reply reply = new Reply();
        MCGC.loadResources(error -> reply.set(null, error));
        assertNull(await(reply).error);
        assertEquals("first_steps", MCGCAchievementInfo.load().get(0).achievementId());
        assertEquals(20, MCGCAchievementInfo.load().get(0).points());
    }

    @Test
    public void leaderboardLoadAndScoreSubmit() {
        Reply boards = new Reply();
        MCGCLeaderboard.load(boards::set);
        MCGCLeaderboard board = (MCGCLeaderboard) ((List<?>) await(boards).value).get(0);
        assertEquals("top_score", board.leaderboardId());
        assertFalse(board.isAscending());

        // With no stored session, start leaves no signed-in player, and a submit then returns
        // false.
        MCGCSession.start(); // as the app does at start, with no stored session
        assertFalse(MCGCLeaderboardScore.createForLeaderboard(board).submit(1));
        long bob = signIn(MCGCSocial.FACEBOOK, "fb-bob").getCurrentPlayerId();
        // Each score goes out under the player who is signed in at the time. The queue is waited
        // on before the next sign-in, so the score is on the server before another player becomes
        // current.
        MCGCLeaderboardScore.createForLeaderboard(board).submit(300);
        waitFor(() -> pendingChanges(bob) == 0);
        long alice = signIn(MCGCSocial.FACEBOOK, "fb-alice").getCurrentPlayerId();
        assertTrue(MCGCLeaderboardScore.createForLeaderboard(board).submit(500));
        waitFor(() -> pendingChanges(alice) == 0);

        Reply top = new Reply();
        // Page 1, up to 10 rows of the daily board. There are two scores, and the board is not
        // ascending, so 500 ranks first and 300 second.
        board.loadScores(1, 10, MCGCLeaderboardType.DAILY, top::set);
        MCGCLeaderboardScoreList scores = (MCGCLeaderboardScoreList) await(top).value;
        assertEquals(2, scores.totalCount());
        assertEquals(alice, scores.get(0).playerId());
        assertEquals(500, scores.get(0).value());
        assertEquals(2, scores.get(1).rank());

        Reply mine = new Reply();
        // Loading by player ids returns only the scores of the listed player, here 300 for the
        // second player.
        board.loadScores(java.util.Collections.singletonList(bob), MCGCLeaderboardType.ALL, mine::set);
        scores = (MCGCLeaderboardScoreList) await(mine).value;
        assertEquals(1, scores.size());
        assertEquals(300, scores.get(0).value());
    }

    @Test
    public void changesWithoutPermissionAreDropped() {
        // The server's game has no "daily_player" achievement and no "weekly" leaderboard (-48).
        long id = signIn(MCGCSocial.FACEBOOK, "fb-alice").getCurrentPlayerId();
        MCGCAchievementProgress.createForAchievement("daily_player").report(50);
        MCGCLeaderboardScore.createForLeaderboard("weekly").submit(7);
        // Both changes queue at once. The queue still empties later, but no progress is stored on
        // the server.
        assertEquals(2, pendingChanges(id));
        waitFor(() -> pendingChanges(id) == 0);
        assertNull(server.progress("daily_player", id));
    }

    @Test
    public void saveCommitUpdateAndConflict() {
        signIn(MCGCSocial.FACEBOOK, "fb-alice");
        // The save is stored under the name evodata. A second object with the same name then reads
        // the data and description back through update.
        MCGCSave save = new MCGCSave("evodata");
        save.setData(new byte[]{1, 2, 3});
        save.setDescription("level 3");
        Reply committed = new Reply();
        save.commit(committed::set);
        assertNull(await(committed).error);

        MCGCSave other = new MCGCSave("evodata");
        Reply updated = new Reply();
        other.update(updated::set);
        assertNull(await(updated).error);
        assertArrayEquals(new byte[]{1, 2, 3}, other.data());
        assertEquals("level 3", other.description());

        // Another device still at revision 0 commits: the server's save is newer.
        app.getSharedPreferences("my.com.mcgc.save_revision_info", 0).edit().clear().commit();
        // With the revision preferences cleared, this object commits over the newer server save
        // and is refused with a MCGCSaveConflictException. The exception carries the server's
        // copy.
        MCGCSave stale = new MCGCSave("evodata");
        stale.setData(new byte[]{9});
        Reply conflict = new Reply();
        stale.commit(conflict::set);
        MCGCSave serverSave = ((MCGCSaveConflictException) await(conflict).error).serverSave();
        assertEquals("level 3", serverSave.description());

        // The copy taken from the conflict is accepted with new data, and the older object's next
        // update sees that data.
        serverSave.setData(new byte[]{9});
        Reply resolved = new Reply();
        serverSave.commit(resolved::set);
        assertNull(await(resolved).error);
        Reply again = new Reply();
        other.update(again::set);
        assertArrayEquals(new byte[]{9}, ((MCGCSave) await(again).value).data());
    }
}
