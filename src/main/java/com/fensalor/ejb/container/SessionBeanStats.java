package com.fensalor.ejb.container;

import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * Statistics common to session beans: the EJB counts plus the number of instances in the
 * method-ready state. Subclasses fill in the statistics array.
 */
public abstract class SessionBeanStats extends EJBStats
    implements javax.management.j2ee.statistics.SessionBeanStats
{
	protected RangeStatisticImpl methodReadyCount = new RangeStatisticImpl("MethodReadyCount",
		"", "Number of bean instances in the method-ready state");

	public RangeStatistic getMethodReadyCount() {
		return (RangeStatistic)methodReadyCount;
	}

	/**
	 * Counts an instance entering the method-ready state; paired with removeMethodReadyCount when
	 * it leaves, so the range stays accurate.
	 */
	public void addMethodReadyCount() {
		methodReadyCount.add();
	}

	public void removeMethodReadyCount() {
		methodReadyCount.remove();
	}
}
