/*
 * Manages EJB timers for containers: it creates single-action, interval and calendar timers, keeps
 * them in an in-memory map keyed by TimerId, and writes persistent ones to a TimerStore file. Each
 * expiration is scheduled as an EJBTimerTask on the shared Config timer. When a task fires, it
 * marks the timer delivered and hands a DeliverTask to the EJB manager's thread pool. That task
 * calls the container's timeout callback and then reschedules, retries or destroys the timer.
 * Inside a transaction, creation and cancellation wait for an EJBTimerSync registered on it, which
 * acts once the outcome is known. The map holds either live EJBTimer objects or raw TimerData
 * loaded at start, which getTimer converts when first asked; timerStore is only assigned in
 * startService.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBException;
import javax.ejb.ScheduleExpression;
import javax.ejb.TimerConfig;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * EJB定时服务.
 *
 * <p>Fensalor Application Server中EJB Timer Service的具体实现.
 *
 * <p>EJB定时服务只能管理实现了Timed Object接口或者含有@Timeout标注方法的EJB.
 */

public class EJBTimerService extends Service implements EJBTimerServiceMBean {

    /**
     * Runs one timeout delivery on a pool thread; any Throwable from delivery or from the bean's
     * callback is printed and not rethrown.
     */
    private class DeliverTask implements Runnable {
        private TimerId timerId;
        
        DeliverTask(TimerId timerId) {
            this.timerId = timerId;
        }
        
        public void run() {
            try {
                deliverTimeout(timerId);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * One instance is made per scheduling; it only moves the timer into the delivered state and
     * passes the real work to the thread pool, so the bean callback does not run on the timer
     * thread.
     */
    private class EJBTimerTask extends TimerTask {
        private TimerId timerId;

        EJBTimerTask(TimerId timerId) {
            this.timerId = timerId;
        }

        public void run() {
            // The timer may have been destroyed, or may have failed to restore, since this task
            // was scheduled; then nothing is delivered.
            EJBTimer timer = getTimer(timerId);
            if (timer == null)
                return;

            // Checking and changing the state under the timer's lock means a racing cancel is seen
            // either here, where the task returns, or later in deliverTimeout, which stops when
            // the state is no longer delivered.
            synchronized (timer) {
                if (!timer.isScheduled()) {
                    return;
                }
                timer.delivered();
            }

            ThreadPool threadPool = ejbManager.getThreadPool();
            threadPool.run(new DeliverTask(timerId));
        }
    }
    
    /**
     * Finishes a create or cancel made inside a transaction. expiration is the time to schedule
     * at, or null when the timer was cancelled while its timeout was being delivered and so has no
     * pending expiration.
     */
    private class EJBTimerSync implements Synchronization {
        private TimerId timerId;
        private Date expiration;
        
        EJBTimerSync(TimerId timerId, Date expiration) {
            this.timerId = timerId;
            this.expiration = expiration;
        }

        public void afterCompletion(int status) {
            EJBTimer timer = getTimer(timerId);
            if (timer == null)
                return;
                
            synchronized (timer) {
                // On commit, a timer still in the created state is scheduled for the first time,
                // and one cancelled in the transaction is now destroyed; timers in any other state
                // are left alone.
                if (status == Status.STATUS_COMMITTED) {
                    if (timer.isCreated()) {
                        scheduleTimer(timerId, expiration);
                    } else if (timer.isCancelled()) {
                        destroyTimer(timerId);
                    }
                } else {
                    if (timer.isCreated()) {
                        destroyTimer(timerId);
                    } else if (expiration != null) {
                        scheduleTimer(timerId, expiration);
                    } else {
                        timer.delivered();
                    }
                }
            }
        }

        public void beforeCompletion() {
        }
    }

    public static final String SERVICE_NAME = "EJBTimer";
   
    public static final ObjectName OBJECT_NAME =
        createServiceName(SERVICE_NAME);

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    public static EJBTimerService getInstance() {
        return (EJBTimerService)Config.getService(OBJECT_NAME);
    }
    
    //Max number of redeliveries of a timeout
    public static final int MAX_REDELIVERIES = 1;
    
    /**
     * Number of retries a failing timeout gets; deliverTimeout compares it with the timer's
     * redelivery count before destroying the timer.
     */
    private int maxRedeliveries = MAX_REDELIVERIES;
    
    /**
     * Get the maximum number of redeliveries of a timeout.
     */
    public int getMaxRedeliveries() {
        return maxRedeliveries;
    }
    
    /**
     * Set the number of redeliveries of a timeout.
     */
    public void setMaxRedeliveries(int newValue) {
        // Zero or negative input falls back to the default, so setting 0 gives 1 rather than
        // turning retries off.
        if (newValue <= 0)
            newValue = MAX_REDELIVERIES;
        
        int oldValue = maxRedeliveries;
        maxRedeliveries = newValue;
        // The notification is sent with old and new values even when the value did not change.
        sendAttributeChangeNotification(
                "MaxRedeliveries", "java.lang.Integer",
                new Integer(oldValue), new Integer(newValue));
    }
    
    //The interval between redelivery after a timeout exception
    public static final long REDELIVERY_INTERVAL = 5000;
    
    /**
     * Delay in milliseconds before a failed timeout is retried; deliverTimeout adds it to the
     * current time.
     */
    private long redeliveryInterval = REDELIVERY_INTERVAL;
    
    /**
     * Get the interval between redelivery after a timeout exception.
     */
    public long getRedeliveryInterval() {
        return redeliveryInterval;
    }
    
    /**
     * Set the interval between redelivery after a timeout exception.
     */
    public void setRedeliveryInterval(long newValue) {
        // Same fallback as for retries: -1 or 0 becomes 5000.
        if (newValue <= 0)
            newValue = REDELIVERY_INTERVAL;
        
        long oldValue = redeliveryInterval;
        redeliveryInterval = newValue;
        sendAttributeChangeNotification(
                "RedeliveryInterval", "java.lang.Long",
                new Long(oldValue), new Long(newValue));
    }

    /**
     * Shared by every timer operation. Values are either a live EJBTimer or a TimerData read from
     * the store and not yet restored. Compound steps such as lookup-and-restore and iteration lock
     * the map itself.
     */
    private Map<TimerId, Object> timers =
        (Map<TimerId, Object>)Utils.synchronizedMap();

    private TimerStore timerStore;

    private static final String TIMER_STORE_FILE = "store/ejb/timers.db";

    private EJBManager ejbManager;    

    public EJBTimerService() {
        super(SERVICE_NAME);
    }

    /**
     * Init service.
     */
    protected void initService() throws Exception {
        // The service is skipped, before any file is opened, when there is no EJB manager or when
        // the javax.ejb timer API cannot be loaded.
        ejbManager = EJBService.getEJBManager();
        if (ejbManager == null) {
            // no EJB manager available, ignore
            throw new ServiceIgnoredException();
        }

        try {
            Class.forName("javax.ejb.TimerService");
        } catch(ClassNotFoundException ex) {
            // not support EJB Timer service, ignore
            throw new ServiceIgnoredException();
        }
 
        // Only sets a priority when none was configured.
        if (servicePriority == null)
            servicePriority = "L";
    }
    
    /**
     * Start service.
     */
    protected void startService() throws Exception {
        // Parent directories are created so the store can be opened on a fresh installation.
        File file = Config.getFile(TIMER_STORE_FILE);
        file.getParentFile().mkdirs();
        timerStore = new FileTimerStore(file);

        // Stored timers enter the map as TimerData and are not scheduled here; an entry already in
        // the map for the same id keeps its place.
        Collection<TimerData> c = timerStore.getTimers();
        for (TimerData timerData : c) {
            TimerId timerId = timerData.getTimerId();
            if (!timers.containsKey(timerId))
                timers.put(timerId, timerData);
        }
    }
    
    protected void stopService() throws Exception {
        // The store is nulled after closing so a second stop does nothing; the in-memory map is
        // kept.
        if (timerStore != null) {
            timerStore.close();
            timerStore = null;
        }
    }
    
    /**
     * 创建一个定时器器.
     *
     * @param container 使用此定时器的容器
     * @param primaryKey 如果是Entity EJB则是EJB的主健
     * @param initialExpiration 第一次定时器触发的时间
     * @param intervalDuration 两次定时器触发的间隔
     * @param info 开发人员在创建定时器时保存的对象引用
     * @return 返回定时器的标识Id
     */
    TimerId createTimer(Container container, Object primaryKey, 
            Date initialExpiration, long intervalDuration, Serializable info) {
        // Shorthand that always creates a persistent timer.
        return createTimer(container, primaryKey, 
                initialExpiration, intervalDuration, info, true);
    }

    TimerId createTimer(Container container, Object primaryKey, 
            Date initialExpiration, long intervalDuration, 
            Serializable info, boolean isPersistent) {
        // Classes without a timeout callback are rejected before any state changes.
        if (!container.isTimedObject())
            throw new EJBException(
                    "The EJB class must have a Timeout callback method " +
                    "or implement javax.ejb.TimedObject");

        TimerId timerId = new TimerId();
        
        // The same date is passed as the initial and the current expiration; there is no schedule
        // expression and the calendar flag is false.
        EJBTimer timer = new EJBTimer(
                timerId, container, primaryKey, 
                initialExpiration, intervalDuration, info, 
                initialExpiration, null, false, isPersistent);

        try {            
            // The timer goes into the map and store before scheduling, because scheduleTimer and
            // EJBTimerSync look it up by id through getTimer.
            timers.put(timerId, timer);
            if (isPersistent)
                timerStore.addTimer(timerId, timer.getTimerData());
        
            TransactionManager tm = Config.getTransactionManager();
            Transaction tx = tm.getTransaction();
            // In a transaction, the first scheduling waits for commit, and a rollback destroys the
            // timer; without one it is scheduled at once.
            if (tx != null) {
                EJBTimerSync sync = 
                    new EJBTimerSync(timerId, initialExpiration);
                tx.registerSynchronization(sync);
            } else {
                scheduleTimer(timerId, initialExpiration);
            }

            return timerId;
        } catch(Exception ex) {
            // Any failure, from the store or from registering with the transaction, removes the
            // timer from map and store and is rethrown as EJBException.
            destroyTimer(timerId);
            throw new EJBException(ex);
        }
    }
    
    /**
     * 创建日历定时器.
     */
    TimerId createCalendarTimer(Container container, Object primaryKey, 
            ScheduleExpression scheduleExpression, Serializable info, 
            boolean isPersistent) {
        // Follows the same steps as createTimer, but with an interval of 0 and the calendar flag
        // set.
        if (!container.isTimedObject())
            throw new EJBException(
                "The EJB class must have a Timeout callback method or " +
                "implement javax.ejb.TimedObject");
        
        TimerId timerId = new TimerId();
        EJBTimerSchedule cronExpr = 
            new EJBTimerSchedule(scheduleExpression);
        // The first expiration is the next time after now that matches the expression; later ones
        // come from calcNexCalendarExpiration after each delivery.
        Date initialExpiration = cronExpr.getNextTimeout().getTime();

        EJBTimer timer = new EJBTimer(
                timerId, container, primaryKey, 
                initialExpiration, 0, info,
                initialExpiration, scheduleExpression, true, isPersistent);

        try {            
            timers.put(timerId, timer);
            if (isPersistent)
                timerStore.addTimer(timerId, timer.getTimerData());
        
            TransactionManager tm = Config.getTransactionManager();
            Transaction tx = tm.getTransaction();
            if (tx != null) {
                EJBTimerSync sync = 
                    new EJBTimerSync(timerId, initialExpiration);
                tx.registerSynchronization(sync);
            } else {
                scheduleTimer(timerId, initialExpiration);
            }

            return timerId;
        } catch(Exception ex) {
            destroyTimer(timerId);
            throw new EJBException(ex);
        }               
    }
    
    /**
     * 返回定时器标识id的定时器.
     */
    EJBTimer getTimer(TimerId timerId) {
        // Holding the map lock makes the TimerData-to-EJBTimer conversion happen once, so two
        // threads asking for the same stored timer get the same object. Unknown ids and failed
        // restores give null.
        synchronized (timers) {
            Object o = timers.get(timerId);
            if (o instanceof TimerData) {
                return restoreTimer(timerId, (TimerData)o);
            } else {
                return (EJBTimer)o;
            }
        }
    }

    /**
     * Replaces the stored data in the map with a live timer. If rebuilding fails, for example
     * because the container is gone, the entry is deleted from both map and store so it is not
     * tried again, and null is returned.
     */
    private EJBTimer restoreTimer(TimerId timerId, TimerData timerData) {
        try {
            EJBTimer timer = timerData.getTimer();
            timers.put(timerId, timer);
            return timer;
        } catch(Exception ex) {
            try {
                timers.remove(timerId);
                timerStore.removeTimer(timerId);
            } catch(Exception x) {
                log.error("Error occurred while removing timers", x);
            }

            log.error("Error occurred while restoring timers", ex);
            return null;
        }
    }

    /**
     * 获得使用EJB的container的某个primary key的定时器.
     *
     * <p>如果pkey为null, 返回使用EJB的container的所有定时器.
     *
     * @param container EJB的container
     * @param pkey EJB的primary key
     * @return EJB的container的某个primary key的定时器
     */
    Collection<TimerId> getTimers(Container container, Object pkey) {
        // Returns a separate list of ids so callers can cancel, suspend or resume each one without
        // holding the map lock.
        List<TimerId> activeTimers = Utils.newList();
        synchronized (timers) {
            // Iterating a synchronized map's values requires holding the map's lock.
            for (Object o : timers.values()) {
                if (o instanceof TimerData) {
                    TimerData timerData = (TimerData)o;
                    // Stored data is matched by container name and decoded primary key without
                    // restoring it; a key that fails to decode yields null, so it matches only
                    // when pkey is null.
                    if (timerData.getContainerName().equals(container.getName()) &&
                       (pkey == null || pkey.equals(timerData.getPrimaryKey(container)))) {
                        activeTimers.add(timerData.getTimerId());
                    }
                } else {
                    EJBTimer timer = (EJBTimer)o;
                    // A live timer matches by identity or by container name. On a name match it is
                    // pointed at the given container object, so a timer whose container was
                    // replaced by one of the same name is bound to the current one.
                    if (container == timer.getContainer() ||
                           container.getName().equals(timer.getContainer().getName())) {
                        timer.setContainer(container);
                        if (pkey == null || pkey.equals(timer.getPrimaryKey())) {
                            activeTimers.add(timer.getTimerId());
                        }
                    }
                }            
            }
        }
        return activeTimers;
    }
    
    /**
     * 在给定的时间安排一个定时器.
     *
     * @param timerId 定时器的标识id
     * @param expiration 第一次超时的时间
     */
    void scheduleTimer(TimerId timerId, Date expiration) {
        // First or regular scheduling; the redelivery path uses rescheduleTimer instead.
        scheduleTimer(timerId, expiration, false);
    }

    void rescheduleTimer(TimerId timerId, Date expiration) {
        scheduleTimer(timerId, expiration, true);
    }

    /**
     * Each call makes a new EJBTimerTask and records it and the expiration on the timer. A
     * persistent timer is then stored again so the saved expiration follows, and finally the task
     * is handed to the Config timer.
     */
    void scheduleTimer(
            TimerId timerId, Date expiration, boolean rescheduled) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;
             
        synchronized (timer) {
            EJBTimerTask timerTask = new EJBTimerTask(timerId);
            if (rescheduled) {
                timer.rescheduled(timerTask, expiration);
            } else {
                timer.scheduled(timerTask, expiration);
            }
            // A store failure is only logged; the timer is still scheduled in memory.
            if (timer.isPersistent()) {
                try {
                    timerStore.addTimer(timerId, timer.getTimerData());
                } catch (IOException e) {
                    log.error("Error occurred while store timer", e);
                }
            }
            // The delay is relative to now: an expiration 3000 ms ahead gives 3000, and one
            // already past gives a negative value.
            Config.getTimer().schedule(timerTask, 
                expiration.getTime() - System.currentTimeMillis(), 
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 取消一个定时器.
     *
     * <p>如果在事务上下文中取消定时器, 等待事务完成才取消定时器
     *
     * @param timerId 定时器的标识id
     */
    void cancelTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;
             
        try {
            TransactionManager tm = Config.getTransactionManager();
            Transaction tx = tm.getTransaction();
            
            // In a transaction, a timer created in the same transaction is destroyed at once. A
            // scheduled one loses its task and is marked cancelled, with a sync that destroys it
            // on commit or reschedules it at its old expiration on rollback. A delivering one is
            // only marked cancelled, so a rollback puts it back to delivered. Without a
            // transaction, any timer not already cancelled is destroyed.
            synchronized(timer) {
                if (tx != null) {
                    if (timer.isCreated()) {
                        destroyTimer(timerId);
                    } else if (timer.isScheduled()) {
                        TimerTask timerTask = timer.getTimerTask();
                        timerTask.cancel();
                        
                        timer.cancelled();
                        EJBTimerSync sync = 
                            new EJBTimerSync(timerId, timer.getExpiration());
                        tx.registerSynchronization(sync);
                    } else if (timer.isDelivered()) {
                        timer.cancelled();
                        EJBTimerSync sync = 
                            new EJBTimerSync(timerId, null);
                        tx.registerSynchronization(sync);
                    }
                } else {
                    if (!timer.isCancelled()) {
                        destroyTimer(timerId);
                    }
                }
            }
        } catch(Exception ex) {
            // On failure the timer is destroyed anyway and the error is rethrown as EJBException.
            destroyTimer(timerId);
            throw new EJBException(ex);
        }
    }

    /**
     * 撤消定时器.
     *
     * <p>取消定时器超时的触发并清除记录此定时器的数据结构.
     *
     * @param timerId 定时器的标识id
     */
    void destroyTimer(TimerId timerId) {
        // Unknown ids are ignored, so a second call for the same id does nothing.
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        synchronized(timer) {
            // Marking the timer cancelled makes a delivery already in progress stop at its check
            // after the callback.
            if (timer.isScheduled()) {
                TimerTask timerTask = timer.getTimerTask();
                timerTask.cancel();
            }
            timer.cancelled();
            try {
                timers.remove(timerId);
                // The store delete runs for every timer, persistent or not; errors are logged and
                // not rethrown.
                timerStore.removeTimer(timerId);
            } catch(Exception ex) {
                log.error("Error occurred while removing timer", ex);
            }
        }
    }

    /**
     * Runs on a pool thread after EJBTimerTask has put the timer into the delivered state.
     */
    void deliverTimeout(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        synchronized(timer) {
            // The bean is not called when its container is undeployed or when the timer was
            // cancelled after it fired.
            if (timer.getContainer().isUndeployed())
                return;
                
            if (!timer.isDelivered())
                return;
            
        }
        // The callback runs outside the timer lock, so cancel and other timer operations can
        // proceed while it executes.
        Container container = timer.getContainer();
        Object primaryKey = timer.getPrimaryKey();
        TimerImpl timerWrapper = new TimerImpl(timer.getTimerId());
        boolean redelivery = false;
        
        // Auto timers call their recorded method, with or without a Timer argument; others go
        // through the container's timeout for the primary key. A true result asks for the timeout
        // to be delivered again.
        if (timer.isAuto()) {
            redelivery = container.callCalendarEjbTimeout(
                timerWrapper, timer.getMethodName(), timer.hasTimerParam());
        } else {
            redelivery = container.callEjbTimeout(primaryKey, timerWrapper);
        }

        // The timer is looked up again because the callback may have cancelled or destroyed it; a
        // cancelled or removed timer gets no follow-up.
        timer = getTimer(timerId);
        if (timer == null)
            return;
        
        synchronized(timer) {
            if (timer.isCancelled())
                return;

            
            if (redelivery) {
                // With the defaults (max 1, interval 5000), the first failure retries about 5 s
                // later; once the timer's redelivery count reaches the maximum, it is destroyed.
                if (timer.getRedeliveries() < getMaxRedeliveries()) {
                    Date expiration = 
                        new Date(System.currentTimeMillis() + getRedeliveryInterval());
                    rescheduleTimer(timerId, expiration);
                } else {
                    destroyTimer(timerId);
                }
            } else if (timer.isPeriodic() && !timer.isCanlendarTimer()) {
                Date expiration = calcNextExpiration(timer);
                scheduleTimer(timerId, expiration);
            } else if (timer.isCanlendarTimer()) {
                ScheduleExpression scheduleExpression = timer.getScheduleExpression();
                Date end = scheduleExpression.getEnd();
                // A calendar timer whose end date has passed is destroyed; otherwise it is
                // scheduled at the next matching time.
                if (end != null && (new Date()).after(end)) {
                    destroyTimer(timerId);
                } else {
                    Date expiration = calcNexCalendarExpiration(timer);
                    scheduleTimer(timerId, expiration);
                }
            } else {
                // A single-action timer is removed after a successful delivery.
                destroyTimer(timerId);
            }
        }
    }

    /**
     * Returns the first point on the interval grid after now, so missed periods are skipped rather
     * than fired in a burst. Example: initial 1000, interval 300, now 1750 gives elapsed 750,
     * 750/300 = 2, (2+1)*300 = 900, next 1900. It relies on a non-zero interval.
     */
    private Date calcNextExpiration(EJBTimer timer) {
        long currentTime = System.currentTimeMillis();
        Date initialExpiration = timer.getInitialExpiration();
        long intervalDuration = timer.getIntervalDuration();
        
        long ellapsedTime = currentTime - initialExpiration.getTime();
        long duration =
            ((ellapsedTime / intervalDuration) + 1) * intervalDuration;
        
        return new Date(initialExpiration.getTime() + duration);
    }
    
    /**
     * A fresh schedule is built from the stored expression. When the expression has a start date,
     * that date is passed to getNextTimeout; otherwise the next timeout is taken relative to now.
     */
    private Date calcNexCalendarExpiration(EJBTimer timer) {
        ScheduleExpression scheduleExpression = timer.getScheduleExpression();
        EJBTimerSchedule timerSchedule = new EJBTimerSchedule(scheduleExpression);
        
        Date start = scheduleExpression.getStart();
        if (start != null) {
            return timerSchedule.getNextTimeout(start).getTime();
        } else {
            return timerSchedule.getNextTimeout().getTime();
        }
    }
    
    /**
     * A null key selects every timer of the container; each cancel follows cancelTimer's
     * transaction rules.
     */
    public void cancelTimers(Container container, Object primaryKey) {
        Collection<TimerId> activeTimers = getTimers(container, primaryKey);
        for (TimerId timerId : activeTimers) {
            cancelTimer(timerId);
        }
    }

    /**
     * Suspending cancels pending tasks and marks timers cancelled but leaves them in map and
     * store, so resumeTimers can find them again.
     */
    public void suspendTimers(Container container) {
        Collection<TimerId> activeTimers = getTimers(container, null);
        for (TimerId timerId : activeTimers) {
            suspendTimer(timerId);
        }
    }

    public void resumeTimers(Container container) {
        Collection<TimerId> activeTimers = getTimers(container, null);
        for (TimerId timerId : activeTimers) {
            resumeTimer(timerId);
        }
    }

    private void suspendTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null) {
            return;
        }

        synchronized (timer) {
            if (timer.isScheduled()) {
                TimerTask timerTask = timer.getTimerTask();
                timerTask.cancel();
            }
            timer.cancelled();
        }
    }

    private void resumeTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null) {
            return;
        }

        // Resumes at the last recorded expiration, which can lie in the past after a long
        // suspension.
        synchronized (timer) {
            Date expiration = timer.getExpiration();
            scheduleTimer(timerId, expiration);
        }
    }

    /**
     * Matches on method name and on whether the method takes any parameter; parameter types are
     * not compared. Each stored entry is fully rebuilt, so a stored timer whose container is gone
     * makes this throw.
     */
    public boolean isMethodPersistent(Method method) throws Exception {
        String methodName = method.getName();
        boolean hasTimerParam = method.getParameterTypes().length > 0;

        Collection<TimerData> c = timerStore.getTimers();
        for (TimerData timerData : c) {
            String persistentMethodName = timerData.getTimer().getMethodName();
            boolean hasPersistentTimerParam = timerData.getTimer().hasTimerParam();

            if (methodName.equals(persistentMethodName) &&
                hasTimerParam == hasPersistentTimerParam) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建一个自动日历定时器.
     */
    public void createAutoTimer(Container container, ScheduleExpression scheduleExpression,
                                TimerConfig config, String methodName, boolean hasTimerParam) {
        // Follows the same steps as createCalendarTimer for a container-declared schedule: there
        // is no primary key, info and persistence come from the TimerConfig, and the method name
        // and parameter flag are kept so deliverTimeout calls that method. No timeout-callback
        // check is made here.
        TimerId timerId = new TimerId();
        EJBTimerSchedule cronExpr =
            new EJBTimerSchedule(scheduleExpression);
        Date initialExpiration = cronExpr.getNextTimeout().getTime();

        EJBTimer timer = new EJBTimer(
                timerId, container, null,
                initialExpiration, 0, config.getInfo(),
                initialExpiration, scheduleExpression, true, config.isPersistent(),
                methodName, hasTimerParam);

        try {
            timers.put(timerId, timer);
            if (config.isPersistent()) {
                timerStore.addTimer(timerId, timer.getTimerData());
            }

            TransactionManager tm = Config.getTransactionManager();
            Transaction tx = tm.getTransaction();
            if (tx != null) {
                EJBTimerSync sync = new EJBTimerSync(timerId, initialExpiration);
                tx.registerSynchronization(sync);
            } else {
                scheduleTimer(timerId, initialExpiration);
            }
        } catch(Exception ex) {
            destroyTimer(timerId);
            throw new EJBException(ex);
        }
    }
}
