/*
 * A time statistic whose addTime can run on many threads without a lock. Each of the four figures
 * is its own AtomicLong: min and max are kept by compare-and-set loops, while total and count are
 * simply added to. reset() puts the sentinel values back and restarts the times in StatisticImpl.
 */
package com.fensalor.management.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A time statistic for operations timed by many threads at once; addTime takes no lock.
 */
public class ConcurrentTimeStatisticImpl extends StatisticImpl implements TimeStater {
    private static final long serialVersionUID = 8233950784137316408L;

    private final AtomicLong count = new AtomicLong();
    /**
     * Long.MAX_VALUE and Long.MIN_VALUE mean no sample yet, so the first time given wins both
     * comparisons in addTime.
     */
    private final AtomicLong minTime = new AtomicLong(Long.MAX_VALUE);
    private final AtomicLong maxTime = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong totalTime = new AtomicLong();

    public ConcurrentTimeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public long getCount() {
        return count.get();
    }

    public long getMinTime() {
        long t = minTime.get();
        // Reports 0 instead of the sentinel before the first sample or after reset.
        return t == Long.MAX_VALUE ? 0 : t;
    }

    public long getMaxTime() {
        long t = maxTime.get();
        return t == Long.MIN_VALUE ? 0 : t;
    }

    public long getTotalTime() {
        return totalTime.get();
    }

    public void addTime(long time) {
        long t;
        // Retries only while the new time is still below the stored minimum and another thread
        // changed the minimum in between. For example, the stored minimum is 7 and this call
        // brings 5, but a concurrent 6 lands first: the CAS from 7 fails, the loop rereads 6 and
        // then sets 5.
        while (time < (t = minTime.get()) && !minTime.compareAndSet(t, time))
            continue;
        while (time > (t = maxTime.get()) && !maxTime.compareAndSet(t, time))
            continue;
        totalTime.addAndGet(time);
        count.incrementAndGet();
        sampled();
    }

    public void reset() {
        count.set(0);
        minTime.set(Long.MAX_VALUE);
        maxTime.set(Long.MIN_VALUE);
        totalTime.set(0);
        restart();
    }
}
