package com.my.mcgc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class MCGCThreadUtil {
    //get CPU count
    private static final int POOL_CORE_SIZE = Runtime
            .getRuntime().availableProcessors();
    /**
     * Max equals core size, so the pool never grows past the CPU count and extra work waits in the
     * queue.
     */
    private static final int POOL_MAX_SIZE = POOL_CORE_SIZE * 1;
    private static final int POOL_ALIVE_TIME_SEC = 5;

    private static ThreadPoolExecutor mExecutor;

    static {
        mExecutor = new ThreadPoolExecutor(
                POOL_MAX_SIZE,
                POOL_MAX_SIZE,
                POOL_ALIVE_TIME_SEC,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(25),
                new ThreadPoolExecutor.DiscardPolicy()
        );
    }

    static void invokeInBackground(Runnable r) {
        // Checking capacity first lets a full 25-slot queue drop the task and log it; a task that
        // loses a race for the last slot is dropped by the executor's discard policy.
        if (mExecutor.getQueue().remainingCapacity() > 0) {
            mExecutor.execute(r);
            MCGCLog.verbose(String.format("Current pool size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
                    mExecutor.getPoolSize(),
                    mExecutor.getActiveCount(),
                    mExecutor.getQueue().remainingCapacity()));
        } else {
            MCGCLog.error("Thread pool blocking queue is full. Something went wrong...");
        }
    }
}
