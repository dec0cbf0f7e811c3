/*
 * Exposes, in a fixed order, the seven counters inherited from SessionBeanStats as the statistics
 * of a singleton session bean.
 */
package com.fensalor.ejb.container;

import javax.management.j2ee.statistics.Statistic;

public class SingletonSessionBeanStats extends SessionBeanStats {

    public SingletonSessionBeanStats() {
        statistics = new Statistic[] {
                createCount,
                removeCount,
                invokeCount,
                discardCount,
                committedCount,
                rolledbackCount,
                methodReadyCount
        };
    }
}
