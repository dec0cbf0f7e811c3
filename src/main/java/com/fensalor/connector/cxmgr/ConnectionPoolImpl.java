package com.fensalor.connector.cxmgr;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.transaction.Transaction;

@SuppressWarnings("serial")
public class ConnectionPoolImpl extends AbstractConnectionPool {
    /*
     * The idle timeout (in milliseconds).
     */
    private long idleTimeout;

    /*
     * The minimum wait time (in milliseconds) 
     */
    private long minWaitTime;

    /*
     * The maximum wait time (in milliseconds)
     */
    private long maxWaitTime;

    /*
     * The minimum free pool size.
     */
    private int minFreePoolSize;

    /*
     * The maximum free pool size.
     */
    private int maxFreePoolSize;

    /*
     * The maximum pool size.
     */
    private int maxPoolSize;

    /*
     * The initial pool size.
     */
    private int initialPoolSize;

    /**
     * Named list type so that free and active lists can be told apart from other ArrayLists.
     */
    private static class ResourceList extends ArrayList<ResourceHandler> {
        public ResourceList() {
        }

        public ResourceList(int initialSize) {
            super(initialSize);
        }
    }

    /*
     * The list of free connections.
     */
    private ResourceList freeList = new ResourceList();

    /*
     * The list of active connection handles.
     */
    private ResourceList activeList = new ResourceList();

    /*
     * The resize task.
     */
    private ScheduledFuture task = null;

    /*
     * The stopped flag.
     */
    private boolean stopped = true;

    /*
     * The connection pool statistics.
     */
    private ConnectionPoolStats stats = new ConnectionPoolStats();

    private static final Logger log = Logger.getLogger("service.JCA");

    protected static void TRACE0(String msg) {
        log.debug(msg);
    }
    /*
     * Finds a connection that matches the resource info.
     */
    public ResourceHandler getConnection(ResourceHandler handler,
    Transaction tx) throws ResourceException {
        // check if the pool has been stopped
        checkStoped();

        ResourceHandler resource = null;

        // get connection with incomplete tx
        if (tx != null) {
            int[] statusHolder = new int[1];
            // A transaction that cannot take new work is rejected; its status code goes into the
            // message.
            if (isValidTx(tx, statusHolder) == false) {
                Exception ex = new IllegalStateException(tx.toString() +
                        " status: " + statusHolder[0]);
                ResourceException rex = new ResourceException(ex);
                rex.setLinkedException(ex);
                throw rex;
            }
            // A connection already bound to this transaction is reused without a pool slot, so one
            // transaction does not use up several connections.
            resource = getConnectionWithTx(tx, handler);
            if (resource != null) {
                if (log.isLoggable(Level2.DEBUG)) {
                    TRACE0("get connection with incomplete tx: " + resource);
                }
                if (resource.isActive() == false) {
                    resource.touch();
                    resource.setActive(true);
                }
                return resource;
            }
        }

        // The lock covers only the choice of a slot; the physical connection is created outside it
        // so a slow create does not block other callers.
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            // The first wait lasts up to minWaitTime; past that, the limit becomes maxWaitTime.
            long timeOutTime = minWaitTime;
            boolean waiting = false;

            // get the ManagedConnection from the free list
            for (;;) {
                // get a free ManagedConnection from the list
                resource = getFreeConnection(handler);
                if (resource != null) {
                    if (log.isLoggable(Level2.DEBUG)) {
                        TRACE0("get free connection from pool: " + resource);
                    }
                    resource.touch();
                    resource.setActive(true);
                    addActiveConnection(resource);
                    return resource;
                }

                // if the number of connections has not reached
                // the max free pool size, create a new PooledResource
                if ((freeList.size() + activeList.size()) < maxFreePoolSize) {
                    handler.setPooled(true);
                    break;
                }

                long ellapsedTime = System.currentTimeMillis() - startTime;

                // if the number of connections has not reached
                // the max pool size, create a new PooleedResource
                if (ellapsedTime >= minWaitTime && ellapsedTime <= maxWaitTime) {
                    if ((freeList.size() + activeList.size()) < maxPoolSize) {
                        handler.setPooled(false);
                        break;
                    }

                    // set time out for thread to return
                    timeOutTime = maxWaitTime;
                }

                // stop waiting when time out
                if (ellapsedTime >= maxWaitTime) {
                    throw new ResourceAllocationException("Resource " +
                            "unavailable: max connection pool size (" +
                            maxPoolSize + ") is reached, please modify " +
                            "your connection pool configurations");
                }

                // wait for a connection to be returned to the pool
                try {
                    waiting = true;
                    stats.addWaitingThreadCount();
                    // Interrupts are ignored; the loop takes the elapsed time again on the next
                    // pass.
                    wait(timeOutTime - ellapsedTime);
                } catch (InterruptedException ex) {
                    // Ignored
                } finally {
                    stats.removeWaitingThreadCount();
                }

                // check if connection pool has been stopped
                checkStoped();
            }

            // update statistics
            if (waiting) {
                long waitTime = System.currentTimeMillis() - startTime;
                stats.addWaitTime(waitTime);
            }

            // add the resource to the active connection list
            // this is a placeholder that will be updated after
            // the physical connection has been created.
            activeList.add(handler);
        }

        // create a new connection
        try {
            resource = handler;
            resource.create();
            if (log.isLoggable(Level2.DEBUG)) {
                TRACE0("create new connection: " + resource);
            }
        } catch (Throwable ex) {
            // remove the connection from the active list
            synchronized (this) {
                // A failed create gives back its reserved slot and wakes one waiter, who may now
                // try to create.
                activeList.remove(handler);
                notify();
            }

            if (ex instanceof ResourceException) {
                throw (ResourceException)ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else {
                // Throwable here can only be a ResourceException, an unchecked exception or an
                // Error, so the casts keep the original type.
                throw (Error)ex;
            }
        }

        // update statistics
        synchronized (this) {
            resource.touch();
            resource.setActive(true);
            stats.addCreateCount();
            stats.addPoolSize();
        }
        return resource;
    }

    /*
     * Checks whether the ConnectionPool has been already stopped.
     */
    private void checkStoped() throws ResourceAllocationException {
        if (stopped == true) {
            throw new ResourceAllocationException("ConnectionPool Stoped, " +
                    "Resource unavailable");
        }
    }

    /*
     * Frees a ManagedConnection to the pool.
     */
    public synchronized void freeConnection(ResourceHandler resource) {
        // Connections still bound to a transaction must not be freed here.
        assert resource.getTransaction() == null;

        // change resource to non-active
        resource.setActive(false);

        // update statistics
        long useTime = System.currentTimeMillis() - resource.getTimestamp();
        stats.addUseTime(useTime);

        // remove the connection from the active list
        // in case the resization thread has been called
        if (removeActiveConnection(resource)) {
            // return the managed connection to the pool
            boolean pooled = false;
            if (resource.isPooled()) {
                resource.touch();
                pooled = addFreeConnection(resource);
            }

            // close the last connection over pool limit
            if (pooled == false) {
                try {
                    if (log.isLoggable(Level2.DEBUG)) {
                        TRACE0("destroy connection when pool is full: " +
                                resource);
                    }

                    stats.addCloseCount();
                    stats.removePoolSize();
                    resource.destroyConnection();
                } catch (Exception ex) {
                    log.error("Exception on closing connection: " + ex);
                }
            }

            // some thread may be waiting on this (getConnection)
            notifyAll();
        }
    }

    /*
     * Removes the connection from the pool and close it.
     */
    public synchronized void removeConnection(ResourceHandler resource) {
        // remove the conection from the tx
        removeFromTx(resource);

        // remove from the active list and close it
        if (removeActiveConnection(resource)) {
            // update statistics
            stats.addCloseCount();
            stats.removePoolSize();

            // some thread may be waiting on this (getConnection)
            notify();
        }

        // force closing of physical connection
        resource.destroyConnection();
    }

    /*
     * Adds a connection handler to the active connection list.
     */
    private void addActiveConnection(ResourceHandler resource) {
        if (log.isLoggable(Level2.DEBUG)) {
            TRACE0("add active connection: " + resource);
        }

        activeList.add(resource);
    }

    /*
     * Removes a connection handler from the active connection list.
     */
    private boolean removeActiveConnection(ResourceHandler resource) {
        int count = activeList.size();
        for (int i = 0; i < count; i++) {
            ResourceHandler r = activeList.get(i);
            // Comparison is by identity, so equal but separate handlers are not removed.
            if (r == resource) {
                if (log.isLoggable(Level2.DEBUG)) {
                    TRACE0("remove active connection: " + resource);
                }

                activeList.remove(i);
                return true;
            }
        }
        return false;
    }

    /*
     * Adds a resource to the free connection list.
     */
    private boolean addFreeConnection(ResourceHandler handler) {
        if (log.isLoggable(Level2.DEBUG)) {
            TRACE0("add free connection: " + handler);
        }
        // Freed connections go to the front; getFreeConnection scans from the front, so the most
        // recently used are reused first and older ones age at the back for resize().
        freeList.add(0, handler);
        stats.addFreePoolSize();
        return true;
    }

    /*
     * Finds a free connection from the free pool.
     */
    private ResourceHandler getFreeConnection(ResourceHandler info) {
        int count = freeList.size();
        for (int i = 0; i < count; i++) {
            ResourceHandler r = freeList.get(i);
            //Check if the resource is destroyed
            if (r == null || r.getManagedConnection() == null) {
                // Entries with no managed connection are dropped, and the index steps back so the
                // next entry is not skipped.
                freeList.remove(i);
                stats.removeFreePoolSize();
                count--; i--;
                continue;
            }
            if (info.matchConnection(r)) {
                freeList.remove(i); count--; i--;
                stats.removeFreePoolSize();
                
                ManagedConnectionFactory mcf = r.getManagedConnectionFactory();
                boolean invalid = false;
                // Only factories that support validation are checked; others return the match
                // without a check.
                if (mcf instanceof ValidatingManagedConnectionFactory) {
                    // Check if this connection is valid
                    try {
                        Set<ManagedConnection> invalids = 
                            ((ValidatingManagedConnectionFactory)mcf).
                              getInvalidConnections(Collections.
                                      singleton(r.getManagedConnection()));
                        
                        if (invalids != null && 
                            invalids.size() > 0) {
                            invalid = true;
                        }
                    } catch (ResourceException e) {
                        log.warning("Error in Validating managed connection: " 
                                + r.getManagedConnection(), e);
                        // A validation error counts as invalid, so the connection is closed rather
                        // than handed out.
                        invalid = true;
                    }
                } 
                if (!invalid) {
                    return r;
                } 
                
                if (log.isLoggable(Level2.DEBUG)) {
                    TRACE0("destroying invalid connection: " + r);
                }
                stats.addCloseCount();
                stats.removePoolSize();  
                // After an invalid match the scan goes on for another matching connection.
                r.destroyConnection();
            }
        }

        return null;
    }

    /*
     * The connection pool statistics.
     */
    public ConnectionPoolStats getStats() {
        return stats;
    }

    /**
     * Order must match the values in getStatsData; every item is typed as LONG.
     */
    private static final String[] statItemNames = {
        "WaitCount", "MinTimeWaited", "MaxTimeWaited", "TotalTimeWaited",
        "WaitingThreadCount", "MaxWaitingThreadCount",
        "UseCount", "MinTimeUsed", "MaxTimeUsed", "TotalTimeUsed",
        "CreateCount", "CloseCount",
        "MinFreePoolSize", "MaxFreePoolSize",
        "MaxPoolSize", "InitialPoolSize",
        "CurrentConnectionCount", "MaxConnectionCount",
        "CurrentAvailableConnectionCount", "MaxAvailableConnectionCount"
    };

    private static final CompositeType statCompositeType;

    static {
        try {
            OpenType[] statItemTypes = new OpenType[statItemNames.length];
            for (int i = 0; i < statItemTypes.length; i++) {
                statItemTypes[i] = SimpleType.LONG;
            }
            statCompositeType = new CompositeType("ConnectionPoolStats",
                    "Connection pool statistics", statItemNames, statItemNames,
                    statItemTypes);
        } catch (OpenDataException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public synchronized CompositeData getStatsData() {
        Object[] statItemValues = {
            new Long(stats.getWaitTime().getCount()),
            new Long(stats.getWaitTime().getMinTime()),
            new Long(stats.getWaitTime().getMaxTime()),
            new Long(stats.getWaitTime().getTotalTime()),
            new Long(stats.getWaitingThreadCount().getCurrent()),
            new Long(stats.getWaitingThreadCount().getHighWaterMark()),
            new Long(stats.getUseTime().getCount()),
            new Long(stats.getUseTime().getMinTime()),
            new Long(stats.getUseTime().getMaxTime()),
            new Long(stats.getUseTime().getTotalTime()),
            new Long(stats.getCreateCount().getCount()),
            new Long(stats.getCloseCount().getCount()),
            new Long(minFreePoolSize),
            new Long(maxFreePoolSize),
            new Long(maxPoolSize),
            new Long(initialPoolSize),
            new Long(stats.getPoolSize().getCurrent()),
            new Long(stats.getPoolSize().getHighWaterMark()),
            new Long(stats.getFreePoolSize().getCurrent()),
            new Long(stats.getFreePoolSize().getHighWaterMark())
        };
        try {
            return new CompositeDataSupport(statCompositeType, statItemNames,
                    statItemValues);
        } catch (OpenDataException ex) {
            throw new RuntimeException(ex);
        }
    }

    /*
     * Sets connection pool parameters.
     */
    public void setIdleTimeout(int idletime) {
        if (idletime <= 0) {
            idletime = DEFAULT_IDLE_TIMEOUT;
        }
        // With 0 or less, the default of 300 s applies, giving 300000 ms.
        this.idleTimeout = idletime * 1000L;

        // reset the resize timer
        setTimer();
    }

    public void setWaitTime(int minWaitTime, int maxWaitTime) {
        if (minWaitTime < 0) {
            minWaitTime = DEFAULT_MIN_WAIT_TIME;
        }
        if (maxWaitTime < 0) {
            maxWaitTime = DEFAULT_MAX_WAIT_TIME;
        } else if (maxWaitTime < minWaitTime) {
            maxWaitTime = minWaitTime;
        }
        this.minWaitTime = minWaitTime * 1000L;
        this.maxWaitTime = maxWaitTime * 1000L;
    }

    public void setPoolSize(int minFreePoolSize, int maxFreePoolSize,
    int maxPoolSize, int initialPoolSize) {

        if (minFreePoolSize < 0) {
            minFreePoolSize = 0;
        }
        if (initialPoolSize < 0) {
            initialPoolSize = DEFAULT_INITIAL_POOL_SIZE;
        }
        if (maxFreePoolSize < minFreePoolSize) {
            maxFreePoolSize = minFreePoolSize;
        }
        // Clamps keep minFree ≤ maxFree ≤ maxPoolSize and initial ≤ maxPoolSize; for example (5,
        // 3, 2, 10) becomes (5, 5, 5, 5).
        if (maxPoolSize <= 0) {
            maxPoolSize = Integer.MAX_VALUE;
        } else if (maxPoolSize < maxFreePoolSize) {
            maxPoolSize = maxFreePoolSize;
        }
        if (initialPoolSize > maxPoolSize) {
            initialPoolSize = maxPoolSize;
        }

        // update statistics
        stats.setMinFreePoolSize(minFreePoolSize);
        stats.setMaxFreePoolSize(maxFreePoolSize);
        stats.setMinPoolSize(0L);
        stats.setMaxPoolSize(maxPoolSize);

        // update pool size
        synchronized (this) {
            this.minFreePoolSize = minFreePoolSize;
            this.maxFreePoolSize = maxFreePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.initialPoolSize = initialPoolSize;

            // Waiters retry under the new limits.
            notifyAll();
        }

        // resize the free connection pool according to the current size
        resize();
    }

    public void resize() {
        ResourceList removeList;
        synchronized(this) {
            if (stopped) {
                return;
            }

            // check wether the free connection pool can be resized
            int count = freeList.size() - minFreePoolSize;
            if (count <= 0) {
                return;
            }

            // close unused connections over the idle time 
            removeList = new ResourceList(count);
            long currentTime = System.currentTimeMillis();
            int i = freeList.size();
            // Scans from the back, where the oldest freed connections are.
            while (count > 0 && --i >= 0) {
                ResourceHandler r = freeList.get(i);
                long lastTime = r.getTimestamp();
                if ((currentTime - lastTime) >= idleTimeout) {
                    freeList.remove(i);
                    stats.removeFreePoolSize();
                    removeList.add(r);
                    count--;
                }
            }
        }

        // close all removed connection out of the pool
        int count = removeList.size();
        for (int i = 0; i < count; i++) {
            ResourceHandler r = removeList.get(i);
            try {
                if (log.isLoggable(Level2.DEBUG)) {
                    TRACE0("destroying expired connection: " + r);
                }

                stats.addCloseCount();
                stats.removePoolSize();
                r.destroyConnection();
            } catch (Exception ex) {
                log.error("Exception on closing connection: " + ex);
            }
        }
    }

    /*
     * Sets the periodic resize task
     */
    private void setTimer() {
        if (task != null) {
            // Cancel the earlier task so a changed idle timeout does not leave two tasks running.
            task.cancel(true);
        }

        class ResizeTask implements Runnable {
            public void run() {
                try {
                    resize();
                } catch (Throwable ex) {
                    // Catching everything keeps the repeating task alive, since a thrown exception
                    // would cancel the schedule.
                    ex.printStackTrace();
                }
            }
        }
        
        // The resize period equals the idle timeout, so a connection may stay idle up to about
        // twice the timeout before it is closed.
        task = Config.getTimer().scheduleWithFixedDelay(new ResizeTask(),
                idleTimeout, idleTimeout, TimeUnit.MILLISECONDS);
    }

    /*
     * Starts the connection pool. At this time, the connection
     * pool should crate the initial number of connections. This is actually
     * not implemented.
     */
    public void start() {
        synchronized(this) {
            // Until start() is called, getConnection and resize refuse to work.
            stopped = false;
        }
    }

    /*
     * Stops the connection pool.
     */
    public void stop() {
        // stop the pool resize task
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        ResourceList removeList = new ResourceList();
        synchronized(this) {
            // stop waiting threads
            stopped = true;
            notifyAll();

            // wait for active connections to be returned or timed out
            long startTime = System.currentTimeMillis();
            // Freed connections notify this monitor, so the wait ends early once the active list
            // is empty.
            while (activeList.size() > 0) {
                long ellapsedTime = System.currentTimeMillis() - startTime;
                if (ellapsedTime >= STOP_TIMEOUT) {
                    break;
                }
                try {
                    wait(STOP_TIMEOUT - ellapsedTime);
                } catch (InterruptedException ex) {
                    // ignored
                }
            }

            // remove all connections in the pool
            removeList.addAll(activeList);
            removeList.addAll(freeList);
            activeList.clear();
            freeList.clear();
            stats.reset();
        }

        // destroy the down pool connections right now
        int count = removeList.size();
        for (int i = 0; i < count; i++) {
            ResourceHandler r = removeList.get(i);
            try {
                if (log.isLoggable(Level2.DEBUG)) {
                    TRACE0("destroying free connection: " + r);
                }
                r.destroyConnection();
            } catch (Exception ex) {
                log.error("Exception on closing connection: " + ex);
            }
        }
    }
}
