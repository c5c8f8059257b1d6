package com.my.mcgc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

/**
 * Object that represents the save owned by player.
 * {@link #commit(CommitCallback)} |commit()| and {@link #update(UpdateCallback)} |update()| allow to
 * send data to server or receive data from server.
 *
 * Example of code how to use it:
 * <pre>
 * {@code
 * MCGCSave save = new MCGCSave();
 * save.setDescription("Any possible description");
 * save.setData("Any possible data".getBytes());
 * save.commit(new MCGCSave.CommitCallback() {
 *     public void onCommitted(MCGCSave save, MCGCException error) {
 *         if (error != null) {
 *             // Process an error
 *         } else {
 *             // Save has been sent to server and successfully processed
 *         }
 *     }
 * });
 * }
 * </pre>
 *
 * You should be authorized (see {@link com.my.mcgc.MCGCSession#startWithSocial(MCGCAuthParams, MCGCSession.AuthorizeCallback)})
 * to these methods to work.
 * All callbacks will be invoked on main thread.
 */
public class MCGCSave {

    /**
     * Callback that is used for receiving result from {@link #commit(CommitCallback)}.
     */
    public static interface CommitCallback {
        /**
         * Callback for {@link #commit(CommitCallback)}. Called async when data
         * has been sent and processed completely. |ex| is not null when
         * some error happend.
         *
         * @param save Save that was sent.
         * @param ex Exception happened or null otherwise.
         */
        void onCommitted(MCGCSave save, MCGCException ex);
    }

    /**
     * Callback that is used for receiving result from {@link #update(com.my.mcgc.MCGCSave.UpdateCallback)}
     */
    public static interface UpdateCallback {
        /**
         * Callback for {@link #update(UpdateCallback)}. Called async when data
         * has been updated from server. |ex| is not null when some error
         * happened.
         *
         * @param save Save that was updated.
         * @param ex Exception happened or null otherwise.
         */
        void onUpdated(MCGCSave save, MCGCException ex);
    }

    /**
     * Name of preference that is used for revision saving
     */
    private static final String PREFERENCE_NAME = "my.com.mcgc.save_revision_info";
    /**
     * Maximal length of save's description on server (in characters)
     */
    public static final int MAX_DESCRIPTION_LENGTH = 1024;
    /**
     * Maximal length of save's on server (in bytes)
     */
    public static final int MAX_DATE_SIZE = 3 * 1024 * 1024;
    /**
     * Name that is used if no other name was set
     */
    public static final String DEFAULT_NAME = "Save_1";

    private final String mName;
    private String mDescription;
    private byte[] mData;

    private int mRevision;

    /**
     * Create save with default name
     */
    public MCGCSave() {
        this(DEFAULT_NAME);
    }

    /**
     * Create save with set name
     * @param saveName Name of save.
     * By name user can choose different saves to process.
     */
    public MCGCSave(String saveName) {
        mName = saveName;
        loadRevision();
    }

    /**
     * Returns name that was set during creating
     * @return Name that was set during creating
     */
    public String name() {
        return mName;
    }

    /**
     * Returns description that was set previously
     * @return Description that was set previously
     */
    public String description() {
        return mDescription;
    }

    /**
     * Set description. It will be sent on server during {@link #commit(CommitCallback)}
     * and got from it during {@link #update(UpdateCallback)}
     * @param description Description that will be sent on server
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns data that was set previously
     * @return Data that was set previously
     */
    public byte[] data() {
        return mData;
    }

    /**
     * Set data. It will be sent on server during {@link #commit(CommitCallback)}
     * and got from it during {@link #update(UpdateCallback)}
     * @param data Data that will be sent on server
     */
    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * Commit this save. I.e. it will send it to server.
     * Server compares your revision with own revision.
     * On conflict a {@link com.my.mcgc.MCGCSaveConflictException} is reported,
     * it stores the server save.
     * You can compare saves and choose how to resolve the conflict.
     *
     * It adds request into execution queue. When all previous requests will be executed,
     * it will execute current request and then invoke callback with result.
     * If some error happened, |ex| will not be null.
     * If all succeeded, the revision of save was updated by server value.
     *
     * @param callback Callback that will be invoked after requests ends
     */
    public void commit(CommitCallback callback) {
        // Wrapping first means every result below, including the local validation failures,
        // reaches the caller through a main-thread post, never synchronously on the calling
        // thread.
        callback = new CommitCallbackUiHelper(callback);

        // Both limits are checked before any request is built, so an oversized save never enters
        // the queue. A null description or null data skips its check and is sent as an empty
        // string.
        if (mDescription != null && mDescription.length() > MAX_DESCRIPTION_LENGTH) {
            callback.onCommitted(null, new MCGCException(
                    MCGCException.ERROR_WRONG_DATA,
                    "Length of save's description must be no more than " + MAX_DESCRIPTION_LENGTH +
                        ". But it was " + mDescription.length()));
            return;
        }
        if (mData != null && mData.length > MAX_DATE_SIZE) {
            callback.onCommitted(null, new MCGCException(
                    MCGCException.ERROR_WRONG_DATA,
                    "Size of save's data must be " + (MAX_DATE_SIZE /  1024 / 1024) + " Mb or less"));
            return;
        }
        // A final copy is needed because the anonymous callback below can only capture effectively
        // final locals.
        final CommitCallback innerCallback = callback;

        final MCGCRequest request = new MCGCRequest("save_commit")
                .putParam("revision", String.valueOf(mRevision))
                .putPostParam("description", mDescription != null ? mDescription : "")
                .putParam("prefix", mName)
                .putPostParam("data", getDataBase64())
                .setCallback(new MCGCRequest.ResponseCallback() {
                    @Override
                    public void onResponse(MCGCResponse response, MCGCException ex) {
                        if (response != null) {
                            if (response.isError()) {
                                // Error code 1 is treated as a revision conflict. The server's
                                // revision and description are packed into a fresh save, but its
                                // data is not, so update() has to be called to fetch that data.
                                if (response.getError().getCode() == MCGCException.SERVER_ERROR_SAVE_CONFLICT) {
                                    // Building this save reads the stored revision for the name,
                                    // which is then overwritten with the server value. Nothing is
                                    // persisted, so the local stored revision stays unchanged.
                                    MCGCSave serverSave = new MCGCSave(name());
                                    serverSave.mRevision = response.dataAsObject().optInt("revision", 0);
                                    serverSave.setDescription(response.dataAsObject().optString("description", null));
                                    innerCallback.onCommitted(null, new MCGCSaveConflictException(serverSave));
                                } else {
                                    innerCallback.onCommitted(null, response.getError());
                                }
                            } else {
                                // A missing revision in the reply falls back to 0. The stored
                                // revision is written before the callback runs, so a later commit
                                // uses the new value.
                                mRevision = response.dataAsObject().optInt("revision", 0);
                                saveRevision();
                                innerCallback.onCommitted(MCGCSave.this, null);
                            }
                        } else {
                            // With no response, only the transport exception is reported and the
                            // revision is left untouched.
                            innerCallback.onCommitted(null, ex);
                        }
                    }
                });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * Update this save with data got from server.
     *
     * It adds request into execution queue. When all previous requests will be executed,
     * it will execute current request and then invoke callback with result.
     * If some error happened, |ex| will not be null.
     * If all succeeded, all fields of save were updated by server values and this save can
     * be processed
     */
    public void update(UpdateCallback callback) {
        callback = new UpdateCallbackUiHelper(callback);
        final UpdateCallback innerCallback = callback;
        final MCGCRequest request = new MCGCRequest("save_update").putParam("prefix", mName)
                .setCallback(new MCGCRequest.ResponseCallback() {
                    @Override
                    public void onResponse(MCGCResponse response, MCGCException ex) {
                        if (response != null) {
                            if (response.isError()) {
                                innerCallback.onUpdated(null, response.getError());
                            } else {
                                // All fields are replaced by server values. A missing "data"
                                // clears the local data to null instead of keeping the old bytes.
                                mRevision = response.dataAsObject().optInt("revision", 0);
                                mDescription = response.dataAsObject().optString("description", null);
                                setDataBase64(response.dataAsObject().optString("data", null));
                                saveRevision();
                                innerCallback.onUpdated(MCGCSave.this, null);
                            }
                        } else {
                            innerCallback.onUpdated(null, ex);
                        }
                    }
                });
        MCGCSession.currentSession().performRequest(request);
    }

    /**
     * An empty string stands for "no data", so the "data" post parameter is always present.
     */
    private String getDataBase64() {
        if (mData == null) {
            return "";
        }
        // NO_WRAP keeps the Base64 output on a single line, and setDataBase64 decodes with the
        // same flag.
        return Base64.encodeToString(mData, Base64.NO_WRAP);
    }

    private void setDataBase64(String dataBase64) {
        mData = dataBase64 == null ? null : Base64.decode(dataBase64, Base64.NO_WRAP);
    }

    /**
     * The revision is stored per save name, so saves with different names keep independent
     * revisions. commit() writes synchronously, so the value is on disk before the callback is
     * posted.
     */
    private void saveRevision() {
        SharedPreferences sp = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(mName, mRevision).commit();
    }

    private void loadRevision() {
        SharedPreferences sp = MCGC.appContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A name never stored before starts at revision 0.
        mRevision = sp.getInt(mName, 0);
    }

    /**
     * Posts results to the main looper so that user callbacks always run on the main thread. A
     * null user callback turns results into no-ops.
     */
    private static class CommitCallbackUiHelper implements CommitCallback {

        private final CommitCallback mCallback;
        private final Handler mMainHandler;

        CommitCallbackUiHelper(CommitCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onCommitted(final MCGCSave save, final MCGCException ex) {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCommitted(save, ex);
                }
            });
        }
    }

    /**
     * Same as CommitCallbackUiHelper, for update results.
     */
    private static class UpdateCallbackUiHelper implements UpdateCallback {

        private final UpdateCallback mCallback;
        private final Handler mMainHandler;

        UpdateCallbackUiHelper(UpdateCallback callback) {
            mCallback = callback;
            mMainHandler = new Handler(MCGC.appContext().getMainLooper());
        }

        @Override
        public void onUpdated(final MCGCSave save, final MCGCException ex) {
            if (mCallback == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUpdated(save, ex);
                }
            });
        }
    }
}
