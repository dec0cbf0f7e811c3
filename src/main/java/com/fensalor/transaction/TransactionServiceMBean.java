/*
 * Management interface that JMX exposes for TransactionService. It has read-write pairs for six
 * configuration attributes, each of whose setters sends an attribute change notification. It also
 * has read-only transaction and recovery counters and a composite snapshot. All counters read as
 * zero when no local transaction factory exists.
 */
package com.fensalor.transaction;

import com.fensalor.service.ServiceMBean;

import javax.management.openmbean.CompositeData;

public interface TransactionServiceMBean extends ServiceMBean {
    public int getDefaultTimeout();
    /**
     * Negative values are ignored, as they are for the retry timeout and the retry interval.
     */
    public void setDefaultTimeout(int newValue);

    public boolean getEnableTxLog();
    public void setEnableTxLog(boolean newValue);

    public int getRetryTimeout();
    public void setRetryTimeout(int newValue);

    public int getRetryInterval();
    public void setRetryInterval(int newValue);

    public String getHeuristicDecision();
    /**
     * Only "commit" or "rollback" are accepted, in any case. Any other value throws
     * IllegalArgumentException.
     */
    public void setHeuristicDecision(String newValue);

    public String getTxServerID();
    public void setTxServerID(String newValue);

    public long getActiveCount();

    public long getCommittedCount();

    public long getRolledbackCount();

    public long getTimedOutCount();

    public long getTransactionCount();

    public long getMinTransactionTime();

    public long getMaxTransactionTime();

    public long getTotalTransactionTime();

    /**
     * Computed as the total time divided by the transaction count with integer division, and 0
     * when there are no transactions.
     */
    public long getAverageTransactionTime();

    public long getNeedRecoveredStandaloneXAResourceCount();

    public long getRolledbackStandaloneXAResourceCount();

    public long getForgottenStandaloneXAResourceCount();

    public long getNeedRecoveredTxCount();

    public long getCommittedRecoveredTxCount();

    public long getRolledbackRecoveredTxCount();

    public long getIndoubtRecoveredTxCount();

    public long getResolvedIndoubtTxCount();

    public long getFailingRecoveredTxCount();

    public long getSuccessfulRecoveredTxCount();

    /**
     * Items carry the same names as the counter getters above, except AverageTransactionTime,
     * which is not included.
     */
    public CompositeData getStatsData();
}
