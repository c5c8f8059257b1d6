/*
 * Keeps a two-participant, turn-based match in step with the server. Each action (finish,
 * participant order, ready, turn, update) builds an MCGCRequest, and performMatchRequest adds the
 * round id and hands it to the current MCGCSession. On success, fillWithJsonObject overwrites the
 * local state from the reply before the callback runs, and callbacks are posted to the main
 * looper. Instances come only from createFromRequest, which needs a confirmed MCGCMatchRequest and
 * then fetches the details, or from load, which builds one match per item of a list reply.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCMatch {
    // Currently, only 2 player games are supported

    static int MAX_PARTICIPANT_COUNT = 2;

    /**
     * Sent as round_id with every match action; it is 0 until createFromRequest sets it or a reply
     * fills it from "id".
     */
    private long mMatchId;
    // one slot per participant plus a trailing slot used for UNKNOWN
    private final long mParticipantPlayerIds[];
    /**
     * Start data for each participant, read from start_data1 and start_data2; a missing key gives
     * "".
     */
    private final String mParticipantStartData[];
    /**
     * True only when the reply's playerN_ready value is exactly 1.
     */
    private final boolean mParticipantReady[];
    /**
     * Raw server value: 1 maps to FIRST, 2 to SECOND, and anything else, including the 0 used when
     * the key is missing, maps to UNKNOWN.
     */
    private int mFirstTurnPlayer;
    private MCGCMatchStatus mStatus = MCGCMatchStatus.UNKNOWN;
    /**
     * Null until the first fill, because it has no initializer.
     */
    private MCGCMatchResult mResult;
    private long mStartTime;
    private long mChangeTime;

    /**
     * Replaced only when a reply contains a last_turn object, so a reply without one keeps the
     * previous turn.
     */
    private MCGCMatchTurn mLastTurn;

    /**
     * Every slot starts with player id -1, empty start data and not ready. Lookups made before the
     * first fill, and lookups for UNKNOWN, return these defaults.
     */
    private MCGCMatch() {
        mParticipantPlayerIds = new long[MAX_PARTICIPANT_COUNT + 1];
        mParticipantStartData = new String[MAX_PARTICIPANT_COUNT + 1];
        mParticipantReady = new boolean[MAX_PARTICIPANT_COUNT + 1];

        for (int i = 0; i <= MAX_PARTICIPANT_COUNT; i++) {
            mParticipantPlayerIds[i] = -1;
            mParticipantStartData[i] = "";
            mParticipantReady[i] = false;
        }
    }

    public long matchId() {
        return mMatchId;
    }

    /**
     * UNKNOWN maps to the trailing slot, which fillWithJsonObject never writes, so that lookup
     * always gives -1.
     */
    public long getPlayerId(MCGCMatchParticipant participant) {
        return mParticipantPlayerIds[getParticipantIndex(participant)];
    }

    public String getParticipantStartData(MCGCMatchParticipant participant) {
        return mParticipantStartData[getParticipantIndex(participant)];
    }

    public boolean isParticipantReady(MCGCMatchParticipant participant) {
        return mParticipantReady[getParticipantIndex(participant)];
    }

    public MCGCMatchTurn lastTurn() {
        return mLastTurn;
    }

    /**
     * For example, first_turn_player 2 gives SECOND, and a missing key, read as 0, gives UNKNOWN.
     */
    public MCGCMatchParticipant firstTurnParticipant() {
        switch (mFirstTurnPlayer) {
            case 1 : return MCGCMatchParticipant.FIRST;
            case 2 : return MCGCMatchParticipant.SECOND;
        }
        return MCGCMatchParticipant.UNKNOWN;
    }

    public MCGCMatchParticipant currentTurnParticipant() {
        // Only the two turn statuses name a participant; any other status, including UNKNOWN
        // before the first fill, gives UNKNOWN.
        switch (mStatus) {
            case FIRST_PLAYER_TURN:
                return MCGCMatchParticipant.FIRST;
            case SECOND_PLAYER_TURN:
                return MCGCMatchParticipant.SECOND;
        }
        return MCGCMatchParticipant.UNKNOWN;
    }

    public MCGCMatchStatus status() {
        return mStatus;
    }

    public MCGCMatchResult result() {
        return mResult;
    }

    public long startTime() {
        return mStartTime;
    }

    public long changeTime() {
        return mChangeTime;
    }

    /**
     * Sends the result's integer code as finish_status, so SECOND_PLAYER_SURRENDER is sent as "5".
     * On success the match is refilled from the reply and passed to the callback.
     */
    public void finish(MCGCMatchResult result, MatchCallback callback) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_FINISH);
        request.putParam("finish_status", String.valueOf(result.toInt()));
        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    public interface MatchTurnListCallback {
        void onLoaded(List<MCGCMatchTurn> turns, MCGCException exception);
    }

    /**
     * Builds its own request rather than using performMatchRequest, and posts its result to the
     * main looper through a wrapping callback. The reply object carries match fields as well as
     * the turn list.
     */
    public void loadTurns(final MatchTurnListCallback _callback) {
        final MatchTurnListCallback callback = new MatchTurnListCallback() {
            @Override
            public void onLoaded(final List<MCGCMatchTurn> turns, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onLoaded(turns, exception);
                    }
                });
            }
        };

        MCGCRequest req = new MCGCRequest(MCGCRequest.ACTION_MATCH_TURN_LIST);
        req.putParam("round_id", String.valueOf(mMatchId));
        req.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onLoaded(null, response.getError());
                    } else {
                        // Refreshes the match from the same reply before extracting "turns", so
                        // loading turns also updates status and participants.
                        MCGCMatch.this.fillWithJsonObject(response.dataAsObject());
                        JSONArray array = response.dataAsObject().optJSONArray("turns");
                        // A missing "turns" array becomes an empty list, never null.
                        List<MCGCMatchTurn> list = MCGCMatchTurn.fromJsonArray(array);
                        callback.onLoaded(list, null);
                    }
                } else {
                    callback.onLoaded(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(req);
    }

    /**
     * FIRST is sent as "1" and SECOND as "2"; UNKNOWN would send "0".
     */
    public void sendParticipantOrder(MCGCMatchParticipant firstTurnPlayer, MatchCallback callback) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_FIRST_TURN);
        request.putParam("first_turn", String.valueOf(firstTurnPlayer.toInt()));
        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    /**
     * start_data is attached only when both the turn and its data are non-null; otherwise the
     * ready request goes out with just round_id.
     */
    public void sendReady(MCGCMatchTurn startTurn, MatchCallback callback) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_READY);
        if (startTurn != null && startTurn.data() != null) {
            request.putPostParam("start_data", startTurn.data());
        }
        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    /**
     * data is attached only when both the turn and its data are non-null.
     */
    public void sendTurn(MCGCMatchTurn turn, MatchCallback callback) {
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_TURN);
        if (turn != null && turn.data() != null) {
            request.putPostParam("data", turn.data());
        }
        performMatchRequest(request, new MatchCallbackUiHelper(callback));
    }

    /**
     * Sends only round_id, and the reply refills every field of the match.
     */
    public void update(MatchCallback callback) {
        performMatchRequest(new MCGCRequest(MCGCRequest.ACTION_MATCH_INFO), new MatchCallbackUiHelper(callback));
    }

    /**
     * Checks participants in enum order: UNKNOWN, FIRST, SECOND. UNKNOWN's slot always holds -1,
     * so a current player id of -1 yields UNKNOWN, and an id that matches no participant also
     * yields UNKNOWN.
     */
    public MCGCMatchParticipant getCurrentPlayerParticipant() {
        long id = MCGCSession.currentSession().getCurrentPlayerId();

        for (MCGCMatchParticipant p : MCGCMatchParticipant.values()) {
            if (mParticipantPlayerIds[getParticipantIndex(p)] == id) {
                return p;
            }
        }
        return MCGCMatchParticipant.UNKNOWN;
    }

    public interface MatchCallback {
        void onResult(MCGCMatch match, MCGCException exception);
    }

    /**
     * Fails through the callback, and never throws, when the request has no round id or either
     * side has not confirmed. The new match reaches the caller only after the info request has
     * filled it.
     */
    public static void createFromRequest(MCGCMatchRequest request, MatchCallback callback) {
        //just in case callback is null
        MatchCallback helper = new MatchCallbackUiHelper(callback);
        //check request
        if (request.matchId() == 0
                || !request.isCreatorConfirmed()
                || !request.isOpponentConfirmed()) {
            helper.onResult(null, new MCGCException(MCGCException.ERROR_NOT_CONFIRMED_MATCH_REQUEST));
            return;
        }
        //create match
        MCGCMatch match = new MCGCMatch();
        // Must be set before update, because performMatchRequest sends it as round_id.
        match.mMatchId = request.matchId();
        //update match data
        match.update(helper);
    }

    public interface MatchListCallback {
        void onLoaded(List<MCGCMatch> list, MCGCException exception);
    }

    /**
     * The filter is sent as "opened": ALL is 0, NOT_FINISHED is 1 and FINISHED is 2. The results
     * are posted to the main looper.
     */
    public static void load(MCGCMatchFilter filter, final MatchListCallback _callback) {
        final MatchListCallback callback = new MatchListCallback() {
            @Override
            public void onLoaded(final List<MCGCMatch> matches, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onLoaded(matches, exception);
                    }
                });
            }
        };

        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_LIST);
        request.putParam("opened", String.valueOf(filter.toInt()));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onLoaded(null, response.getError());
                    } else {
                        List<MCGCMatch> list;
                        JSONArray array = response.dataAsArray();
                        // A reply without a data array gives an empty list rather than null.
                        if (array != null) {
                            list = new ArrayList<>(array.length());
                            for (int i = 0; i < array.length(); i++) {
                                MCGCMatch match = new MCGCMatch();
                                // An array element that is not an object leaves this match with
                                // its constructor defaults, because fillWithJsonObject returns
                                // early on null.
                                match.fillWithJsonObject(array.optJSONObject(i));
                                list.add(match);
                            }
                        } else {
                            list = new ArrayList<>();
                        }
                        callback.onLoaded(list, null);
                    }
                } else {
                    callback.onLoaded(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Callers add their own action parameters, and this method adds round_id and the reply
     * handling. An error reply gives (null, error), no reply gives (null, initException), and
     * success refills this match and passes it along.
     */
    private void performMatchRequest(MCGCRequest request, final MatchCallbackUiHelper callback) {
        request.putParam("round_id", String.valueOf(mMatchId));
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        MCGCMatch.this.fillWithJsonObject(response.dataAsObject());

                        callback.onResult(MCGCMatch.this, null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Server keys are 1-based (player1, player2) and map to array indexes 0 and 1. A player id of
     * 0 or a missing one becomes -1, so -1 always means no player. For example, {"player1": 42,
     * "player2": 0} gives ids [42, -1, -1]. A null object leaves all state unchanged.
     */
    private void fillWithJsonObject(JSONObject object) {
        if (object == null) {
            return;
        }

        // Overwritten on every fill; a reply without "id" sets it to 0.
        mMatchId = object.optLong("id");
        for (int i = 1; i <= MAX_PARTICIPANT_COUNT; i++) {
            mParticipantPlayerIds[i - 1] = object.optLong("player" + i, -1);
            if (mParticipantPlayerIds[i - 1] == 0) {
                mParticipantPlayerIds[i - 1] = -1;
            }
            mParticipantStartData[i - 1] = object.optString("start_data" + i, "");
            mParticipantReady[i - 1] = object.optInt("player" + i + "_ready", 0) == 1;
        }
        mFirstTurnPlayer = object.optInt("first_turn_player", 0);
        // Status and result fall back to code 0 when their keys are missing.
        mStatus = MCGCMatchStatus.fromInt(object.optInt("round_status", 0));
        mResult = MCGCMatchResult.fromInt(object.optInt("finish_status", 0));
        mStartTime = object.optLong("stime");
        mChangeTime = object.optLong("atime");

        JSONObject lastTurn = object.optJSONObject("last_turn");
        if (lastTurn != null) {
            mLastTurn = MCGCMatchTurn.fromJsonObject(lastTurn);
        }
    }

    /**
     * FIRST maps to 0 and SECOND to 1; UNKNOWN falls through to MAX_PARTICIPANT_COUNT, which is 2,
     * the trailing default slot.
     */
    private static int getParticipantIndex(MCGCMatchParticipant participant) {
        switch (participant) {
            case FIRST:
                return 0;
            case SECOND:
                return 1;
        }
        return MAX_PARTICIPANT_COUNT;
    }

    /**
     * Wraps a caller's MatchCallback so that results are posted to the main looper; a null
     * callback turns onResult into a no-op.
     */
    private static class MatchCallbackUiHelper implements MatchCallback {
        private final MatchCallback mCallback;
        private final Handler mMainHandler;

        private MatchCallbackUiHelper(MatchCallback callback) {
            mCallback = callback;
            // The Handler is created at construction, so MCGC.appContext() must already be
            // available when any match action starts.
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onResult(final MCGCMatch match, final MCGCException exception) {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onResult(match, exception);
                }
            });
        }
    }
}
