/*
 * Builds a list of leaderboard scores from a server response, keeping the leaderboard code, rating
 * period and total count beside the entries. Because it extends ArrayList, callers can sort it in
 * place, as MCGCLeaderboard does by rank.
 */
package com.my.mcgc;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Represents ordered list of scores for one leaderboard.
 *
 */
public class MCGCLeaderboardScoreList extends ArrayList<MCGCLeaderboardScore> {
    private String mLeaderboardId;
    private MCGCLeaderboardType mType;
    private long mTotalCount;

    public String leaderboardId() {
        return mLeaderboardId;
    }

    public MCGCLeaderboardType type() {
        return mType;
    }

    public long totalCount() {
        return mTotalCount;
    }

    private MCGCLeaderboardScoreList() {
    }

    static MCGCLeaderboardScoreList fromResponse(MCGCResponse response) {
        final MCGCLeaderboardScoreList list = new MCGCLeaderboardScoreList();
        // A null or error response yields an empty list with null id and type and a zero total.
        if (response == null || response.isError()) {
            return list;
        }

        list.mLeaderboardId = response.dataAsObject().optString("code");
        list.mType = MCGCLeaderboardType.fromServerType(response.dataAsObject().optString("type"));
        // The total comes from the server's "count" field and is kept apart from size(), which
        // counts only the entries added below.
        list.mTotalCount = response.dataAsObject().optInt("count");

        final JSONArray dataArray = response.dataAsObject().optJSONArray("rating");
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                // Each score takes the list's code, and a null array element becomes a score with
                // null id and zero values.
                list.add(MCGCLeaderboardScore.fromJsonObject(
                        list.mLeaderboardId, dataArray.optJSONObject(i)));
            }
        }

        return list;
    }
}
