package com.my.mcgc;

import org.json.JSONObject;

/**
 * Represents score for player in leaderboard.
 *
 */
public class MCGCLeaderboardScore {
    private String mLeaderboardId;
    private long mPlayerId;

    private long mValue;
    private long mRank;
    private long mReceiveTime;

    private MCGCLeaderboardScore() {
    }

    /**
     * Leaderboard's id getter
     * @return leaderboard id
     */
    public String leaderboardId() {
        return mLeaderboardId;
    }

    /**
     * Player's id getter
     * @return player's id
     */
    public long playerId() {
        return mPlayerId;
    }

    /**
     * Score's value getter
     * @return score's value
     */
    public long value() {
        return mValue;
    }

    /**
     * Returns player's rank for given score
     * @return rank
     */
    public long rank() {
        return mRank;
    }

    /**
     * Returns the server time of this score
     * @return server time
     */
    public long receivedTime() {
        return mReceiveTime;
    }

    /**
     * Sets score's value and stores it for reporting to leaderboard
     * @param value score's value
     * @return false if write permissions are missing or the session is invalid
     */
    public boolean submit(long value) {
        // Checked before the value is stored, so a read-only call leaves mValue unchanged.
        if (MCGC.isReadOnly()) {
            MCGCLog.error("Leaderboard score submitting requires write permissions");
            return false;
        }
        
        mValue = value;
        final MCGCSession session = MCGCSession.currentSession();
        // With an invalid session the value is kept on the object but not written for reporting.
        if (!session.isValid()) {
            return false;
        }

        // Stores the score locally for later reporting.
        MCGCDatabaseHelper.writeReportedScore(this);

        return true;
    }

    public static MCGCLeaderboardScore createForLeaderboard(MCGCLeaderboard leaderboard) {
        return createForLeaderboard(leaderboard.leaderboardId());
    }
    /**
     * Creates a new score for leaderboard with given id.
     * After initializing with value it can be submitted to leaderboard.
     * @param leaderboardId leaderboard's id
     * @return new MCGCLeaderboardScore object
     */
    public static MCGCLeaderboardScore createForLeaderboard(String leaderboardId) {
        final MCGCSession session = MCGCSession.currentSession();
        final MCGCLeaderboardScore score = new MCGCLeaderboardScore();
        score.mLeaderboardId = leaderboardId;
        // Without a valid session the player id is -1.
        score.mPlayerId = session.isValid() ? session.getCurrentPlayerId() : -1;

        return score;
    }

    static MCGCLeaderboardScore fromJsonObject(String leaderboardId, JSONObject json) {
        final MCGCLeaderboardScore score = new MCGCLeaderboardScore();
        // A null json gives a score with null leaderboard id and zero values.
        if (json != null) {
            score.mLeaderboardId = leaderboardId;
            score.mPlayerId = json.optLong("id");
            score.mValue = json.optLong("value");
            // The server's "place" field becomes the rank used for sorting.
            score.mRank = json.optLong("place");
            score.mReceiveTime = json.optLong("stime");
        }

        return score;
    }
}
