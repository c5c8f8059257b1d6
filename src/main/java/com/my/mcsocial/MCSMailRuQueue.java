/*
 * Runs queued server operations one at a time on a single worker thread, retrying once after a
 * token refresh. add() appends an operation and wakes the worker; start() and stop() create and
 * interrupt that thread. The worker takes operations in insertion order, parses each reply into a
 * JSONObject and, on error_code 102, refreshes the token and runs the operation once more before
 * calling onSuccess or onError. While the list is empty the worker waits on mEmptyLock until add()
 * notifies it.
 */
package com.my.mcsocial;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue for Mail.ru operations
 */
class MCSMailRuQueue {

    /**
     * FIFO list guarded by its own monitor, locked by both add() and the worker.
     */
    private final List<Operation> mOperations = new LinkedList<Operation>();
    /**
     * Used only for wait/notify, so the worker can sleep while the list is empty.
     */
    private final Object mEmptyLock = new Object();
    /**
     * The running worker, or null when stopped; the worker compares itself with it, so a thread
     * replaced through stop() and start() leaves its loop.
     */
    private Thread mThread;

    public void add(Operation operation) {
        MCSLog.i("Operation added to MCSMailRuQueue");
        synchronized (mOperations) {
            // Appended before the notify below, so a woken worker finds it.
            mOperations.add(operation);
        }
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    /**
     * synchronized together with stop() so concurrent calls cannot start two workers.
     */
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
        // The interrupt breaks the worker out of wait(); a worker busy with an operation finishes
        // it and then sees that mThread has changed.
        mThread.interrupt();
        mThread = null;
    }

    private class QueueRunnable implements Runnable {

        @Override
        public void run() {
            Thread self = Thread.currentThread();
            while (mThread == self && !self.isInterrupted()) {
                Operation operation = null;
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        operation = mOperations.get(0);
                        mOperations.remove(0);
                    }
                }
                if (operation != null) {
                    MCSLog.v("Executing operation in MCSMailRuQueue");
                    try {
                        JSONObject response = executeOperation(operation);
                        // If token has been expired, try to refresh it and retry once; a failed
                        // refresh has reported its error
                        if (response == null) {
                            // A failed refresh has already called onError, so the operation is
                            // dropped and the loop moves on.
                            if (!refreshTokenSync(operation)) continue;
                            response = executeOperation(operation);
                        }
                        if (response != null) {
                            operation.onSuccess(response);
                        } else {
                            // Reached only when the retry again got error_code 102.
                            operation.onError(new MCSocialException(-1, "Fail to execute response or refresh access token"));
                        }
                    } catch (Exception e) {
                        // A failed request or response ends the operation with this one error.
                        MCSLog.error("Fail to execute Operation in MCSMailRuQueue", e);
                        // This also catches a JSONException thrown by onSuccess, so such an
                        // operation gets onError after onSuccess has begun.
                        operation.onError(new MCSocialException(e));
                    }
                } else {
                    try {
                        // The empty check is made under the lock that add() notifies, so no wakeup is
                        // lost between them.
                        synchronized (mEmptyLock) {
                            boolean empty;
                            synchronized (mOperations) {
                                empty = mOperations.isEmpty();
                            }
                            if (empty) mEmptyLock.wait();
                        }
                    } catch (InterruptedException e) {
                        MCSLog.v("MCSMailRuQueue thread has been stopped");
                        break;
                    }
                }
            }
        }

    }

    private JSONObject executeOperation(Operation operation) throws IOException, JSONException {
        String stringResponse = operation.execute();
        // A top-level array cannot be parsed as a JSONObject, so it is wrapped and the caller
        // finds it under the key array; e.g. [1,2] becomes { array: [1,2] }.
        if (stringResponse.startsWith("[")) {
            stringResponse = "{ array: " + stringResponse + " }";
        }
        JSONObject jsonResponse = new JSONObject(stringResponse);
        JSONObject response = jsonResponse;
        if (jsonResponse.has("error")) {
            JSONObject errorObject = jsonResponse.getJSONObject("error");
            // Only this code returns null to ask for a refresh; any other error object is returned
            // as the response and goes to onSuccess.
            if (errorObject.has("error_code") && errorObject.getInt("error_code") == 102) {
                response = null;
            }
        }
        return response;
    }

    /**
     * Blocks the worker during the refresh, so queued operations wait; any failure is reported to
     * the operation as not logged in.
     */
    private boolean refreshTokenSync(Operation operation) {
        try {
            MCSMailRu.instance().refreshTokenSync();
        } catch (Exception e) {
            operation.onError(new MCSNotLoggedInException());
            return false;
        }
        return true;
    }

    /**
     * Single operation for the queue
     */
    public interface Operation {

        /**
         * Execute request to the Mail.ru server
         */
        public String execute() throws IOException;

        /**
         * Callback to call on success
         */
        public void onSuccess(JSONObject response) throws JSONException;

        /**
         * Callback to call on error
         */
        public void onError(MCSocialException e);

    }

}
