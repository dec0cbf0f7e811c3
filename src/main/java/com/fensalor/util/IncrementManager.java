package com.fensalor.util;

import java.util.TimerTask;

/**
 * Periodic task of a SelfTuneThreadPool. Each run counts the threads that are neither stuck on
 * a long task (hogs) nor on standby, and when the waiting and running work outgrows them, adds
 * threads for the difference (up to the pool's maximum).
 */
public class IncrementManager extends TimerTask {
    /**
     * A thread whose current task has run this long (ms) counts as a hog.
     */
    static final int HOG_DURATION = 60000;

    private final SelfTuneThreadPool pool;

    public IncrementManager(SelfTuneThreadPool pool) {
        this.pool = pool;
    }

    public void run() {
        int usable = pool.purgeHogs(HOG_DURATION);
        // work that needs a thread other than the hogs: running on usable threads or queued
        int demand = pool.getTotalRequestsCount() - pool.getHogSize();
        // With 10 requests, 2 hogs and 5 usable threads, demand is 8, so 3 threads are added.
        if (demand > usable)
            pool.incrPoolSize(demand - usable);
    }
}
