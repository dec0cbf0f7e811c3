/*
 * Adapts the connection pool's ConnectionPoolStats to the J2EE JCAStats and JCAConnectionPoolStats
 * views. Every statistic getter delegates to that pool object, so the values stay live. The same
 * instance plays both roles: as JCAStats it lists itself as its only pool and reports no
 * individual connections. JCAResource fills in the factory object names after it registers the
 * factory MBeans.
 */
package com.fensalor.connector;

import com.fensalor.connector.cxmgr.ConnectionPoolStats;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.JCAConnectionStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class JCAStats implements javax.management.j2ee.statistics.JCAStats,
                                 JCAConnectionPoolStats, Serializable {

    private String connectionFactory;
    private String managedConnectionFactory;
    private ConnectionPoolStats stats;

    public JCAStats(ConnectionPoolStats stats) {
        this.stats = stats;
    }

    public JCAConnectionStats[] getConnections() {
        // Connection-level statistics are not tracked, so this is always an empty array rather
        // than null.
        return new JCAConnectionStats[0];
    }

    public JCAConnectionPoolStats[] getConnectionPools() {
        // Returns exactly one pool, this object itself, since each resource owns a single pool.
        JCAConnectionPoolStats[] result = new JCAConnectionPoolStats[1];
        result[0] = this;
        return result;
    }

    public String getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Holds an object name string, set once the JCAConnectionFactory MBean is registered; it is
     * null until then.
     */
    public void setConnectionFactory(String connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public String getManagedConnectionFactory() {
        return managedConnectionFactory;
    }

    public void setManagedConnectionFactory(String managedConnectionFactory) {
        this.managedConnectionFactory = managedConnectionFactory;
    }

    public String[] getStatisticNames() {
        // Generic statistic lookups are answered entirely by the pool's stats object.
        return stats.getStatisticNames();
    }

    public Statistic[] getStatistics() {
        return stats.getStatistics();
    }

    public Statistic getStatistic(String name) {
        return stats.getStatistic(name);
    }

    public TimeStatistic getWaitTime() {
        return stats.getWaitTime();
    }
    
    public TimeStatistic getUseTime() {
        return stats.getUseTime();
    }

    public CountStatistic getCloseCount() {
        return stats.getCloseCount();
    }

    public CountStatistic getCreateCount() {
        return stats.getCreateCount();
    }

    public BoundedRangeStatistic getFreePoolSize() {
        return stats.getFreePoolSize();
    }

    public BoundedRangeStatistic getPoolSize() {
        return stats.getPoolSize();
    }

    public RangeStatistic getWaitingThreadCount() {
        return stats.getWaitingThreadCount();
    }

}
