/*
 * Management interface for a JCA resource. It exposes the connection factory MBean names, the
 * factory object itself and pool statistics as CompositeData. It also exposes the separate wait,
 * use, create, close and pool-size counters as attributes.
 */
package com.fensalor.connector;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import javax.management.openmbean.CompositeData;

public interface JCAResourceMBean extends ServiceMBean, StatisticsProvider {

    public String[] getConnectionFactories();

    /**
     * Exposed as the ConnectionFactoryObject attribute, which ResourceObjectFactory reads through
     * the MBean server to answer JNDI lookups.
     */
    public Object getConnectionFactoryObject();

    public CompositeData getStatsData();

    public long getWaitCount();

    public long getMinTimeWaited();

    public long getMaxTimeWaited();

    public long getTotalTimeWaited();

    public int getWaitingThreadCount();

    public int getMaxWaitingThreadCount();

    public long getUseCount();

    public long getMinTimeUsed();

    public long getMaxTimeUsed();

    public long getTotalTimeUsed();

    public long getCreateCount();

    public long getCloseCount();

    public int getMinFreePoolSize();

    public int getMaxFreePoolSize();

    public int getMaxPoolSize();

    public int getCurrentConnectionCount();

    public int getMaxConnectionCount();

    public int getCurrentAvailableConnectionCount();

    public int getMaxAvailableConnectionCount();
}
