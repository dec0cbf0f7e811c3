/*
 * Statistics for a stateful session bean container: extends the session bean counters with a range
 * statistic for passivated beans and publishes eight statistics in a fixed order.
 * StatefulContainer raises passiveCount when an instance has been passivated and lowers it on
 * activation.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;

public class StatefulSessionBeanStats extends SessionBeanStats implements javax.management.j2ee.statistics.StatefulSessionBeanStats {

    protected RangeStatisticImpl passiveCount = new RangeStatisticImpl("PassiveCount", "", "Number of beans that are in the passivated state");

    public StatefulSessionBeanStats() {
        super();
        // Replaces the inherited statistics list so that it also includes passiveCount, which is
        // placed last.
        statistics = new Statistic[] {
            createCount,
            removeCount,
            invokeCount,
            discardCount,
            committedCount,
            rolledbackCount,
            methodReadyCount,
            passiveCount
        };
    }

    public RangeStatistic getPassiveCount() {
        return passiveCount;
    }

    public void addPassiveCount() {
        passiveCount.add();
    }

    public void removePassiveCount() {
        passiveCount.remove();
    }
}
