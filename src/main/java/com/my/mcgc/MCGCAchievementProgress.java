/*
 * Holds one player's progress on one achievement: a percent clamped to 0..100, a completion count
 * and an unlock time. report() moves progress forward and writes it, together with a history
 * change, to the local database. load() and fetchFromServer() get the progress list from the cache
 * or from the server. Server results are merged with cached rows by id, saved, and stamped with an
 * update time that isCachedDataValid() compares against. Load callbacks go through
 * LoadCallbackUiHelper, which posts them to the main looper.
 */
package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCGCAchievementProgress {

    /**
     * Gets either a list with a null exception or a null list with an exception; none of the paths
     * below pass both as non-null.
     */
    public interface LoadCallback {
        public void onLoaded(List<MCGCAchievementProgress> progressList, MCGCException ex);
    }

    private String mAchievementId;
    private int mProgress;
    /**
     * Number of completions; isCompleted() alone does not raise it.
     */
    private int mCount;
    /**
     * In MCGCUtils.unixTimestamp() units; 0 means not yet unlocked, which updateProgressInfo
     * relies on before stamping a time.
     */
    private long mUnlockTime;

    /**
     * Filled lazily by info() or directly through setInfo().
     */
    private MCGCAchievementInfo mInfo;

    /**
     * Package-private; public callers get instances through createForAchievement().
     */
    MCGCAchievementProgress() {
    }

    public String achievementId() {
        return mAchievementId;
    }

    void setAchievementId(String achievementId) {
        mAchievementId = achievementId;
    }

    public int progress() {
        return mProgress;
    }

    /**
     * Ranking value used by mergeWith: a repeatable achievement sitting at 100 ranks as 0, because
     * any new report restarts it. Example: with equal counts, a repeatable record at 100 loses to
     * one at 40.
     */
    int comparableProgress() {
        if((info().isRepeatable() && mProgress == 100)) return 0;

        return mProgress;
    }

    /**
     * Clamps rather than rejects: 150 becomes 100 and -5 becomes 0. fromJsonObject assigns
     * mProgress directly and skips this clamp.
     */
    void setProgress(int progress) {
        mProgress = progress;
        if(mProgress > 100) mProgress = 100;
        else if(mProgress < 0) mProgress = 0;
    }

    public int count() {
        return mCount;
    }

    void setCount(int count) {
        mCount = count;
    }

    public long unlockTime() {
        return mUnlockTime;
    }

    void setUnlockTime(long unlockTime) {
        mUnlockTime = unlockTime;
    }

    /**
     * With a null or empty id, nothing is read and null is returned. A null read result is not
     * kept, so a later call queries the database again.
     */
    public MCGCAchievementInfo info() {
        if (mInfo == null) {
            if (mAchievementId != null && mAchievementId.length() > 0) {
                mInfo = MCGCDatabaseHelper.readAchievementInfo(mAchievementId);
            }
        }

        return mInfo;
    }

    void setInfo(MCGCAchievementInfo info) {
        mInfo = info;
    }

    /**
     * Because setProgress clamps, any value reported at or above 100 ends up here as exactly 100.
     */
    public boolean isCompleted() {
        return mProgress == 100;
    }

    /**
     * In read-only mode this logs and returns with nothing changed. playerId stays -1 when there
     * is no valid session. If a row already exists, that stored record is advanced to this
     * object's progress and written instead, so its count and first unlock time carry over.
     * Example: stored non-repeatable row at 100 with unlock time T, then report(100) on a fresh
     * object writes count 1 and keeps T.
     */
    public void report(int progress) {
        if (MCGC.isReadOnly()) {
            MCGCLog.error("Achievement progress reporting requires write permissions");
            return;
        }

        updateProgressInfo(progress);

        MCGCSession session = MCGCSession.currentSession();
        long playerId = -1;
        if(session != null && session.isValid())
            playerId = session.getCurrentPlayerId();

        MCGCAchievementProgress progressWithCount = MCGCDatabaseHelper.readAchievementProgress(mAchievementId);
        if(progressWithCount != null) {
            progressWithCount.updateProgressInfo(mProgress);
            MCGCDatabaseHelper.changeAchievement(progressWithCount, playerId);
        }
        else {
            MCGCDatabaseHelper.changeAchievement(this, playerId);
        }
    }

    /**
     * Takes the other record's count and progress when it has more completions, or the same count
     * and a higher comparableProgress (&& binds tighter than ||). Id and unlock time are never
     * copied. Example: count 1 at 30 merged with count 1 at 50 gives 50.
     */
    void mergeWith(MCGCAchievementProgress another) {
        if(another.count() > count() || another.count() == count() && (another.comparableProgress() > comparableProgress())) {
            setCount(another.count());
            setProgress(another.progress());
        }
    }

    /**
     * Non-repeatable progress only rises: 60 then 40 stays 60. A repeatable achievement at 100
     * accepts any value, so 100 then 20 starts a new round. Every call that ends at 100 on a
     * repeatable achievement adds one to the count, even if it was already at 100.
     */
    private void updateProgressInfo(int progress) {
        if ((info().isRepeatable() && mProgress == 100)) {
            setProgress(progress);
        } else if(progress > mProgress) {
            setProgress(progress);
        }

        // Reaching 100 again on a non-repeatable achievement keeps the count at 1 and keeps the
        // first unlock time.
        if (mProgress == 100) {
            if (info().isRepeatable()) {
                mCount++;
            } else {
                mCount = 1;
            }

            // Only the first completion stamps a time; repeat completions (count above 1) and
            // already-unlocked records keep theirs.
            if (mCount == 1 && mUnlockTime == 0) {
                mUnlockTime = MCGCUtils.unixTimestamp();
            }
        }
    }

    /**
     * Only the id is set; progress, count and unlock time start at 0.
     */
    public static MCGCAchievementProgress createForAchievement(String achievementId) {
        MCGCAchievementProgress progress = new MCGCAchievementProgress();
        progress.mAchievementId = achievementId;

        return progress;
    }

    /**
     * Without forceUpdate, a non-empty cache is returned whatever its age; an empty cache falls
     * through to the server. Every result reaches the caller through the main-looper helper.
     */
    public static void load(boolean forceUpdate, LoadCallback callback) {
        MCGCSession session = MCGCSession.currentSession();
        LoadCallbackUiHelper callbackUiHelper = new LoadCallbackUiHelper(callback);

        if(!forceUpdate) {
            List<MCGCAchievementProgress> achievementProgressList = MCGCDatabaseHelper.readAchievementProgressList();
            if(!achievementProgressList.isEmpty()) {
                callbackUiHelper.onLoaded(achievementProgressList, null);
            }
            else {
                loadFromServer(session, callbackUiHelper);
            }
        }
        else {
            loadFromServer(session, callbackUiHelper);
        }
    }

    /**
     * The callback runs on a background thread. If the session is null, the callback hears error
     * ERROR_NOT_VALID_SESSION before any request is made.
     */
    private static void loadFromServer(final MCGCSession session, final LoadCallbackUiHelper callback) {
        if (session == null) {
            callback.onLoaded(null, new MCGCException(MCGCException.ERROR_NOT_VALID_SESSION));
            return;
        }
        // A null response passes the request's own exception on. An error response passes its
        // error. Otherwise the parsed list is merged, saved and returned.
        MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_ACHIEVEMENT_LIST).setCallback(new MCGCRequest.ResponseCallback() {
            @Override
            public void onResponse(MCGCResponse response, MCGCException exception) {
                if (response != null) {
                    if (response.isError()) {
                        callback.onLoaded(null, response.getError());
                    } else {
                        JSONArray jsonArray = response.dataAsArray();
                        List<MCGCAchievementProgress> achievementProgressList = new ArrayList<MCGCAchievementProgress>(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                            // Reads only the current session player's entry from each element.
                            MCGCAchievementProgress achievementProgress = fromJsonObject(jsonObject, session.getCurrentPlayerId());
                            achievementProgressList.add(achievementProgress);
                        }

                        // Cached rows whose ids are missing from the server list are not added
                        // here. Because writes only update or insert, those rows stay in the
                        // table.
                        List<MCGCAchievementProgress> cachedProgressList = MCGCDatabaseHelper.readAchievementProgressList();
                        if(!cachedProgressList.isEmpty()) {
                            mergeProgress(achievementProgressList, cachedProgressList);
                        }

                        MCGCDatabaseHelper.writeAchievementProgressList(achievementProgressList);
                        // isCachedDataValid() measures freshness from this stamp.
                        MCGCPreferences.instance().setAchievementProgressListUpdateTime(MCGCUtils.unixTimestamp());

                        callback.onLoaded(achievementProgressList, null);
                    }
                } else {
                    callback.onLoaded(null, exception);
                }
            }
        });

        session.performRequest(request);
    }

    /**
     * Compares every server record with every cached one. A server record with several same-id
     * cached rows is merged with each of them in turn.
     */
    private static void mergeProgress(List<MCGCAchievementProgress> serverProgressList, List<MCGCAchievementProgress> localProgressList) {
        for(MCGCAchievementProgress serverProgress : serverProgressList) {
            for(MCGCAchievementProgress localProgress : localProgressList) {
                if(serverProgress.achievementId().equals(localProgress.achievementId())) {
                    serverProgress.mergeWith(localProgress);
                }
            }
        }
    }

    /**
     * Looks up "user_data" under the decimal player id, e.g. 42 becomes "42". With no entry for
     * that player, progress, count and unlock time stay 0. A null object yields a record with a
     * null id.
     */
    private static MCGCAchievementProgress fromJsonObject(JSONObject jsonObject, long playerId) {
        MCGCAchievementProgress achievementProgress = new MCGCAchievementProgress();
        if (jsonObject != null) {
            achievementProgress.mAchievementId = jsonObject.optString("code");
            JSONObject userData = jsonObject.optJSONObject("user_data");
            String playerIdString = String.valueOf(playerId);

            if (userData != null && userData.has(playerIdString)) {
                JSONObject data = userData.optJSONObject(playerIdString);

                achievementProgress.mProgress = data.optInt("progress");
                achievementProgress.mCount = data.optInt("cnt");
                achievementProgress.mUnlockTime = data.optLong("stime");
            }
        }

        return achievementProgress;
    }

    /**
     * Fresh when fewer than 1800 (30 * 60) timestamp units have passed since the last successful
     * server load.
     */
    private static boolean isCachedDataValid() {
        long lastUpdateTime = MCGCPreferences.instance().getAchievementProgressListUpdateTime();
        long timePassed   = MCGCUtils.unixTimestamp() - lastUpdateTime;

        return timePassed < 30 * 60;
    }


    /**
     * Background refresh: skipped without a valid session or while the cache is fresh. The result
     * is only logged.
     */
    static void fetchFromServer() {
        MCGCSession session = MCGCSession.currentSession();
        if(session == null || !session.isValid() || isCachedDataValid())
            return;

        LoadCallbackUiHelper callbackUiHelper = new LoadCallbackUiHelper(new LoadCallback() {
            @Override
            public void onLoaded(List<MCGCAchievementProgress> progressList, MCGCException ex) {
                if (progressList != null) {
                    MCGCLog.verbose("Achievement's progress list has been fetched successfully");
                } else {
                    MCGCLog.verbose("Fail to fetch achievement's progress list: %s", ex);
                }
            }
        });

        loadFromServer(session, callbackUiHelper);
    }

    /**
     * Created once per load; the Handler is bound to the application's main looper, so onLoaded
     * can be called from any thread. A null wrapped callback is silently dropped.
     */
    private static class LoadCallbackUiHelper implements LoadCallback {
        private final LoadCallback mCallback;
        private final Handler mMainHandler;

        LoadCallbackUiHelper(LoadCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onLoaded(final List<MCGCAchievementProgress> progressList, final MCGCException ex) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoaded(progressList, ex);
                    }
                }
            });
        }
    }
}
