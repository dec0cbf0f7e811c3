/*
 * Exposes JVM figures in the J2EE management statistics form, backed by a JVM object. Thread
 * count, heap size and uptime are live views that query the JVM on every read; only the heap's low
 * and high water marks are stored here, and they move only when update() is called. Each statistic
 * serializes as a plain statistic implementation through writeReplace, while the JVM reference
 * itself is transient.
 */
package com.fensalor.server;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.StatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

public class JVMStats implements javax.management.j2ee.statistics.JVMStats,
        Serializable {
    // The JVM being monitored
    private transient JVM jvm;

    // statistics
    private CountStatistic activeThreadCount;

    private BoundedRangeStatistic heapSize;

    private CountStatistic upTime;

    /**
     * Long.MAX_VALUE and 0 mean no sample yet, so the first update sets both marks to that sample.
     */
    private long minHeapSize = Long.MAX_VALUE;

    private long maxHeapSize = 0;

    /**
     * Fixed order ActiveThreadCount, HeapSize, UpTime; getStatistics hands out this same array,
     * and getStatisticNames follows its order.
     */
    private Statistic[] statistics;

    public JVMStats(JVM jvm) {
        this.jvm = jvm;
        activeThreadCount = new ActiveThreadCount();
        heapSize = new HeapSize();
        upTime = new UpTime();
        statistics = new Statistic[] { activeThreadCount, heapSize, upTime };
    }

    // javax.management.j2ee.statistics.Statistics methods

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = statistics[i].getName();
        }
        return names;
    }

    public Statistic[] getStatistics() {
        return statistics;
    }

    /**
     * Exact, case-sensitive match; an unknown name gives null and a null name throws
     * NullPointerException.
     */
    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++) {
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        }
        return null;
    }

    // javax.management.j2ee.statistics.JVMStats methods

    /**
     * Returns the number of Threads currently active in the JVM.
     */
    public CountStatistic getActiveThreadCount() {
        return activeThreadCount;
    }

    /**
     * Returns the amount of memory available in the JVM's heap.
     */
    public BoundedRangeStatistic getHeapSize() {
        return heapSize;
    }

    /**
     * Water marks change only here; samples 40, 90, 60 leave the low mark at 40 and the high mark
     * at 90.
     */
    public void update() {
        long currentHeapSize = jvm.getCurrentHeapSize();
        if (currentHeapSize > maxHeapSize)
            maxHeapSize = currentHeapSize;
        if (currentHeapSize < minHeapSize)
            minHeapSize = currentHeapSize;
    }

    /**
     * Returns the length of time the JVM has been running (in milliseconds).
     */
    public CountStatistic getUpTime() {
        return upTime;
    }

    // Private classes implementing the statistics
    private class ActiveThreadCount extends StatisticImpl implements
            CountStatistic {
        public ActiveThreadCount() {
            super("ActiveThreadCount", "", "Number of active JVM threads");
        }

        public long getCount() {
            return jvm.getActiveThreadCount();
        }

        /**
         * The stream carries a CountStatisticImpl built from this object instead of this inner
         * class, which needs the transient jvm.
         */
        private Object writeReplace() {
            return new CountStatisticImpl(this);
        }
    }

    private class HeapSize extends StatisticImpl implements
            BoundedRangeStatistic {
        public HeapSize() {
            super("HeapSize", "BYTE", "Size of the JVM's heap");
        }

        public long getLowerBound() {
            // the JVM memory never shrinks below 0
            return 0;
        }

        /**
         * Upper bound and current value are read live from the JVM, not from update samples.
         */
        public long getUpperBound() {
            return jvm.getTotalHeapSize();
        }

        /**
         * Reports 0 until update has run, instead of exposing the Long.MAX_VALUE sentinel.
         */
        public long getLowWaterMark() {
            return (minHeapSize == Long.MAX_VALUE) ? 0 : minHeapSize;
        }

        public long getHighWaterMark() {
            return maxHeapSize;
        }

        public long getCurrent() {
            return jvm.getCurrentHeapSize();
        }

        private Object writeReplace() {
            return new BoundedRangeStatisticImpl(this);
        }
    }

    private class UpTime extends StatisticImpl implements CountStatistic {
        public UpTime() {
            super("UpTime", "MILLISECOND",
                    "Amount of time the JVM has been running");
        }

        public long getCount() {
            return jvm.getUpTime();
        }

        private Object writeReplace() {
            return new CountStatisticImpl(this);
        }
    }
}
