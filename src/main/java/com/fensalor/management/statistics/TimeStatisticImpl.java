/*
 * Collects the count, the smallest, the largest and the sum of operation times under the object's
 * lock, so a reading never falls between the steps of one addTime. Before the first sample, and
 * after reset, min and max read 0.
 */
package com.fensalor.management.statistics;

/**
 * Count, minimum, maximum and total of the times of an operation.
 */
public class TimeStatisticImpl extends StatisticImpl implements TimeStater {
    private static final long serialVersionUID = -5896401553208812657L;

    private long count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    public TimeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    /**
     * Takes the figures as given, for example for a copy. With a count of 0, the next addTime
     * overwrites min and max.
     */
    public TimeStatisticImpl(String name, String unit, String description,
                             long count, long minTime, long maxTime, long totalTime) {
        super(name, unit, description);
        this.count = count;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.totalTime = totalTime;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getMinTime() {
        return minTime;
    }

    public synchronized long getMaxTime() {
        return maxTime;
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized void addTime(long time) {
        // The count == 0 test lets the first sample set both min and max, since both start at 0.
        // After reset, addTime(5) gives min 5 and max 5, where the comparison alone would leave
        // min at 0.
        if (count == 0 || time < minTime)
            minTime = time;
        if (count == 0 || time > maxTime)
            maxTime = time;
        count++;
        totalTime += time;
        sampled();
    }

    public synchronized void reset() {
        // The chained assignment zeros all four figures; restart() then moves the start time and
        // the last sample time to now.
        count = minTime = maxTime = totalTime = 0;
        restart();
    }
}
