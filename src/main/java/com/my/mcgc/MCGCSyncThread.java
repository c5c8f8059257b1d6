/*
 * Runs one background loop that, every five seconds while the current session is valid, reads
 * pending achievement-progress and leaderboard-score changes from the local database and sends
 * each through the session's request queue. Each request's callback deletes its change once the
 * server accepts it or rejects it with the permission error. On any other failure it only logs, so
 * the row is read and sent again on a later pass. start and stop are synchronized, and the
 * volatile mThread field doubles as the stop signal that the loop checks on each pass.
 */
package com.my.mcgc;

import java.util.List;

/* package */ class MCGCSyncThread {

    private static final long SLEEP_TIME_MS = 5000;

    /**
     * Volatile so the loop thread sees the writes that start and stop make from other threads;
     * null means no loop is running.
     */
    private volatile Thread mThread;

    synchronized void start() {
        // Repeated start calls while a loop runs are ignored, so they do not spawn extra loops.
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new SyncRunnable());
        mThread.start();

    }

    synchronized void stop() {
        if (mThread == null) {
            return;
        }
        // Clearing mThread also ends the loop, which runs only while mThread is its own thread,
        // even if the interrupt arrives outside sleep.
        mThread.interrupt();
        mThread = null;
    }

    private static void sendAchievement(final MCGCDbHistoryTableHelper.Change change, MCGCSession session) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_SET);
        request.putParam("achievement", change.entityId);
        request.putParam("progress", String.valueOf(change.entityValue));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    if (response.isError()) {
                        // A permission error is final for this change, so it is deleted rather
                        // than retried on every pass; any other server error keeps the row for the
                        // next pass.
                        if (response.getError().getCode() == MCGCException.SERVER_ERROR_PERMISSION) {
                            // Return code -48 is returned if game has no permissions for extending
                            // this achievement's progress.
                            MCGCDatabaseHelper.deleteChange(change);
                            MCGCLog.error(String.format(
                                "Fail to send progress '%d' of achievement '%s' because app has no appropriate permissions",
                                change.entityValue, change.entityId), response.getError());
                        } else {
                            MCGCLog.error(String.format(
                                "Fail to send progress '%d' of achievement '%s'",
                                change.entityValue, change.entityId), response.getError());
                        }
                    } else {
                        MCGCDatabaseHelper.deleteChange(change);
                        MCGCLog.verbose("Progress '%d' of achievement '%s' has been successfully sent",
                                change.entityValue, change.entityId);
                    }
                } else {
                    // A null response, which performRequest also produces for an invalid session,
                    // leaves the change stored for a later pass.
                    MCGCLog.error(String.format(
                            "Fail to send progress '%d' of achievement '%s'",
                            change.entityValue, change.entityId), ex);
                }
            }
        });
        session.performRequest(request);
    }

    private static void sendScore(final MCGCDbHistoryTableHelper.Change change, MCGCSession session) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARD_SET);
        request.putParam("rating", change.entityId);
        request.putParam("value", String.valueOf(change.entityValue));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException ex) {
                if (response != null) {
                    if (response.isError()) {
                        // Same rule as for achievements: a permission error drops the score, and
                        // any other failure keeps it.
                        if (response.getError().getCode() == MCGCException.SERVER_ERROR_PERMISSION) {
                            // Return code -48 is returned if game has no permissions for setting
                            // this leaderboard's score.
                            MCGCDatabaseHelper.deleteChange(change);
                            MCGCLog.error(String.format(
                                    "Fail to send score '%d' of leaderboard '%s' because app has no appropriate permissions",
                                    change.entityValue, change.entityId), response.getError());
                        } else {
                            MCGCLog.error(String.format(
                                    "Fail to send score '%d' of leaderboard '%s'",
                                    change.entityValue, change.entityId), response.getError());
                        }
                    } else {
                        MCGCDatabaseHelper.deleteChange(change);
                        MCGCLog.verbose("Score '%d' of leaderboard '%s' has been successfully sent",
                                change.entityValue, change.entityId);
                    }
                } else {
                    MCGCLog.error(String.format(
                            "Fail to send score '%d' of leaderboard '%s'",
                            change.entityValue, change.entityId), ex);
                }
            }
        });
        session.performRequest(request);
    }

    private class SyncRunnable implements Runnable {

        @Override
        public void run() {
            // After stop() clears mThread, or start() replaces it, the loop exits at the next check.
            while (mThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                MCGCSession session = MCGCSession.currentSession();
                // With no session or an invalid one, nothing is read or sent, but the loop keeps
                // sleeping and checking, so changes recorded meanwhile wait in the database.
                if (session != null && session.isValid()) {
                    // Send intermediate achievements
                    List<MCGCDbHistoryTableHelper.Change> changes =
                            MCGCDatabaseHelper.getAchievementChanges(session.getCurrentPlayerId());
                    for (MCGCDbHistoryTableHelper.Change change : changes) {
                        sendAchievement(change, session);
                    }
                    // Send achievements that were recorded previously (before user authentication).
                    changes = MCGCDatabaseHelper.getAchievementChanges(-1L);
                    for (MCGCDbHistoryTableHelper.Change change : changes) {
                        // Assigns this change to the current player on the in-memory object before
                        // sending; the request itself carries only the achievement id and
                        // progress, and performRequest adds the player id and token.
                        change.playerId = session.getCurrentPlayerId();
                        sendAchievement(change, session);
                    }
                    // Send scores
                    changes = MCGCDatabaseHelper.getLeaderboardChanges(session.getCurrentPlayerId());
                    for (MCGCDbHistoryTableHelper.Change change : changes) {
                        sendScore(change, session);
                    }
                }
                try {
                    // The five-second pause is the retry interval for changes still stored after a
                    // failed send.
                    Thread.sleep(SLEEP_TIME_MS);
                } catch (InterruptedException ex) {
                    // Catching the interrupt clears the thread's interrupt status, so the
                    // isInterrupted check alone would not end the loop; the exit comes from stop
                    // having cleared mThread.
                    MCGCLog.verbose("Sync thread has been stopped");
                }
            }
        }
    }
}
