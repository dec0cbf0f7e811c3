/*
 * Exposes one named thread pool as a managed service whose attributes and statistics are forwarded
 * to a ThreadPool instance. getObjectName stores the "name" key of the registered object name,
 * initService builds the pool from that name, and startService and stopService pass start and stop
 * through, so registration has to come before initialization. Each attribute setter reads the old
 * value, applies the new one and emits an attribute-change notification. Static helpers find a
 * pool by name through the Config service registry, with "default" as the fallback.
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

public class ThreadPoolService extends Service implements ThreadPoolServiceMBean
{
    public static final String SERVICE_NAME = "ThreadPool";

    /**
     * Taken from the object name's "name" key; it stays null until getObjectName runs, and
     * initService builds the pool from it.
     */
    private String        poolName;
    /**
     * Null until initService runs; every attribute and statistics method dereferences it, so those
     * methods only work after initialization.
     */
    private ThreadPool threadPool;

    public ThreadPoolService(){
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer mbs, ObjectName objectName)
        throws Exception
    {
        // Configure the logging system
        this.poolName = objectName.getKeyProperty("name");
        // The logger name joins the service and pool names: for a pool named "web" the logger is
        // "service.ThreadPool.web".
        setLogger(Logger.getLogger("service." + SERVICE_NAME + "." + poolName));
        return objectName;
    }

    //==============================================================
    //
    //    Service attributes
    //
    //==============================================================

    public int getMinSpareThreads(){
        return threadPool.getMinSpareThreads();
    }

    public void setMinSpareThreads(int newValue){
        int oldValue = threadPool.getMinSpareThreads();
        threadPool.setMinSpareThreads(newValue);
        // The notification carries newValue exactly as the caller passed it, even if the pool
        // adjusts the value it stores.
        sendAttributeChangeNotification("MinSpareThreads", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxSpareThreads(){
        return threadPool.getMaxSpareThreads();
    }

    public void setMaxSpareThreads(int newValue){
        int oldValue = threadPool.getMaxSpareThreads();
        threadPool.setMaxSpareThreads(newValue);
        sendAttributeChangeNotification("MaxSpareThreads", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxThreads(){
        return threadPool.getMaxThreads();
    }

    public void setMaxThreads(int newValue){
        int oldValue = threadPool.getMaxThreads();
        threadPool.setMaxThreads(newValue);
        sendAttributeChangeNotification("MaxThreads", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getMaxQueueSize(){
        return threadPool.getMaxQueueSize();
    }

    public void setMaxQueueSize(int newValue){
        int oldValue = threadPool.getMaxQueueSize();
        threadPool.setMaxQueueSize(newValue);
        sendAttributeChangeNotification("MaxQueueSize", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    /**
     * The pool keeps the idle timeout in milliseconds, but this attribute is in whole seconds and
     * integer division truncates: 90500 ms reads as 90.
     */
    public int getIdleTimeout(){//获取线程最大空闲时间
        return (int)(threadPool.getIdleTimeout()/1000);
    }

    public void setIdleTimeout(int newValue){
        int oldValue = (int)(threadPool.getIdleTimeout()/1000);
        // The 1000L literal makes the multiplication long, so large second counts do not overflow
        // int: 3,000,000 seconds becomes 3,000,000,000 ms.
        threadPool.setIdleTimeout(newValue*1000L);
        sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    public int getPriority(){
        return threadPool.getPriority();
    }

    public void setPriority(int newValue){
        int oldValue = threadPool.getPriority();
        // If the pool rejects the priority by throwing, the exception leaves this method before
        // the notification line, so no notification is sent.
        threadPool.setPriority(newValue);
        sendAttributeChangeNotification("Priority", "java.lang.Integer",
                                        new Integer(oldValue), new Integer(newValue));
    }

    //==============================================================
    //
    //    Service statistics
    //
    //==============================================================

    public Stats getStats(){
        return threadPool.getStats();
    }

    public CompositeData getStatsData(){
        return threadPool.getStatsData();
    }

    public int getCreateCount(){
        return threadPool.getCreateCount();
    }

    public int getDestroyCount(){
        return threadPool.getDestroyCount();
    }

    public int getCurrentThreadCount(){
        return threadPool.getCurrentThreadCount();
    }

    public int getMaxThreadCount(){
        return threadPool.getMaxThreadCount();
    }

    public int getAvailableThreadCount(){
        return threadPool.getAvailableThreadCount();
    }

    public int getMaxAvailableThreadCount(){
        return threadPool.getMaxAvailableThreadCount();
    }

    public int getBusyThreadCount(){
        return threadPool.getBusyThreadCount();
    }

    public int getMaxBusyThreadCount(){
        return threadPool.getMaxBusyThreadCount();
    }

    public int getWorksInQueue(){
        return threadPool.getWorksInQueue();
    }

    public int getMaxWorksInQueue(){
        return threadPool.getMaxWorksInQueue();
    }

    public long getProcessedCount(){
        return threadPool.getProcessedCount();
    }

    public long getTotalProcessedTime(){
        return threadPool.getTotalProcessedTime();
    }

    public long getMinProcessedTime(){
        return threadPool.getMinProcessedTime();
    }

    public long getMaxProcessedTime(){
        return threadPool.getMaxProcessedTime();
    }

    public long getAverageProcessedTime(){
        return threadPool.getAverageProcessedTime();
    }

    //==============================================================
    //
    //    Override Service methods
    //
    //==============================================================

    protected void initService(){
        // Relies on poolName already being set by getObjectName; servicePriority is an inherited
        // field and is given "H" only when nothing has set it.
        threadPool = ThreadPoolFactory.newThreadPool(poolName);//建立线程池
        if(servicePriority == null)
            servicePriority = "H";
    }

    protected void startService(){
        threadPool.start();
    }

    protected void stopService(){
        threadPool.stop();
    }

    //==============================================================
    //
    //    Public methods
    //
    //==============================================================

    public ThreadPool getThreadPool(){
        return threadPool;
    }

    public static ThreadPool getDefaultThreadPool(){
        return getThreadPoolByName("default");
    }

    /**
     * Tries the named pool first, then the "default" pool, and throws only when both are absent,
     * so this method never returns null.
     */
    public static ThreadPool getThreadPool(String name){
        ThreadPool threadPool = getThreadPoolByName(name);
        if(threadPool == null)
            threadPool = getDefaultThreadPool();
        if(threadPool == null)
            throw new RuntimeException("Thread pool " + name + " not found");
        return threadPool;
    }

    public static ThreadPool getThreadPoolByName(String threadPoolName){//根据线程池名获取线程池
        try{
            // The name is concatenated into the pattern unescaped; a name that makes an invalid
            // ObjectName raises MalformedObjectNameException, which the catch below rethrows as
            // IllegalArgumentException carrying the name.
            ObjectName pattern = new ObjectName("fensalor:service=ThreadPool,name=" + threadPoolName);
            Object svcObj = Config.getService(pattern);//服务也可能是SelfTuneThreadPoolService
            // A null lookup result fails instanceof and goes to the else branch, where casting
            // null succeeds and the method returns null.
            if(svcObj instanceof ThreadPoolService){
                ThreadPoolService service = (ThreadPoolService)Config.getService(pattern);
                return service == null ? null : service.getThreadPool();
            }else{
                // Any non-null service that is neither a ThreadPoolService nor a
                // SelfTuneThreadPoolService makes this cast throw ClassCastException.
                SelfTuneThreadPoolService service = (SelfTuneThreadPoolService)Config.getService(pattern);
                return service == null ? null : service.getThreadPool();
            }
        }catch(MalformedObjectNameException ex){
            throw new IllegalArgumentException(threadPoolName);
        }
    }
}
