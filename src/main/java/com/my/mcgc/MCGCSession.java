package com.my.mcgc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;

/**
 * Session class which handle user authorization and user activity
 */
public class MCGCSession {

    private static final String PREFERENCE_NAME = "my.com.mcgc.session_info";
    /**
     * This is a mutable public static, so changing it affects only sessions started after the
     * change.
     */
    public static long FETCH_ACHIEVEMENT_LIST_DELAY_MS = 10000;

    /**
     * Callback that is used for receiving result from {@link com.my.mcgc.MCGCSession#startWithSocial(MCGCAuthParams, MCGCSession.AuthorizeCallback)}
     */
    public static interface AuthorizeCallback {
        /**
         * Callback that is used to report result of {@link com.my.mcgc.MCGCSession#startWithSocial(MCGCAuthParams, MCGCSession.AuthorizeCallback)}
         * @param session Active session if parameter |ex| equal to null
         * @param ex Exception happened or null otherwise
         */
        void onAuthorize(MCGCSession session, MCGCException ex);
    }

    private final MCGCQueue mQueue;
    private final MCGCSyncThread mSyncThread;

    private long mPlayerId;
    private String mToken;
    private long mExpirationDate;
    private MCGCPlayer mPlayer;

    /**
     * Holds only the most recently started session. Starting a new one replaces it but does not
     * close the old one.
     */
    private static MCGCSession mCurrentSession;

    private MCGCSession() {
        mQueue =  new MCGCQueue();
        mSyncThread = new MCGCSyncThread();
        mPlayerId = -1;
    }

    /**
     * Get user information. Return null if session is closed or was not started.
     * @return User information. Return null if session is closed or was not started.
     */
    public MCGCPlayer currentPlayer() {
        // Returns a copy so that callers cannot change the session's player.
        return mPlayer != null ? mPlayer.copy() : null;
    }

    /* package */ void setCurrentPlayer(MCGCPlayer player) {
        mPlayer = player.copy();
    }

    /**
     * Returns id of player that is used during this session.
     * @return Id of player
     */
    public long getCurrentPlayerId() {
        return mPlayerId;
    }

    /**
     * Returns true if session has been authorized and not expired.
     * @return true if session has been authorized and not expired
     */
    public boolean isValid() {
        // Validity needs all three: a positive id, a non-empty token and an unexpired timestamp.
        // close() and the unloaded defaults (-1, "", -1) each make this false.
        return mPlayerId > 0 && mToken != null && mToken.length() > 0 &&
                mExpirationDate > MCGCUtils.unixTimestamp();
    }

    /**
     * Stop session. |currentSession()| will still return this session,
     * but it is not valid anymore. To get a valid session user should call
     * MCGCSession.startWithSocial. After calling |close()| all other
     * calls will return exception.
     */
    public void close() {
        // TODO: Cancel requests for this session, don't process them

        mQueue.stop();
        mSyncThread.stop();
        mPlayerId = -1;
        mToken = "";
        mExpirationDate = -1;
        mPlayer = null;
    }

    /**
     * Close this session and removes all session data.
     */
    public void closeAndClear() {
        // close() sets the cleared values first, so saveSessionInfo() persists the cleared state
        // and a later start() restores an invalid session.
        close();
        saveSessionInfo();
    }

    /**
     * Restore session from local storage and start executing requests.
     * Session would not be valid if previous session has expired.
     *
     * @return Session
     */
    public static MCGCSession start() {
        MCGCSession session = new MCGCSession();
        // Loading comes first because silent authorization checks isValid() against the loaded
        // values. The current session is assigned before the background reauth completes.
        session.tryLoadSessionInfo();
        session.trySilentAuthorization();
        mCurrentSession = session;
        return session;
    }

    /**
     * Start new session by authorizing user. Session will be authorized
     * during executing of passed MCGCAuthParams object.
     *
     * @param params Authorization params
     * @param callback Authorization callback. Will be invoked in main thread
     */
    public static void startWithSocial(MCGCAuthParams params,
                                       AuthorizeCallback callback) {
        MCGCSession session = new MCGCSession();
        session.authorizeUser(params, callback);
        // The session becomes current immediately, but performRequest rejects requests with ERROR_NOT_VALID_SESSION
        // until authorization succeeds.
        mCurrentSession = session;
    }

    /**
     * Returns current session that have been started.
     * Please note that it may be not valid, so check |isValid()| on
     * each important stage.
     * @return Current session that have been started
     */
    public static MCGCSession currentSession() {
        return mCurrentSession;
    }

    /* package */ void performRequest(MCGCRequest request) {
        // Every queued request carries the session credentials. An invalid session fails the
        // request through its own callback instead of queueing it.
        if (isValid()) {
            request.putParam("mcgc_id", String.valueOf(mPlayerId))
                    .putParam("mcgc_token", mToken);
            mQueue.add(request);
        } else {
            request.invokeCallback(null,
                    new MCGCException(MCGCException.ERROR_NOT_VALID_SESSION));
        }
    }

    private void authorizeUser(final MCGCAuthParams params,
                               final AuthorizeCallback userCallback) {
        final AuthorizeCallback callback =
                new AuthorizeCallbackUiHelper(userCallback);
        MCGCThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
                params.putIntoRequest(request);
                try {
                    MCGCResponse response = request.execute();
                    // The response carries the session token, so its body is not logged
                    MCGCLog.verbose("Auth response has been received");
                    if (response.isError()) {
                        callback.onAuthorize(null, response.getError());
                    } else {
                        // Fields are filled and persisted before the user is notified, so the
                        // session is valid when the callback runs. The queue and the sync thread
                        // start only after that.
                        parseAuthResponse(response);
                        saveSessionInfo();
                        callback.onAuthorize(MCGCSession.this, null);
                        onSessionStarted();
                        MCGCSocialTracker.instance().sendUserInfo(mPlayer, mToken, mExpirationDate);
                    }
                } catch (MCGCException ex) {
                    MCGCLog.error("Fail to auth", ex);
                    callback.onAuthorize(null, ex);
                } catch (JSONException ex) {
                    MCGCLog.error("Fail to auth", ex);
                    // A malformed auth reply is reported as ERROR_PARSE_SERVER_RESPONSE wrapping the parse
                    // exception.
                    callback.onAuthorize(null, new MCGCException(MCGCException.ERROR_PARSE_SERVER_RESPONSE, ex));
                }
            }
        });
    }

    /**
     * getLong and getString throw if a key is missing. This can leave the fields partly updated,
     * for example a new id alongside the old token.
     */
    private void parseAuthResponse(MCGCResponse response) throws JSONException {
        mPlayerId = response.dataAsObject().getLong("id");
        mToken = response.dataAsObject().getString("token");
        mExpirationDate = response.dataAsObject().getLong("expire_date");
        mPlayer = MCGCPlayer.fromJSONObject(response.dataAsObject());
        MCGCDatabaseHelper.writePlayer(mPlayer);
    }

    private void saveSessionInfo() {
        SharedPreferences sp = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("user_id", mPlayerId);
        editor.putString("token", mToken);
        editor.putLong("expiration_date", mExpirationDate);
        editor.commit();
    }

    private void tryLoadSessionInfo() {
        SharedPreferences sp = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        mPlayerId = sp.getLong("user_id", -1);
        mToken = sp.getString("token", "");
        mExpirationDate = sp.getLong("expiration_date", -1);
        // With no stored id, -1 is passed in and the player comes from whatever readPlayer returns
        // for it.
        mPlayer = MCGCDatabaseHelper.readPlayer(mPlayerId);
    }

    private void trySilentAuthorization() {
        if (!isValid()) {
            // Because nothing runs on this path, the queue and sync thread stay stopped until
            // startWithSocial succeeds.
            return; // No sense to auth silently if previous authorization is no longer valid
        }
        MCGCThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MCGCRequest request = new MCGCRequest(MCGCRequest.ACTION_AUTH);
                request.putParam("mcgc_id", String.valueOf(mPlayerId));
                request.putParam("mcgc_token", mToken);
                try {
                    MCGCResponse response = request.execute();
                    // The response carries the session token, so its body is not logged
                    MCGCLog.verbose("Auth response has been received");
                    if (response.isError()) {
                        MCGCLog.error("Fail to auth silently", response.getError());
                        // The stored session still counts as valid, so its queued requests run
                        // and each hears the server's answer.
                        onSessionStarted();
                    } else {
                        parseAuthResponse(response);
                        saveSessionInfo();
                        onSessionStarted();
                    }
                } catch (Exception e) {
                    MCGCLog.error("Fail to auth silently", e);
                    onSessionStarted();
                }
            }
        });
    }

    private void onSessionStarted() {
        // Both start calls guard against repeats only where their own code does so.
        // MCGCSyncThread.start() returns early if a thread already exists.
        mQueue.start();
        mSyncThread.start();
        Handler mainHandler = new Handler(MCGC.appContext().getMainLooper());
        // The achievement fetch is deferred by FETCH_ACHIEVEMENT_LIST_DELAY_MS and runs on the
        // main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MCGCAchievementProgress.fetchFromServer();
                MCGCAchievementInfo.fetchFromServer();
                // TODO: Fetch leaderbaord info to enum them;
            }
        }, FETCH_ACHIEVEMENT_LIST_DELAY_MS);
    }

    private static class AuthorizeCallbackUiHelper implements
            AuthorizeCallback {

        private final AuthorizeCallback mCallback;
        private final Handler mMainHandler;

        AuthorizeCallbackUiHelper(AuthorizeCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onAuthorize(final MCGCSession session, final MCGCException ex) {
            // Unlike the save helpers, there is no null check on the callback, so a null callback
            // throws on the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onAuthorize(session, ex);
                }
            });
        }
    }

}
