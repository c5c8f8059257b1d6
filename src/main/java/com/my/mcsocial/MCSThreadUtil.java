package com.my.mcsocial;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's blocking work (HTTP requests) off the UI thread, on a pool of one thread per
 * CPU.
 */
class MCSThreadUtil {
    private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors();

    private static final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
            5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(25));

    static void invokeInBackground(Runnable r) {
        // When the 25-slot queue is full the task is dropped and logged rather than thrown.
        if (mExecutor.getQueue().remainingCapacity() > 0) {
            mExecutor.execute(r);
        } else {
            MCSLog.error("Thread pool blocking queue is full. Something went wrong...");
        }
    }
}
