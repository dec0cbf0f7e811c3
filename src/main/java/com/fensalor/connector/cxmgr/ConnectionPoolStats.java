/*
 * Keeps seven JSR-77 statistics for one connection pool and exposes them both through the generic
 * Stats lookup and through typed getters. Pool code feeds it by calling the add, remove and set
 * methods as connections are created, closed, borrowed, returned and waited for. Monitoring code
 * reads these same objects, so readers see live values rather than snapshots. The two time
 * statistics use the concurrent implementation, while the counters and ranges change through their
 * own add and remove calls.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.ConcurrentTimeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStater;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

public class ConnectionPoolStats implements Stats, Serializable {
    private TimeStater waitTime = new ConcurrentTimeStatisticImpl(
        "WaitTime", "MILLISECOND",
        "The time spent waiting for a connection to be available");
    private TimeStater useTime = new ConcurrentTimeStatisticImpl(
        "UseTime", "MILLISECOND",
        "The time spent using a connection");
    private CountStatisticImpl closeCount = new CountStatisticImpl(
        "CloseCount", "",
        "The number of connections closed");
    private CountStatisticImpl createCount = new CountStatisticImpl(
        "CreateCount", "",
        "The number of connections created");
    private BoundedRangeStatisticImpl freePoolSize =
        new BoundedRangeStatisticImpl(
            "FreePoolSize", "",
            "The number of free connections in the pool");
    private BoundedRangeStatisticImpl poolSize =
        new BoundedRangeStatisticImpl(
            "PoolSize", "",
            "The size of the connection pool");
    private RangeStatisticImpl waitingThreadCount = new RangeStatisticImpl(
        "WaitingThreadCount", "",
        "The number of threads waiting for a connection");

    /**
     * Field initializers run in declaration order, so this array must stay below the seven
     * statistic fields; moved above them, it would capture seven nulls. Its order is also the
     * order of the names and statistics returned below.
     */
    private Statistic[] statistics = new Statistic[] {
        waitTime, useTime, closeCount, createCount,
        freePoolSize, poolSize, waitingThreadCount
    };

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++)
            names[i] = statistics[i].getName();
        return names;
    }

    public Statistic[] getStatistics() {
        // Cloning the array keeps callers from replacing entries, but the clone is shallow, so the
        // statistic objects inside are still the live ones.
        return statistics.clone();
    }

    /**
     * Linear scan by name over the seven entries. It returns the first match, or null when no name
     * matches, and a null name throws NullPointerException from equals.
     */
    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++)
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        return null;
    }

    public TimeStatistic getWaitTime() {
        return waitTime;
    }

    public void addWaitTime(long time) {
        waitTime.addTime(time);
    }

    public TimeStatistic getUseTime() {
        return useTime;
    }

    public void addUseTime(long time) {
        useTime.addTime(time);
    }

    public CountStatistic getCloseCount() {
        return closeCount;
    }

    public void addCloseCount() {
        closeCount.add();
    }

    public CountStatistic getCreateCount() {
        return createCount;
    }

    public void addCreateCount() {
        createCount.add();
    }

    public BoundedRangeStatistic getFreePoolSize() {
        return freePoolSize;
    }

    /**
     * Sets only the lower bound of the free pool range; the current value is changed through
     * addFreePoolSize and removeFreePoolSize.
     */
    public void setMinFreePoolSize(long minSize) {
        freePoolSize.setLowerBound(minSize);
    }

    public void setMaxFreePoolSize(long maxSize) {
        freePoolSize.setUpperBound(maxSize);
    }

    public void addFreePoolSize() {
        freePoolSize.add();
    }

    public void removeFreePoolSize() {
        freePoolSize.remove();
    }

    public BoundedRangeStatistic getPoolSize() {
        return poolSize;
    }

    public void setMinPoolSize(long minSize) {
        poolSize.setLowerBound(minSize);
    }

    public void setMaxPoolSize(long maxSize) {
        poolSize.setUpperBound(maxSize);
    }

    public void addPoolSize() {
        poolSize.add();
    }

    public void removePoolSize() {
        poolSize.remove();
    }

    public RangeStatistic getWaitingThreadCount() {
        return waitingThreadCount;
    }

    public void addWaitingThreadCount() {
        waitingThreadCount.add();
    }

    public void removeWaitingThreadCount() {
        waitingThreadCount.remove();
    }

    /**
     * Resets each of the seven statistics, covering every entry in the array.
     */
    public void reset() {
        waitTime.reset();
        useTime.reset();
        closeCount.reset();
        createCount.reset();
        freePoolSize.reset();
        poolSize.reset();
        waitingThreadCount.reset();
    }
}
