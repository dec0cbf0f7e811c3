package com.fensalor.connector.cxmgr;

import javax.management.openmbean.CompositeData;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * This interface specifies the methods that must be supported
 * by a connection pool.
 */
public interface ConnectionPool {

    /**
     * Timeouts and wait times are in seconds; the implementation below multiplies them by 1000.
     */
    int DEFAULT_IDLE_TIMEOUT = 300;
    int DEFAULT_MIN_WAIT_TIME = 2;
    int DEFAULT_MAX_WAIT_TIME = 60;
    int DEFAULT_MIN_FREE_POOL_SIZE = 5;
    int DEFAULT_MAX_FREE_POOL_SIZE = 30;
    /**
     * A maximum pool size of zero or less means no limit; setPoolSize turns it into
     * Integer.MAX_VALUE.
     */
    int DEFAULT_MAX_POOL_SIZE = -1;
    int DEFAULT_INITIAL_POOL_SIZE = 0;
    
    /**
     * Isolation level names as they appear in configuration.
     */
    String TRANSACTION_READ_UNCOMMITTED = "TRANSACTION_READ_UNCOMMITTED";
    String TRANSACTION_READ_COMMITTED = "TRANSACTION_READ_COMMITTED";
    String TRANSACTION_REPEATABLE_READ = "TRANSACTION_REPEATABLE_READ";
    String TRANSACTION_SERIALIZABLE = "TRANSACTION_SERIALIZABLE";
    
    /**
     * Grace period in milliseconds that stop() waits for active connections to come back.
     */
    public static final long STOP_TIMEOUT = 5000L;

    /**
     * Gets a pooled connection that matched the resource info.
     */
    ResourceHandler getConnection(ResourceHandler info,
    Transaction tx) throws ResourceException;

    /**
     * Frees the connection to the pool for reusing.
     *
     * @param resource  The ResourceHandler to be freed.
     */
    void freeConnection(ResourceHandler resource);

    /**
     * Removes a connection from the connection pool
     */
    void removeConnection(ResourceHandler resource);
    
    /**
     * Notifies the pool that a connection has been
     * enlisted in a tx.
     */
    void resourceEnlisted(Transaction tx, ResourceHandler info)
    throws RollbackException, IllegalStateException, SystemException;

    /**
     * Returns the connection pool statistics.
     */
    ConnectionPoolStats getStats();

    /**
     * Returns the connection pool statistics.
     */
    CompositeData getStatsData();

    /**
     * Gets a shared connection for a transaction.
     */
    ResourceHandler getSharedConnection(Transaction tx,
    ResourceHandler resource);
    
    /**
     * Gets the number of shared connections for a transaction.
     */
    int getSharedConnectionCount(ManagedConnectionFactory mcf,
    Transaction tx);

    /**
     * Sets the idle timeout for pooled resources.
     *
     * @param timeout  the idle timeout, in seconds.
     */
    void setIdleTimeout(int timeout);

    /**
     * Sets the thread wait timeout when the max pool size is reached.
     *
     * @param minWaitTime  the minimal wait time, in seconds. When the pool
     *           size reaches the maximum free pool size, a thread request will
     *           block until a free connection is returned to the pool or
     *           a new connection can be created.
     * @param maxWaitTime  the maximum wait time, in seconds. When maximum
     *           pool size is reached, a thread request will block until a
     *           connection is returned to the pool. The blocking time is
     *           no more than the maximum wait time.
     */
    void setWaitTime(int minWaitTime, int maxWaitTime);

    /**
     * Sets the pool size.
     *
     * @param minFreePoolSize  the minimum free pool size. the pool cleanup
     *          thread will not reduce the free pool size under the minimum
     *          free pool size.
     * @param maxFreePoolSize  the maximum free pool size. When the pool size
     *          reaches the maximum free pool size, all connection freed to the
     *          pool will be closed.
     * @param maxPoolSize  the maximum pool size. No more than the max pool
     *          size number of connections may be allocated.
     * @param initialPoolSize  the initial pool size. The number of connections
     *          created when the connection pool is initialized.
     */
    void setPoolSize(int minFreePoolSize, int maxFreePoolSize,
    int maxPoolSize, int initialPoolSize);

    /**
     * Starts the connection pool. At the time the connection pool
     * is started, it shoule create an initiali number of connections. 
     */
    void start();

    /**
     * Stops the connection pool. All free connections should be closed.
     * Threads waiting in the <code>getConnection</code> method should
     * be woken up with a ResourceException thrown. Threads subsequently
     * calling the <code>getConnection</code> method should get the same
     * exception.
     * <p>
     * The connection pool will not call back in the afterCompletion method
     * once the connection pool has been stopped. The last method call from
     * the transaction manager to the connection pool may or may not be another
     * afterCompletion method call. To ensure all afterCompletion methods are
     * called, a grace period of 5 seconds should be granted to finish the
     * current tx before all free connections is actually closed. The method
     * should wait for all active connections (connection handlers, and not
     * the underlying physical connection) to return to the pool, or the 5
     * seconds grace period expires. Active connections must be closed in any
     * case.
     */
    void stop();
}
