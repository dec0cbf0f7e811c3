/*
 * Base pool that hands out ResourceHandlers and tracks the ones in use. getConnection checks the
 * caller's transaction and first tries to reuse a handler already enlisted in it. Otherwise it
 * asks the subclass's findResource for one, marks it active and pooled, and records it in busyMap;
 * when abandoned checking is on, it also records the stack at checkout in abandonedMap.
 * freeConnection either hands a pooled handler back through innerFreeConnection or closes it, and
 * close keeps the statistics and connCount in step. start must run before any checkout, because it
 * creates both maps and schedules the idle reaper and the abandoned-connection check; stop cancels
 * those, waits for busy handlers, then force-closes what remains and closes idle ones.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.jdbc.adapter.JdbcManagedConnection;
import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.jdbc.trace.JDBCTracerService;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.transaction.Transaction;

public abstract class AbstractConnectionPoolImplV2 extends AbstractConnectionPool {
    protected final static Logger log = Logger.getLogger("jca.ConnectionPoolImplV2");
    protected final static boolean DEBUG = VMOptions.getDebug();
    /**
     * Read without locking by getConnection.
     */
    protected volatile boolean running;
    /**
     * Set by setPoolSize, where a maximum of -1 becomes Integer.MAX_VALUE.
     */
    protected int maxSize = DEFAULT_MAX_POOL_SIZE;
    protected int minFreeSize = DEFAULT_MIN_FREE_POOL_SIZE;
    protected int maxFreeSize = DEFAULT_MAX_FREE_POOL_SIZE;
    /**
     * used resources + abandoned resources
     */
    protected Map<ResourceHandler,ResourceHandler> busyMap;
    /**
     * Holds handlers checked out while abandoned checking was on, each keyed to a Throwable made
     * at checkout. An entry leaves the map on free or when it is removed as abandoned.
     */
    protected Map<ResourceHandler,AbandonedInfo> abandonedMap;
    /**
     * Used as both the initial delay and the period of the reaper task.
     */
    protected int idleTimeOut = DEFAULT_IDLE_TIMEOUT; // seconds
    protected int maxWaitTime = DEFAULT_MAX_WAIT_TIME;  // seconds
    /**
     * Decremented once per call to close.
     */
    protected AtomicInteger connCount = new AtomicInteger();
    protected ConnectionPoolStats stats = new ConnectionPoolStats();
    protected String poolName;
    private JDBCTracerService tracerService;
    private ScheduledFuture<?> reaperTimer;
    private ScheduledFuture<?> checkAbandonedTimer;
    protected final static CompositeType statCompositeType;

    public AbstractConnectionPoolImplV2(String poolName) {
        this.poolName = poolName;
    }

    /**
     * Return a ResourceHandler for a given connection request.
     * @param handler The connection request.
     * @param tx      The transaction in which the connection is requested.
     * @return        The connection.
     */
    public ResourceHandler getConnection(ResourceHandler handler, Transaction tx)
        throws ResourceException 
    {
        // Checked before anything else, so requests are refused as soon as stop begins.
        if (!running) {
            throw new IllegalStateException("Connection Pool Stopped");
        }
        if (tx != null) {
            // For example, an already committed transaction gives a message ending in "status: 3".
            // A transaction marked for rollback never reaches here, because isValidTx throws
            // first.
            int[] statusHolder = new int[1];
            if (!isValidTx(tx, statusHolder)){
                Exception ex = new IllegalStateException(tx.toString() + 
                                                         " status: " + statusHolder[0]);
                ResourceException rex = new ResourceException(ex);
                // Sets the same exception as the linked exception, so callers that read
                // getLinkedException see it too.
                rex.setLinkedException(ex);
                throw rex;
            }
            // A reused handler is returned without being added to busyMap or abandonedMap.
            ResourceHandler resource = getConnectionWithTx(tx, handler);
            if (resource != null) {
                if (!resource.isActive()) {
                    resource.touch();
                    resource.setActive(true);
                }
                return resource;
            }
        }
        // Reached with no transaction or with nothing reusable. A null result from the subclass is
        // passed straight back to the caller.
        ResourceHandler resource = findResource(handler);
        if(resource != null){
            resource.touch();
            resource.setActive(true);
            // Marks the handler so that freeConnection may return it to the pool instead of
            // closing it.
            resource.setPooled(true);
            busyMap.put(resource, resource);
            if (tracerService != null && tracerService.isCheckAbandoned())
                abandonedMap.put(resource, new AbandonedInfo(new Throwable()));
        }
        return resource;
    }

    protected abstract ResourceHandler findResource(final ResourceHandler handler) throws ResourceException;
    /**
     * Close all idle expired resource handlers
     */
    protected abstract void closeIdleExpired();
    /**
     * check if a resource is invalid and should be closed
     * @param r the resource to be checked
     * @return boolean true -- check error, false -- no error;
     *                 r is closed if any error.
     */
    protected boolean checkInvalid(ResourceHandler r) {
        // Validation is tried only when the factory implements ValidatingManagedConnectionFactory.
        // A non-empty invalid set or a ResourceException marks the handler invalid, and it is then
        // closed through close, which updates the stats. Otherwise it returns false and leaves the
        // handler untouched.
        ManagedConnectionFactory mcf = r.getManagedConnectionFactory();
        boolean invalid = false;
        if (mcf instanceof ValidatingManagedConnectionFactory) {
            try {
                Set<ManagedConnection> invalids = ((ValidatingManagedConnectionFactory)mcf).
                    getInvalidConnections(Collections.singleton(r.getManagedConnection()));
                if (invalids != null && invalids.size() > 0)
                    invalid = true;
            }
            catch (ResourceException e) {
                log.warning("Error in Validating managed connection: "
                            + r.getManagedConnection(), e);
                invalid = true;
            }
        }
        if (invalid) close(r);
        return invalid;
    }

    public void freeConnection(ResourceHandler resource) {
        // Measured from the timestamp set by touch at checkout.
        long useTime = System.currentTimeMillis() - resource.getTimestamp();
        stats.addUseTime(useTime);
        resource.setActive(false);
        resource.touch();
        // A null result means the handler was no longer busy, for example because stop had already
        // closed it or checkAbandoned had removed it.
        ResourceHandler rh = busyMap.remove(resource);
        if(rh!=null && tracerService != null && tracerService.isCheckAbandoned())
            abandonedMap.remove(resource);
        // A pooled handler that is missing from busyMap is destroyed directly, skipping close's
        // counters. Pooling happens only when minFreeSize is positive; otherwise the handler is
        // closed.
        if (minFreeSize > 0 && resource.isPooled()) {
            if(null == rh){
                resource.destroyConnection();
                return;
            }
            innerFreeConnection(resource);
        } else {
            close(resource);
        }
    }

    protected abstract void innerFreeConnection(ResourceHandler resource);

    /**
     * A failure in destroyConnection is logged and swallowed, so the close count, pool size and
     * connCount are still updated.
     */
    protected void close(ResourceHandler resource) {
    	try {
    		resource.destroyConnection();
    	} catch (Exception ex) {
    		log.error("destroy connection error " + ex.getMessage());
    	}
        stats.addCloseCount();
        stats.removePoolSize();
        connCount.decrementAndGet();
    }
    public void removeConnection(ResourceHandler resource) {
        // The handler is detached from its transaction's list first. Only a handler that was busy
        // goes through close and its counters; any other is just destroyed.
        removeFromTx(resource);
        if (null != busyMap.remove(resource)) {
            close(resource);
        } else {
            resource.destroyConnection();
        }
    }

    public ConnectionPoolStats getStats() {
        return stats;
    }

    public AbstractConnectionPoolImplV2() {
    }

    public CompositeData getStatsData() {
        // The values must follow statItemNames index by index. InitialPoolSize is always reported
        // as 0.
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
            new Long(minFreeSize),
            new Long(maxFreeSize),
            new Long(maxSize),
            new Long(0),
            new Long(stats.getPoolSize().getCurrent()),
            new Long(stats.getPoolSize().getHighWaterMark()),
            new Long(stats.getFreePoolSize().getCurrent()),
            new Long(stats.getFreePoolSize().getHighWaterMark())
        };

        try {
            return new CompositeDataSupport(statCompositeType, 
                statItemNames, statItemValues);
        } catch (OpenDataException ex) {
            // OpenDataException is checked, so it is wrapped in an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    public void setIdleTimeout(int idletime) {
        idleTimeOut = idletime;
    }
    
    public void setWaitTime(int minWaitTime, int maxWaitTime) {
        // only the maximum wait time is used
        this.maxWaitTime = maxWaitTime;
    }
    
    /**
     * Set the free pool sizes and the maximum pool size for a pool of
     * connections.
     */
    public void setPoolSize(int minFreePoolSize, int maxFreePoolSize, 
        int maxPoolSize, int initialPoolSize) 
    {
        this.minFreeSize = minFreePoolSize;
        this.maxFreeSize = maxFreePoolSize;
        // The stats still receive the raw value, including -1.
        if(maxPoolSize == -1) {
            this.maxSize = Integer.MAX_VALUE;
        } else {
            this.maxSize = maxPoolSize;
        }
        
        if(DEBUG) log.debug("set pool "+poolName+" "+maxSize);
        stats.setMinFreePoolSize(minFreePoolSize);
        stats.setMaxFreePoolSize(maxFreePoolSize);
        stats.setMinPoolSize(0);
        stats.setMaxPoolSize(maxPoolSize);
    }

    public void start() {
        if (DEBUG) log.info("Start concurrent connection pool for " + poolName);
        // Both maps are concurrent, because getConnection and freeConnection change them without
        // holding the pool's monitor.
        busyMap = new ConcurrentHashMap<ResourceHandler, ResourceHandler>();
        reaperTimer = Config.getTimer().scheduleAtFixedRate(new ReaperTask(), 
            idleTimeOut, idleTimeOut, TimeUnit.SECONDS);
        abandonedMap = new ConcurrentHashMap<ResourceHandler, AbandonedInfo>();
        tracerService = (JDBCTracerService) Config.getService(JDBCTracerService.OBJECT_NAME);
        // The abandoned check is scheduled only when the tracer service exists, has checking on
        // and has a positive timeout. That timeout, in seconds, serves as both the delay and the
        // period.
        if (tracerService != null && tracerService.isCheckAbandoned() &&
        		tracerService.getCheckAbandonedTimeout()>0) {
            checkAbandonedTimer = Config.getTimer().scheduleAtFixedRate(new CheckAbandonedTask(), 
                   tracerService.getCheckAbandonedTimeout(), 
                   tracerService.getCheckAbandonedTimeout(), 
                   TimeUnit.SECONDS);
        }
        // Set last, so no request is accepted before the maps and timers exist.
        running = true;
    }
        
    public void stop() {
        running = false;
        reaperTimer.cancel(true);
        if (checkAbandonedTimer != null)
            checkAbandonedTimer.cancel(true);
        //
        // wait for all connection to be freed by application or release
        // by force.
        //
        long stoppingStart = System.currentTimeMillis();
        // Polls about once a second until busyMap empties or STOP_TIMEOUT milliseconds have
        // passed. Interrupts and other exceptions from wait are ignored.
        while(busyMap.size() > 0 &&
                (System.currentTimeMillis() - stoppingStart) < STOP_TIMEOUT ) {
            synchronized(this) {
                try {
                    wait(1000);
                } catch (Exception e) {
                }
            }
        }
        // Handlers still busy after the wait are taken out of busyMap and closed, so their
        // counters are updated.
        Iterator<ResourceHandler> it = busyMap.keySet().iterator();
        while (it.hasNext()) {
            ResourceHandler resource = it.next();
            it.remove();
            close(resource);
        }
        abandonedMap.clear();
        closeAllIdlesOnStop();
    }
    
    /**
     * 关闭所有的空闲连接。
     */
    protected abstract void closeAllIdlesOnStop();

    /**
     * Serve as both the item names and their descriptions, in the order that getStatsData fills
     * the values.
     */
    protected static final String[] statItemNames = {
            "WaitCount", 
            "MinTimeWaited",
            "MaxTimeWaited",
            "TotalTimeWaited",
            "WaitingThreadCount",
            "MaxWaitingThreadCount",
            "UseCount",
            "MinTimeUsed",
            "MaxTimeUsed",
            "TotalTimeUsed",
            "CreateCount",
            "CloseCount",
            "MinFreePoolSize",
            "MaxFreePoolSize",
            "MaxPoolSize",				// = maxSize
            "InitialPoolSize",		// always 0
            "CurrentConnectionCount",
            "MaxConnectionCount",
            "CurrentAvailableConnectionCount",
            "MaxAvailableConnectionCount"
    };
	
    static {        
        try { 
            // Every item is typed as a Long. A failure surfaces as ExceptionInInitializerError
            // when the class loads.
            OpenType[] statItemTypes = new OpenType[statItemNames.length];
            for (int i = 0; i < statItemTypes.length; i++)
                statItemTypes[i] = SimpleType.LONG;
        
            statCompositeType = new CompositeType("ConnectionPoolStats", 
                "Connection pool statistics", statItemNames, statItemNames, 
                statItemTypes);
        } catch (OpenDataException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    
    private class ReaperTask extends TimerTask {
        public void run() {
            closeIdleExpired();
        }
    }

    private class CheckAbandonedTask extends TimerTask {

		public void run() {
			try {
				// After each pass, the task cancels its own schedule if abandoned checking has
				// since been turned off. Any Throwable is logged rather than thrown out of run.
				checkAbandoned();
				if (!tracerService.isCheckAbandoned()) {
					checkAbandonedTimer.cancel(true);
				}
			} catch (Throwable e) {
			    log.warning("when check abandoned:",e);
			}
		}
	}

	/**
     * 连接池中被业务取得并且长时间未释放的连接，
     * 可能出现了连接泄露(Abandoned connections)，这里检查超时连接并输出(ThreadStack at get)
     */
    protected void checkAbandoned(){
    	// A handler's age is counted from its timestamp, and the threshold is the timeout in
    	// seconds times 1000. For example, a timeout of 300 flags handlers out for 300000 ms or
    	// more. The stack is logged once per entry, but the total is logged on every pass that
    	// finds one.
    	long currentTime = System.currentTimeMillis();
    	Set<Map.Entry<ResourceHandler,AbandonedInfo>> entrySet = abandonedMap.entrySet();
    	int totalAbandoneds = 0;
    	for (Map.Entry<ResourceHandler, AbandonedInfo> entry : entrySet) {
			ResourceHandler rh = entry.getKey();
			AbandonedInfo abandonedInfo = entry.getValue();
    		long liveTime = currentTime - rh.getTimestamp();
			if (liveTime >= tracerService.getCheckAbandonedTimeout() * 1000L ) {// in millionseconds
				totalAbandoneds ++ ; 
				if (!abandonedInfo.stackPrinted) {
					String msg = "connection "+rh+"["+poolName+"] has been used "+liveTime+ " millionseconds";
					tracerService.getLogger()
					.warning(msg + ",ThreadStack at get:",abandonedInfo.throwable);
					JDBCTracer.trace("Connection.Abandoned", "check.abandoned",
							"", System.identityHashCode(rh), rh.getTimestamp(),
							abandonedInfo.throwable, "", msg);
					abandonedInfo.stackPrinted = true;
				}
				// When removal is enabled, the handler is detached, closed and dropped from
				// abandonedMap during the iteration, which the concurrent map allows.
				if ( tracerService.isRemoveAbandoned()) {
					//清除有问题的连接
                    removeConnection(rh);
                    abandonedMap.remove(rh);
					tracerService.getLogger().warning("abandoned connection "
							+ rh + " has been removed!");
				}
			}
		}
    	if (totalAbandoneds > 0)
    		tracerService.getLogger().warning("pool "+poolName +" has "+ totalAbandoneds +" abandoned connections");
    }

	/**
	 * The captured checkout stack, plus a flag so it is printed only once.
	 */
	static class AbandonedInfo{
		Throwable throwable;
		boolean stackPrinted;
		public AbandonedInfo(Throwable throwable) {
			this.throwable = throwable;
		}
	}
	
    /**
     * 对JDBCManagedConnection 是否无效的检查。
     * @param resource the resource to be checked
     * @return invalid?
     */
    protected boolean checkInvalidForJDBCMC(ResourceHandler resource) {
		// Returns true only for a JdbcManagedConnection that reports itself invalid. Unlike
		// checkInvalid, it does not close anything.
		ManagedConnection mc = resource.getManagedConnection();
		if (mc instanceof JdbcManagedConnection) {
			JdbcManagedConnection jdbcMC = (JdbcManagedConnection)mc;
			if(jdbcMC.isInValid())
				return true;
		}
		return false;
	}
}
