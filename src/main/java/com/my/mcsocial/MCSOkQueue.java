package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;

/**
 * Queue for Odnoklassniki operations, the twin of MCSMailRuQueue: one worker thread runs them in
 * order; an expired session (error_code 102) refreshes the token and runs the operation again.
 */
class MCSOkQueue {

    private final List<OkOperation> mOperations = new LinkedList<OkOperation>();
    private final Object mEmptyLock = new Object();
    private final Odnoklassniki mOdnoklassniki;
    private final Context mContext;
    private Thread mThread;

    MCSOkQueue(Odnoklassniki odnoklassniki, Context context) {
        mOdnoklassniki = odnoklassniki;
        mContext = context;
    }

    public void add(OkOperation operation) {
        MCSLog.i("Operation added to MCSOkQueue");
        synchronized (mOperations) {
            mOperations.add(operation);
        }
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new QueueRunnable());
        mThread.start();
    }

    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        mThread.interrupt();
        mThread = null;
    }

    private class QueueRunnable implements Runnable {

        @Override
        public void run() {
            Thread self = Thread.currentThread();
            while (mThread == self && !self.isInterrupted()) {
                OkOperation operation = null;
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        operation = mOperations.remove(0);
                    }
                }
                if (operation != null) {
                    MCSLog.v("Executing operation in MCSOkQueue");
                    try {
                        JSONObject response = executeOperation(operation);
                        if (response == null) {
                            // The session has expired: refresh the token and retry once
                            if (!refreshTokenSync(operation)) continue;
                            response = executeOperation(operation);
                        }
                        if (response != null) {
                            operation.onSuccess(response);
                        } else {
                            operation.onError(new MCSocialException(-1, "Fail to execute response or refresh access token"));
                        }
                    } catch (Exception e) {
                        MCSLog.error("Fail to execute OkOperation in MCSOkQueue", e);
                        operation.onError(new MCSocialException(e));
                    }
                } else {
                    try {
                        // The empty check is made under the lock that add() notifies, so no
                        // wakeup is lost between them.
                        synchronized (mEmptyLock) {
                            boolean empty;
                            synchronized (mOperations) {
                                empty = mOperations.isEmpty();
                            }
                            if (empty) mEmptyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        MCSLog.v("MCSOkQueue thread has been stopped");
                        break;
                    }
                }
            }
        }

    }

    /**
     * The response, with a top-level array wrapped as {"array": [...]}; null when the session has
     * expired (error_code 102). A failed request throws.
     */
    private JSONObject executeOperation(OkOperation operation) throws IOException, JSONException {
        String stringResponse = operation.execute(mOdnoklassniki);
        if (stringResponse.startsWith("[")) {
            stringResponse = "{ array: " + stringResponse + " }";
        }
        JSONObject response = new JSONObject(stringResponse);
        return response.optInt("error_code") == 102 ? null : response;
    }

    /**
     * Without a refresh token, or when it is refused, the operation ends as not logged in.
     */
    private boolean refreshTokenSync(OkOperation operation) {
        boolean refreshed;
        try {
            mOdnoklassniki.refreshToken(mContext);
            refreshed = mOdnoklassniki.hasAccessToken();
        } catch (IllegalArgumentException e) {
            refreshed = false;
        }
        if (!refreshed) operation.onError(new MCSNotLoggedInException());
        return refreshed;
    }

    /**
     * Single operation for the queue
     */
    public interface OkOperation {

        /**
         * Execute request to the Odnoklassniki server
         */
        String execute(Odnoklassniki api) throws IOException;

        /**
         * Callback to call on success
         */
        void onSuccess(JSONObject response) throws JSONException;

        /**
         * Callback to call on error
         */
        void onError(MCSocialException e);

    }

}
