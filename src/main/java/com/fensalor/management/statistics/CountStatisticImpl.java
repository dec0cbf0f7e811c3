/*
 * A counter with synchronized add and reset and a read that takes no lock. Each add records the
 * sample time through StatisticImpl, and reset also moves the start time to now.
 */
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.CountStatistic;

/**
 * A counter.
 */
public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
    private static final long serialVersionUID = 6117826047315318923L;

    /**
     * Volatile so getCount can read without the lock; the changes still need the lock, since
     * count++ is a read, an add and a write.
     */
    private volatile long count;

    public CountStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public CountStatisticImpl(String name, String unit, String description, long count) {
        super(name, unit, description);
        this.count = count;
    }

    /**
     * A snapshot of another count statistic.
     */
    public CountStatisticImpl(CountStatistic s) {
        super(s);
        count = s.getCount();
    }

    public long getCount() {
        return count;
    }

    public synchronized void add() {
        count++;
        sampled();
    }

    /**
     * n is added as given, so a negative n lowers the count.
     */
    public synchronized void add(long n) {
        count += n;
        sampled();
    }

    public synchronized void reset() {
        count = 0;
        restart();
    }
}
