/*
 * Management interface for the JTA resource. It declares the transaction counters and timing
 * values, plus a composite snapshot of them. It declares none of TransactionServiceMBean's
 * configuration attributes itself.
 */
package com.fensalor.transaction;

import com.fensalor.management.J2EEResourceMBean;
import com.fensalor.management.StatisticsProvider;

import javax.management.openmbean.CompositeData;

public interface JTAResourceMBean extends J2EEResourceMBean, StatisticsProvider {
    public long getActiveCount();

    public long getCommittedCount();

    public long getRolledbackCount();

    public long getTimedOutCount();

    public long getTransactionCount();

    public long getMinTransactionTime();

    public long getMaxTransactionTime();

    public long getTotalTransactionTime();

    public long getAverageTransactionTime();

    public CompositeData getStatsData();
}
