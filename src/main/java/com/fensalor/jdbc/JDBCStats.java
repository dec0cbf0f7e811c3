/*
 * Adapts one ConnectionPoolStats to the JSR-77 JDBC statistics interfaces, so the same object
 * serves as the JDBC stats and as its only connection pool. Every statistic getter forwards to the
 * wrapped stats, so values are read live rather than copied. The data source name is held
 * separately and stays null until setJdbcDataSource is called.
 */
package com.fensalor.jdbc;

import com.fensalor.connector.cxmgr.ConnectionPoolStats;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCConnectionStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class JDBCStats implements javax.management.j2ee.statistics.JDBCStats, JDBCConnectionPoolStats, Serializable {
    private String jdbcDataSource;
    private ConnectionPoolStats stats;

    public JDBCStats(ConnectionPoolStats stats) {
        this.stats = stats;
    }

    public JDBCConnectionStats[] getConnections() {
        // Per-connection statistics are not tracked, so this is always an empty array.
        return new JDBCConnectionStats[0];
    }

    public JDBCConnectionPoolStats[] getConnectionPools() {
        // A one-element array holding this object, since the wrapped stats describe a single pool.
        JDBCConnectionPoolStats[] result = new JDBCConnectionPoolStats[1];
        result[0] = this;
        return result;
    }

    public String getJdbcDataSource() {
        return jdbcDataSource;
    }

    public void setJdbcDataSource(String jdbcDataSource) {
        this.jdbcDataSource = jdbcDataSource;
    }

    public String[] getStatisticNames() {
        // Name lookups and values come straight from the wrapped pool stats; this class adds none
        // of its own.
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
