package com.fensalor.management.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/**
 * Base of the statistics: name, unit, description, and the times of the first and the last
 * sample. Subclasses call sampled() on each change and restart() on reset.
 */
public class StatisticImpl implements Statistic, Serializable {
    private static final long serialVersionUID = -3410672946233710853L;

    private String name;
    private String unit;
    private String description;
    /**
     * Volatile so the unsynchronized getters see times written under a subclass's lock. Both hold
     * epoch milliseconds.
     */
    private volatile long startTime;
    private volatile long lastSampleTime;

    public StatisticImpl(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        // Both times start at construction, so a statistic with no samples reports the same start
        // and last-sample time.
        startTime = lastSampleTime = System.currentTimeMillis();
    }

    /**
     * Copies the descriptive fields and times of another statistic.
     */
    protected StatisticImpl(Statistic s) {
        name = s.getName();
        unit = s.getUnit();
        description = s.getDescription();
        // The times are copied rather than restarted, so a snapshot keeps the period of the
        // original.
        startTime = s.getStartTime();
        lastSampleTime = s.getLastSampleTime();
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    protected void sampled() {
        lastSampleTime = System.currentTimeMillis();
    }

    /**
     * Called on reset, so the start time marks the beginning of the new period.
     */
    protected void restart() {
        startTime = lastSampleTime = System.currentTimeMillis();
    }
}
