package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

/**
 * A time statistic that collects the times of operations.
 */
public interface TimeStater extends TimeStatistic {
    /**
     * Counts one operation that took the given time.
     */
    void addTime(long time);

    /**
     * Clears the collected times and starts a new statistic period.
     */
    void reset();
}
