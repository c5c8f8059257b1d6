/*
 * A matchmaking request: the caller sets a search key, param and timeout, then calls create, whose
 * reply supplies the request id. update, confirm, decline and delete then address the server by
 * that id. Every reply is parsed by fillParamsFromJsonObject, which keeps a field's value when its
 * key is absent. Once both sides confirm, the reply's round id lets MCGCMatch.createFromRequest
 * open the match. search and load build lists of requests from reply arrays, and every callback is
 * posted to the main looper.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCMatchRequest {
    /**
     * 0 until create's reply or a list entry supplies req_id; delete, update, confirm and decline
     * send it as req_id.
     */
    private long mId;
    /**
     * Starts as "", so create sends a key unless a fill has replaced it with null.
     */
    private String mKey = "";
    private long mParam;
    private int mTimeout;
    private MCGCMatchRequestStatus mStatus = MCGCMatchRequestStatus.NOT_CREATED;
    /**
     * -1 means no player; a 0 from the server is turned into -1.
     */
    private long mCreatorId = -1;
    private long mOpponentId = -1;
    private boolean mCreatorConfirmed;
    private boolean mOpponentConfirmed;

    private long mCreateTime;
    private long mEndTime;
    private long mChangeTime;

    private long mMatchId; // id of created round

    /**
     * These flags record whether the caller set param and timeout, so create sends them only when
     * set and an explicit 0 is still sent.
     */
    private boolean mParamIsSet = false;
    private boolean mTimeoutIsSet = false;

    public MCGCMatchRequest() {
    }

    public long requestId() {
        return mId;
    }

    public MCGCMatchRequestStatus status() {
        return mStatus;
    }

    public long creatorId() {
        return mCreatorId;
    }

    public long opponentId() {
        return mOpponentId;
    }

    public boolean isCreatorConfirmed() {
        return mCreatorConfirmed;
    }

    public boolean isOpponentConfirmed() {
        return mOpponentConfirmed;
    }

    public String searchKey() {
        return mKey;
    }

    /**
     * Accepts up to 255 characters; a 256-character key throws IllegalArgumentException.
     */
    public void setSearchKey(String key) {
        if (key.length() > 255) {
            throw new IllegalArgumentException("Search key's length must be 255 or less characters");
        }
        mKey = key;
    }

    public long searchParam() {
        return mParam;
    }

    public void setSearchParam(long param) {
        mParam = param;
        mParamIsSet = true;
    }

    public int timeout() {
        return mTimeout;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
        mTimeoutIsSet = true;
    }

    public long createTime() {
        return mCreateTime;
    }

    public long endTime() {
        return mEndTime;
    }

    public long changeTime() {
        return mChangeTime;
    }

    long matchId() {
        return mMatchId;
    }

    public interface RequestCallback {
        void onResult(MCGCMatchRequest request, MCGCException exception);
    }

    /**
     * On success, fills from the reply and then sets the creator to the current session player,
     * overriding any user_id in the reply. On failure, the callback gets a null request.
     */
    public void create(final RequestCallback _callback) {
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(request, exception);
                    }
                });
            }
        };

        MCGCRequest req = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_CREATE);
        if (mKey != null) {
            req.putParam("key", mKey);
        }
        if (mParamIsSet) {
            req.putParam("param", String.valueOf(mParam));
        }
        if (mTimeoutIsSet) {
            req.putParam("timeout", String.valueOf(mTimeout));
        }
        req.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        // Picks up req_id here; later calls to delete, update, confirm and decline
                        // depend on it.
                        fillParamsFromJsonObject(response.dataAsObject());
                        mCreatorId = MCGCSession.currentSession().getCurrentPlayerId();
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(req);
    }

    /**
     * On success, marks the status DELETED locally without reading any reply data.
     */
    public void delete(final RequestCallback _callback) {
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(request, exception);
                    }
                });
            }
        };

        MCGCRequest req = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_DELETE);
        req.putParam("req_id", String.valueOf(mId));
        req.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        mStatus = MCGCMatchRequestStatus.DELETED;
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(req);
    }

    /**
     * update, confirm and decline all go through performRequest and differ only in the action
     * name.
     */
    public void update(RequestCallback callback) {
        performRequest("game_request_status", callback);
    }

    public void confirm(RequestCallback callback) {
        performRequest("game_request_confirm", callback);
    }

    public void decline(RequestCallback callback) {
        performRequest("game_request_cancel", callback);
    }

    public interface ListCallback {
        void onResult(List<MCGCMatchRequest> list, MCGCException exception);
    }

    /**
     * With null params, the request is sent without search parameters. A reply without an array
     * gives an empty list.
     */
    public static void search(MCGCSearchParams params, final ListCallback _callback) {
        final ListCallback callback = new ListCallback() {
            @Override
            public void onResult(final List<MCGCMatchRequest> list, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(list, exception);
                    }
                });
            }
        };

        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_SEARCH);
        if (params != null) {
            params.putIntoRequest(request);
        }
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        callback.onResult(MCGCMatchRequest.getListFromJsonArray(response.dataAsArray()), null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Lists requests without sending any parameters; the results are posted to the main looper.
     */
    public static void load(final ListCallback _callback) {
        final ListCallback callback = new ListCallback() {
            @Override
            public void onResult(final List<MCGCMatchRequest> list, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(list, exception);
                    }
                });
            }
        };
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_MATCH_REQUEST_LIST);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        callback.onResult(MCGCMatchRequest.getListFromJsonArray(response.dataAsArray()), null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Adds req_id and, on success, refills this request from the reply. An error reply or no reply
     * gives a null request with the exception.
     */
    private void performRequest(String requestName, final RequestCallback _callback) {
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(final MCGCMatchRequest request, final MCGCException exception) {
                new Handler(MCGC.appContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(request, exception);
                    }
                });
            }
        };

        MCGCRequest req = new MCGCRequest(requestName);
        req.putParam("req_id", String.valueOf(mId));
        req.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException initException) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onResult(null, response.getError());
                    } else {
                        fillParamsFromJsonObject(response.dataAsObject());
                        callback.onResult(MCGCMatchRequest.this, null);
                    }
                } else {
                    callback.onResult(null, initException);
                }
            }
        });
        MCGCSession.currentSession().performRequest(req);
    }

    /**
     * For example, {"req_id":7,"user_id":0,"confirm1":1} sets the id to 7, the creator to -1 and
     * creator-confirmed to true, and leaves the other fields unchanged.
     */
    private void fillParamsFromJsonObject(JSONObject object) {
        if (object == null) {
            return;
        }
        mId = object.optLong("req_id", mId);
        mCreatorId = object.optLong("user_id", mCreatorId);
        if (mCreatorId == 0) {
            mCreatorId = -1;
        }
        mKey = object.optString("key", mKey);
        mParam = object.optLong("param", mParam);
        // The confirmation flags and the status change only when their keys are present, so a
        // partial reply never resets them.
        if (object.has("confirm1")) {
            mCreatorConfirmed = object.optInt("confirm1", 0) == 1;
        }
        if (object.has("confirm2")) {
            mOpponentConfirmed = object.optInt("confirm2", 0) == 1;
        }
        mOpponentId = object.optLong("opponent_id", mOpponentId);
        if (mOpponentId == 0) {
            mOpponentId = -1;
        }
        if (object.has("req_status")) {
            mStatus = MCGCMatchRequestStatus.fromInt(object.optInt("req_status", -1));
        }
        // This is the value that MCGCMatch.createFromRequest reads through matchId; while it stays
        // 0, that call fails.
        mMatchId = object.optLong("round_id", mMatchId);

        mCreateTime = object.optLong("req_start_time", mCreateTime);
        mEndTime = object.optLong("req_end_time", mEndTime);
        mChangeTime = object.optLong("req_edit_time", mChangeTime);
    }

    /**
     * A null array gives an empty list. An element that is not an object gives a request with
     * default fields, because the fill returns early on null.
     */
    private static List<MCGCMatchRequest> getListFromJsonArray(JSONArray array) {
        if (array == null) {
            return new ArrayList<>();
        }
        List<MCGCMatchRequest> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(MCGCMatchRequest.fromJsonObject(array.optJSONObject(i)));
        }
        return list;
    }

    private static MCGCMatchRequest fromJsonObject(JSONObject object) {
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.fillParamsFromJsonObject(object);
        return request;
    }
}
