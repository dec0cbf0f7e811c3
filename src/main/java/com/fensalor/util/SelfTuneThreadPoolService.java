/*
 * Exposes a self-tuning thread pool as a managed service. Registration reads the pool name from
 * the object name and sets a per-pool logger, initService builds the pool under that name, and
 * start and stop are passed on to it. Each tuning attribute is read from and written to the pool,
 * and every write sends an attribute-change notification. The statistics getters return the pool's
 * figures unchanged, and static helpers find a registered pool by name through Config, falling
 * back to the default pool.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;

public class SelfTuneThreadPoolService extends Service
    implements SelfTuneThreadPoolServiceMBean {

    /**
     * Serves both as the service name given to the superclass and as the middle segment of the
     * logger name and the lookup pattern.
     */
    public static final String SERVICE_NAME = "ThreadPool";

    /**
     * Set from the object name's "name" key during registration and then used to construct the
     * pool, so registration must come before initService.
     */
    private String poolName;
    /**
     * Null until initService runs, so every delegating getter and setter needs the service
     * initialised first.
     */
    private SelfTuneThreadPool threadPool;

    public SelfTuneThreadPoolService() {
        super(SERVICE_NAME);
    }

    /**
     * Returns the name unchanged and only records its "name" key; for example, name=default gives
     * the logger "service.ThreadPool.default".
     */
    protected ObjectName getObjectName(
            MBeanServer server, ObjectName name) throws Exception {
        poolName = name.getKeyProperty("name");
        setLogger(Logger.getLogger("service." +
                    SERVICE_NAME + "." + poolName));
        return name;
    }

    public int getMinSpareThreads() {
        return threadPool.getMinSpareThreads();
    }

    /**
     * Reads the old value before the write so the notification carries both values; the new value
     * reported is the argument, not a re-read of the pool.
     */
    public void setMinSpareThreads(int newValue) {
        int oldValue = threadPool.getMinSpareThreads();
        threadPool.setMinSpareThreads(newValue);
        sendAttributeChangeNotification("MinSpareThreads", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxSpareThreads() {
        return threadPool.getMaxSpareThreads();
    }

    public void setMaxSpareThreads(int newValue) {
        int oldValue = threadPool.getMaxSpareThreads();
        threadPool.setMaxSpareThreads(newValue);
        sendAttributeChangeNotification("MaxSpareThreads", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxThreads() {
        return threadPool.getMaxThreads();
    }

    public void setMaxThreads(int newValue) {
        int oldValue = threadPool.getMaxThreads();
        threadPool.setMaxThreads(newValue);
        sendAttributeChangeNotification("MaxThreads", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxQueueSize() {
        return threadPool.getMaxQueueSize();
    }

    public void setMaxQueueSize(int newValue) {
        int oldValue = threadPool.getMaxQueueSize();
        threadPool.setMaxQueueSize(newValue);
        sendAttributeChangeNotification("MaxQueueSize", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    public int getIdleTimeout() {
        // The pool's value is divided by 1000 for this attribute, so a pool value of 1500 reads as
        // 1 because integer division truncates.
        return (int) (threadPool.getIdleTimeout() / 1000L);
    }

    public void setIdleTimeout(int newValue) {
        int oldValue = (int) (threadPool.getIdleTimeout() / 1000L);
        // Widening to long before multiplying keeps large inputs from int overflow; setting 30
        // stores 30000 in the pool.
        threadPool.setIdleTimeout((long) newValue * 1000L);
        sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    public int getPriority() {
        return threadPool.getPriority();
    }

    public void setPriority(int newValue) {
        int oldValue = threadPool.getPriority();
        threadPool.setPriority(newValue);
        sendAttributeChangeNotification("Priority", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }

    /**
     * Statistics getters below pass the pool's own figures through with no conversion.
     */
    public Stats getStats() {
        return threadPool.getStats();
    }

    public CompositeData getStatsData() {
        return threadPool.getStatsData();
    }

    public int getCreateCount() {
        return threadPool.getCreateCount();
    }

    public int getDestroyCount() {
        return threadPool.getDestroyCount();
    }

    public int getCurrentThreadCount() {
        return threadPool.getCurrentThreadCount();
    }

    public int getMaxThreadCount() {
        return threadPool.getMaxThreadCount();
    }

    public int getAvailableThreadCount() {
        return threadPool.getAvailableThreadCount();
    }

    public int getMaxAvailableThreadCount() {
        return threadPool.getMaxAvailableThreadCount();
    }

    public int getBusyThreadCount() {
        return threadPool.getBusyThreadCount();
    }

    public int getMaxBusyThreadCount() {
        return threadPool.getMaxBusyThreadCount();
    }

    public int getWorksInQueue() {
        return threadPool.getWorksInQueue();
    }

    public int getMaxWorksInQueue() {
        return threadPool.getMaxWorksInQueue();
    }

    public long getProcessedCount() {
        return threadPool.getProcessedCount();
    }

    public long getTotalProcessedTime() {
        return threadPool.getTotalProcessedTime();
    }

    public long getMinProcessedTime() {
        return threadPool.getMinProcessedTime();
    }

    public long getMaxProcessedTime() {
        return threadPool.getMaxProcessedTime();
    }

    public long getAverageProcessedTime() {
        return threadPool.getAverageProcessedTime();
    }

    /**
     * The pool is created here rather than in the constructor because poolName is only known after
     * registration; an unset priority defaults to "H".
     */
    protected void initService() {
        threadPool = new SelfTuneThreadPool(poolName);
        if (servicePriority == null) {
            servicePriority = "H";
        }
    }

    protected void startService() {
        threadPool.start();
    }

    protected void stopService() {
        threadPool.stop();
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Returns null when no pool named "default" is registered.
     */
    public static ThreadPool getDefaultThreadPool() {
        return getThreadPoolByName("default");
    }

    /**
     * Tries the named pool, then the default pool, and throws only when both are absent, so
     * callers never receive null.
     */
    public static ThreadPool getThreadPool(String name) {
        ThreadPool threadPool = getThreadPoolByName(name);
        if (threadPool == null) {
            threadPool = getDefaultThreadPool();
        }
        if (threadPool == null) {
            throw new RuntimeException("Thread pool " + name + " not found");
        }
        return threadPool;
    }

    public static ThreadPool getThreadPoolByName(String name) {
        try {
            ObjectName pattern = new ObjectName("fensalor:service=ThreadPool,name=" + name);
            // A null result skips the first branch, and casting null in the second branch
            // succeeds, so an unknown name returns null.
            Object srvObj = Config.getService(pattern);
            if (srvObj instanceof ThreadPoolService) {
                ThreadPoolService service = (ThreadPoolService) Config.getService(pattern);
                return service == null ? null : service.getThreadPool();
            } else {
                SelfTuneThreadPoolService service = (SelfTuneThreadPoolService) Config.getService(pattern);
                return service == null ? null : service.getThreadPool();
            }
        } catch (MalformedObjectNameException ex) {
            // A name that makes the pattern malformed is reported as an illegal argument carrying
            // that name.
            throw new IllegalArgumentException(name);
        }
    }
}
