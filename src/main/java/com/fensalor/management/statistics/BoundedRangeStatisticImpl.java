/*
 * A range statistic that also carries a lower and an upper bound. The current value and the two
 * water marks come from RangeStatisticImpl and change only through its synchronized add(),
 * remove() and reset(). The bounds are separate fields that only the constructors and the setters
 * change, so reset() leaves them as they were.
 */
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

/**
 * A range statistic with fixed lower and upper bounds (reset leaves them).
 */
public class BoundedRangeStatisticImpl extends RangeStatisticImpl
        implements BoundedRangeStatistic {
    private static final long serialVersionUID = 2975268713560921649L;

    /**
     * Volatile instead of guarded by the lock the inherited methods use, so these getters and
     * setters take no lock and still see each other's writes.
     */
    private volatile long lowerBound;
    private volatile long upperBound;

    public BoundedRangeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public BoundedRangeStatisticImpl(String name, String unit, String description,
                                     long lowerBound, long upperBound,
                                     long lowWaterMark, long highWaterMark, long current) {
        // The marks and the current value go to the superclass; the bounds are stored as given,
        // with no check against each other or against current.
        super(name, unit, description, lowWaterMark, highWaterMark, current);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * A snapshot of another bounded range statistic.
     */
    public BoundedRangeStatisticImpl(BoundedRangeStatistic s) {
        // Copies the name, times, marks and current value first, then reads the bounds; the copy
        // keeps these values and does not follow later changes to s.
        super(s);
        lowerBound = s.getLowerBound();
        upperBound = s.getUpperBound();
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    public void setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(long upperBound) {
        this.upperBound = upperBound;
    }
}
