/*
 * One move of a match. Turns built locally with createWithData carry the caller's data and the
 * current session player and are sent through MCGCMatch.sendReady or sendTurn. fromJsonObject and
 * fromJsonArray rebuild turns from server replies for lastTurn and loadTurns.
 */
package com.my.mcgc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCMatchTurn {

    private long mTurnId;
    private long mPlayerId;
    private String mData;
    private long mTime;

    private MCGCMatchTurn() {
    }

    public long turnId() {
        return mTurnId;
    }

    public long playerId() {
        return mPlayerId;
    }

    public String data() {
        return mData;
    }

    public long time() {
        return mTime;
    }

    /**
     * Only the data and player id are set; turnId and time stay 0 because no server copy exists
     * yet.
     */
    public static MCGCMatchTurn createWithData(String data) {
        MCGCMatchTurn turn = new MCGCMatchTurn();
        turn.mData = data;
        turn.mPlayerId = MCGCSession.currentSession().getCurrentPlayerId();
        return turn;
    }

    /**
     * A null object gives ids 0 and null data. Missing keys give id 0, player -1 and data "".
     */
    static MCGCMatchTurn fromJsonObject(JSONObject object) {
        MCGCMatchTurn turn = new MCGCMatchTurn();
        if (object != null) {
            turn.mTurnId = object.optLong("id");
            turn.mPlayerId = object.optLong("user_id", -1);
            turn.mData = object.optString("data", "");
            turn.mTime = object.optLong("stime");
        }
        return turn;
    }

    /**
     * A null array gives an empty list. A non-object element becomes a turn with default fields.
     */
    static List<MCGCMatchTurn> fromJsonArray(JSONArray array) {
        if (array == null) {
            return new ArrayList<>();
        }

        List<MCGCMatchTurn> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(MCGCMatchTurn.fromJsonObject(array.optJSONObject(i)));
        }
        return list;
    }
}
