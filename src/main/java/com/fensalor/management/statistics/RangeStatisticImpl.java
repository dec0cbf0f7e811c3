package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * A current value moved up and down by add() and remove(), with the lowest and highest values
 * it has had since the start or the last reset.
 */
public class RangeStatisticImpl extends StatisticImpl implements RangeStatistic {
    private static final long serialVersionUID = -2057932391468162736L;

    /**
     * All three start at 0, so after the three-argument constructor the low mark never rises above
     * 0 and the high mark never falls below 0.
     */
    private long lowWaterMark;
    private long highWaterMark;
    private long current;

    public RangeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public RangeStatisticImpl(String name, String unit, String description,
                              long lowWaterMark, long highWaterMark, long current) {
        super(name, unit, description);
        this.lowWaterMark = lowWaterMark;
        this.highWaterMark = highWaterMark;
        this.current = current;
    }

    /**
     * A snapshot of another range statistic.
     */
    protected RangeStatisticImpl(RangeStatistic s) {
        super(s);
        lowWaterMark = s.getLowWaterMark();
        highWaterMark = s.getHighWaterMark();
        current = s.getCurrent();
    }

    public synchronized long getLowWaterMark() {
        return lowWaterMark;
    }

    public synchronized long getHighWaterMark() {
        return highWaterMark;
    }

    public synchronized long getCurrent() {
        return current;
    }

    public synchronized void add() {
        current++;
        // For example, starting from 0, add, add, remove gives a current value of 1, a high mark
        // of 2 and a low mark of 0.
        if (current > highWaterMark)
            highWaterMark = current;
        sampled();
    }

    public synchronized void remove() {
        current--;
        // current may go below zero. One remove from 0 gives a current value of -1 and a low mark
        // of -1.
        if (current < lowWaterMark)
            lowWaterMark = current;
        sampled();
    }

    /**
     * Sets the current value and both marks back to 0.
     */
    public synchronized void reset() {
        current = lowWaterMark = highWaterMark = 0;
        restart();
    }
}
