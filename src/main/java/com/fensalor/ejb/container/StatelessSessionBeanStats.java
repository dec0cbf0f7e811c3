/*
 * Builds the statistics table reported for stateless session beans from counters inherited from
 * SessionBeanStats.
 */
package com.fensalor.ejb.container;

import javax.management.j2ee.statistics.Statistic;

/**
 * Statistics for stateless session beans.
 *
 */
public class StatelessSessionBeanStats extends SessionBeanStats
		   implements javax.management.j2ee.statistics.StatelessSessionBeanStats {
	/**
	 * Constructs the statistics information.
	 */
	public StatelessSessionBeanStats() {
		// Exposes seven inherited counters, including committed and rolled-back transaction
		// counts, in this fixed order.
		statistics = new Statistic[] {
		createCount, removeCount, invokeCount, discardCount,
		committedCount, rolledbackCount, methodReadyCount };
	}
}
