package com.fensalor.management;

import javax.management.j2ee.statistics.Stats;

/**
 * A managed object that gives performance statistics.
 */
public interface StatisticsProvider {
    /**
     * Returns the statistics as the JSR-77 Stats interface.
     */
    Stats getStats();
}
