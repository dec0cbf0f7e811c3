/*
 * Publishes the transaction service's statistics as a separate JTA management resource. Every
 * getter forwards to the TransactionService passed to the constructor, so the values track that
 * service's live state. That includes returning zeros, or null from getStats, while the service
 * has no local transaction factory. TransactionService creates this object in initService and
 * registers it with the MBean server.
 */
package com.fensalor.transaction;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

public class JTAResource extends J2EEResource
        implements JTAResourceMBean {
    private TransactionService service;

    public JTAResource(TransactionService service) {
        // The third argument ties this resource to the server's management name, so the resource
        // is registered under that server.
        super("JTAResource", "JTA", J2EEServer.OBJECT_NAME);
        this.service = service;
    }

    public Stats getStats() {
        // JTAStats extends Stats, so the cast always succeeds. The result is null until
        // startService has created a local factory.
        return (Stats) service.getStats();
    }

    public CompositeData getStatsData() {
        return service.getStatsData();
    }

    public long getActiveCount() {
        return service.getActiveCount();
    }

    public long getCommittedCount() {
        return service.getCommittedCount();
    }

    public long getRolledbackCount() {
        return service.getRolledbackCount();
    }

    public long getTimedOutCount() {
        return service.getTimedOutCount();
    }

    public long getTransactionCount() {
        return service.getTransactionCount();
    }

    public long getMinTransactionTime() {
        return service.getMinTransactionTime();
    }

    public long getMaxTransactionTime() {
        return service.getMaxTransactionTime();
    }

    public long getTotalTransactionTime() {
        return service.getTotalTransactionTime();
    }

    public long getAverageTransactionTime() {
        return service.getAverageTransactionTime();
    }
}
