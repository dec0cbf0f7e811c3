/*
 * Holds seven thread-pool statistics (pool size, free pool size, queue size, created and destroyed
 * counts, busy count and processed time) behind the javax.management.j2ee Stats interface. The
 * constructor is package-private, so instances are built within this package. The constructor
 * stores each statistic in its own field and also in one fixed-order array. The typed getters read
 * the fields, while the name-based lookup and the listing methods walk that array.
 */
package com.fensalor.util;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * 线程池的统计数据。
 */
public class ThreadPoolStats implements Stats, Serializable {

    private BoundedRangeStatistic poolSize;
    private BoundedRangeStatistic freePoolSize;
    private BoundedRangeStatistic queueSize;
    private CountStatistic createCount;
    private CountStatistic destroyCount;
    private RangeStatistic busyCount;
    private TimeStatistic processedTime;
    /**
     * Fixed order: pool, free pool, queue, create, destroy, busy, processed time; both
     * getStatisticNames and getStatistics report in this order.
     */
    private Statistic[] statistics;

    ThreadPoolStats(BoundedRangeStatistic poolSize,
                    BoundedRangeStatistic freePoolSize,
                    BoundedRangeStatistic queueSize,
                    CountStatistic createCount,
                    CountStatistic destroyCount,
                    RangeStatistic busyCount,
                    TimeStatistic processedTime) {

        this.poolSize = poolSize;
        this.freePoolSize = freePoolSize;
        this.queueSize = queueSize;
        this.createCount = createCount;
        this.destroyCount = destroyCount;
        this.busyCount = busyCount;
        this.processedTime = processedTime;

        // Each argument must be non-null, because getStatisticNames and getStatistic call getName
        // on every element.
        statistics = new Statistic[] {poolSize,freePoolSize,queueSize,createCount,destroyCount,busyCount,processedTime};
    }

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = statistics[i].getName();
        }
        return names;
    }

    public Statistic[] getStatistics() {
        // Only the array is cloned; the Statistic objects in it are the same instances the typed
        // getters return.
        return statistics.clone();
    }

    /**
     * Linear search that returns the first statistic whose name equals the argument, or null when
     * none does; a null name throws NullPointerException.
     */
    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; ++i)
            if (name.equals(statistics[i].getName()))
                return statistics[i];

        return null;
    }

    public BoundedRangeStatistic getPoolSize() {
        return poolSize;
    }

    public BoundedRangeStatistic getFreePoolSize() {
        return freePoolSize;
    }

    public BoundedRangeStatistic getQueueSize() {
        return queueSize;
    }

    public CountStatistic getCreateCount() {
        return createCount;
    }

    public CountStatistic getDestroyCount() {
        return destroyCount;
    }

    public RangeStatistic getBusyCount() {
        return busyCount;
    }

    public TimeStatistic getProcessedTime() {
        return processedTime;
    }
}
