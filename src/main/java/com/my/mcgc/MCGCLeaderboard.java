package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representation of game leaderboard.
  */
public class MCGCLeaderboard {
    /**
     * Callback which gives list of leaderboards
     */
    public interface LoadCallback {
        /**
         * Gives loaded list of leaderboards.
         *
         * @param list loaded list of leaderboards
         * @param ex occurred exception
         */
        void onLoaded(List<MCGCLeaderboard> list, MCGCException ex);
    }

    /**
     * Callback which gives list of scores
     */
    public interface ScoreListCallback {
        /**
         * Gives loaded list of scores.
         *
         * @param scores loaded list of scores
         * @param ex occurred exception
         */
        void onLoaded(MCGCLeaderboardScoreList scores, MCGCException ex);
    }

    /**
     * Represents leaderboard's description.
     *
     */
    public final static class Description {
        private String mTitle;
        private String mDescription;
        private String mIconUrl;

        /**
         * Title getter
         * @return title of description
         */
        public String title() {
            return mTitle;
        }

        /**
         * Body getter
         * @return description text
         */
        public String description() {
            return mDescription;
        }

        /**
         * Icon url getter
         * @return url to icon's image
         */
        public String iconUrl() {
            return mIconUrl;
        }

        private Description() {

        }

        static Description fromJsonObject(JSONObject json) {
            final Description desc = new Description();
            if (json != null) {
                desc.mTitle = json.optString("title");
                desc.mDescription = json.optString("description");
                desc.mIconUrl = json.optString("icon");
            }

            return desc;
        }
    }

    /**
     * Keyed by locale as sent by the server; filled only in fromJsonObject.
     */
    private final Map<String, Description> mDescription = new Hashtable<String, Description>();

    private boolean mAscending;
    private boolean mChangeable;
    private boolean mDaily;
    private boolean mWeekly;
    private boolean mMonthly;

    private String mLeaderboardId;

    private MCGCLeaderboard() {
    }

    /**
     * Leaderboard's id getter
     * @return leaderboard's id
     */
    public String leaderboardId() {
        return mLeaderboardId;
    }

    /**
     * Whether scores are ordered in ascending order
     * @return true if ordered ascending
     */
    public boolean isAscending() {
        return mAscending;
    }

    /**
     * Whether score can be changed
     * @return true if score can be changed
     */
    public boolean isChangeable() {
        return mChangeable;
    }

    /**
     * Whether daily rating is available
     * @return true if daily rating available
     */
    public boolean isDaily() {
        return mDaily;
    }

    /**
     * Whether weekly rating is available
     * @return true if weekly rating available
     */
    public boolean isWeekly() {
        return mWeekly;
    }

    /**
     * Whether monthly rating is available
     * @return true if monthly rating available
     */
    public boolean isMonthly() {
        return mMonthly;
    }

    /**
     * Localized leaderboard's descriptions getter
     * @return map of descriptions, locale is key
     */
    public Map<String, Description> description() {
        return mDescription;
    }

    /**
     * Localized leaderboard's description getter
     * @return leaderboard's description for locale, or an empty description if there is none
     */
    public Description getDescription(String locale) {
        // A missing locale yields a fresh empty Description with null fields, never null.
        return mDescription.containsKey(locale) ? mDescription.get(locale) : new Description();
    }

    /**
     * Loads list of scores for some players.
     * Loading is asynchronous, result will be received at callback.
     *
     * @param playerIds list of player ids
     * @param type leaderboard type
     * @param callback will be invoked after operation complete
     * @see MCGCLeaderboardType
     * <code>playerIds</code> are assumed to contain all valid ids, no filter is applied
     */
    public void loadScores(List<Long> playerIds, MCGCLeaderboardType type,
                           ScoreListCallback callback) {
        // Ids are joined with "," into one user_ids parameter.
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARDS_SCORE_LIST);
        final String ids = MCGCUtils.listToString(playerIds, ",");
        request.putParam("rating", mLeaderboardId)
                .putParam("type", type.toServerType())
                .putParam("user_ids", ids);
        loadScores(request, callback);
    }

    /**
     * Loads list of scores starting from given place.
     * Loading is asynchronous, result will be received at callback.
     *
     * @param place starting place
     * @param count number of scores to load
     * @param type leaderboard type
     * @param callback will be invoked after operation complete
     * @see MCGCLeaderboardType
     */
    public void loadScores(long place, int count, MCGCLeaderboardType type,
                           ScoreListCallback callback) {
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARDS_TOP_SCORE_LIST);
        request.putParam("rating", mLeaderboardId)
                .putParam("type", type.toServerType())
                .putParam("place", String.valueOf(place))
                .putParam("limit", String.valueOf(count));
        loadScores(request, callback);
    }

    /**
     * Loads list of leaderboards which are tied to current game.
     * Loading is asynchronous, result will be received at callback.
     *
     * @param callback will be invoked after operation complete
     */
    public static void load(LoadCallback callback) {
        // Wrapping the callback moves its delivery to the main thread.
        final LoadCallbackUiHelper uiCallback = new LoadCallbackUiHelper(callback);
        final MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_LEADERBOARD_DESCRIPTION_LIST);
        MCGCThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a background thread; any MCGCException from the request is passed to
                    // the callback with a null list.
                    final JSONArray dataArray = request.execute().dataAsArray();
                    final List<MCGCLeaderboard> list = new ArrayList<MCGCLeaderboard>(dataArray.length());
                    for (int i = 0; i < dataArray.length(); i++) {
                        // A non-object array element becomes a leaderboard with default fields.
                        list.add(fromJsonObject(dataArray.optJSONObject(i)));
                    }

                    uiCallback.onLoaded(list, null);
                } catch (MCGCException e) {
                    uiCallback.onLoaded(null, e);
                }
            }
        });
    }

    /**
     * Builds a leaderboard with only its id set, enough for loadScores; flags default to false and
     * descriptions are empty.
     */
    public static MCGCLeaderboard createWithId(String id) {
        final MCGCLeaderboard leaderboard = new MCGCLeaderboard();
        leaderboard.mLeaderboardId = id;
        return leaderboard;
    }

    private static void loadScores(MCGCRequest request, ScoreListCallback callback) {
        final ScoreListCallbackUiHelper uiCallback = new ScoreListCallbackUiHelper(callback);
        request.setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException error) {
                // A null response means the request failed and error carries the cause; a non-null
                // response may still hold a server error.
                if (response != null) {
                    if (response.isError()) {
                        // There was an error
                        uiCallback.onLoaded(null, response.getError());
                    } else {
                    // We've received list of leaderboard scores, need to sort it
                    MCGCLeaderboardScoreList list = MCGCLeaderboardScoreList.fromResponse(response);
                    // Scores are sorted by rank before delivery, whatever order the server used.
                    Collections.sort(list, new RankComparator());
                    uiCallback.onLoaded(list, null);}
                } else {
                    // There was an error
                    uiCallback.onLoaded(null, error);
                }
            }
        });
        // Sent through the current session; the callback fires when the response arrives.
        MCGCSession.currentSession().performRequest(request);
    }

    private static MCGCLeaderboard fromJsonObject(JSONObject json) {
        final MCGCLeaderboard leaderboard = new MCGCLeaderboard();
        if (json != null) {
            leaderboard.mLeaderboardId = json.optString("code", "");
            // Missing "asc" counts as ascending, while the other flags default to off.
            leaderboard.mAscending = json.optInt("asc", 1) == 1;
            leaderboard.mChangeable = json.optInt("change", 0) == 1;
            leaderboard.mDaily = json.optInt("day", 0) == 1;
            leaderboard.mWeekly = json.optInt("week", 0) == 1;
            leaderboard.mMonthly = json.optInt("month", 0) == 1;

            final JSONObject descrObj = json.optJSONObject("description");
            if (descrObj != null) {
                final Iterator<String> langs = descrObj.keys();
                while (langs.hasNext()) {
                    final String key = langs.next();
                    final Description value = Description.fromJsonObject(descrObj.optJSONObject(key));
                    leaderboard.mDescription.put(key, value);
                }
            }
        }

        return leaderboard;
    }

    private static class RankComparator implements Comparator<MCGCLeaderboardScore> {
        @Override
        public int compare(MCGCLeaderboardScore lhs, MCGCLeaderboardScore rhs) {
            // Compares by sign instead of casting the long difference to int, which could overflow
            // and flip the order.
            final long diff = lhs.rank() - rhs.rank();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Both helpers drop results silently when the caller passed a null callback, otherwise post
     * them to the main looper.
     */
    private static class ScoreListCallbackUiHelper implements ScoreListCallback {
        private final ScoreListCallback mCallback;
        private final Handler mMainHandler;

        ScoreListCallbackUiHelper(ScoreListCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final MCGCLeaderboardScoreList scores, final MCGCException ex) {
            if (mCallback == null) {
                return;
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(scores, ex);
                }
            });
        }
    }

    private static class LoadCallbackUiHelper implements LoadCallback {
        private final MCGCLeaderboard.LoadCallback mCallback;
        private final Handler mMainHandler;

        LoadCallbackUiHelper(LoadCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final List<MCGCLeaderboard> list, final MCGCException ex) {
            if (mCallback == null) {
                return;
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(list, ex);
                }
            });
        }
    }
}
