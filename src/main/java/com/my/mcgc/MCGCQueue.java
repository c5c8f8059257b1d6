/*
 * Runs MCGCRequest objects one at a time in the order they were added, on a single background
 * thread started by start() and ended by stop(). add() appends under the list's lock and then
 * wakes the worker through mEmptyLock; the worker takes the head, runs it with its callback, and
 * waits on mEmptyLock when the list is empty.
 */
package com.my.mcgc;

import java.util.LinkedList;
import java.util.List;

/**
 * Queue of web requests.
 */
class MCGCQueue
{
    private final List<MCGCRequest> mRequests = new LinkedList<>();
    /**
     * The worker keeps running only while this still refers to it, so after stop() or a later
     * start() an old worker exits at its next loop check.
     */
    private volatile Thread mThread;
    private final Object mEmptyLock = new Object();

    public void add(MCGCRequest operation)
    {
        synchronized (mRequests) {
            mRequests.add(operation);
        }
        MCGCLog.verbose("Operation added to MCGCQueue");
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    public synchronized void start()
    {
        if (mThread != null) {
            return;
        }

        mThread = new Thread(new QueueRunnable());
        mThread.start();
    }

    public synchronized void stop()
    {
        // Requests still queued are kept and run once start() is called again.
        if (mThread == null) {
            return;
        }
        // Interrupting ends a worker that is blocked in wait() through the InterruptedException
        // below.
        mThread.interrupt();
        mThread = null;
    }

    private class QueueRunnable implements Runnable
    {
        public void run()
        {
            while (mThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                MCGCRequest operation = null;

                synchronized (mRequests) {
                    if (mRequests.size() > 0) {
                        operation = mRequests.get(0);
                        mRequests.remove(0);
                    }
                }

                if (operation != null) {
                    MCGCLog.verbose("Executing operation in MCGCQueue");
                    operation.executeWithCallback();
                    MCGCLog.verbose("Operation in MCGCQueue has been executed");
                } else {
                    try {
                        synchronized (mEmptyLock) {
                            // Checked again under the lock that add() notifies on, so no wake-up is lost.
                            synchronized (mRequests) {
                                if (!mRequests.isEmpty()) {
                                    continue;
                                }
                            }
                            mEmptyLock.wait();
                        }
                    } catch (InterruptedException ex) {
                        MCGCLog.verbose("MCGCQueue thread has been stopped");
                        break;
                    }
                }
            }
        }
    }
}
