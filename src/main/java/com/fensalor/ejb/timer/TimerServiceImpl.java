/*
 * Serves one bean context's timer requests by validating arguments and then registering or listing
 * timers in the EJBTimerService singleton. Every method that creates or lists timers reaches the
 * service through getAndCheckTimerService, which checks timer-method access on the context before
 * checking that the service is running. Timers are registered against the bean's container and,
 * for entity beans, its primary key; the returned TimerId is wrapped in a TimerImpl. Creation
 * forms taking a TimerConfig also pass a version check that rejects calendar and non-persistent
 * timers for 2.1 beans. Listing methods keep only timers that still exist and are active.
 */
package com.fensalor.ejb.timer;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.MethodOp;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

/**
 * The <code>TimerService</code> interface is intended to provide
 * container-managed timed notification to enterprise bean instances.
 * 
 */
public class TimerServiceImpl implements TimerService {

    /**
     * Supplies the container, the access check, and for entity beans the primary key, which
     * together scope the timers this service creates and lists.
     */
    private Context context;

    public TimerServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public Timer createTimer(long duration, Serializable info)
        throws IllegalArgumentException, IllegalStateException, EJBException {
        // Zero is accepted and gives an expiration of the current time; a duration of 5000 at time
        // T yields T+5000, computed before the service checks run.
        if (duration < 0)
            throw new IllegalArgumentException("invalid duration");
        Date initialExpiration = new Date(System.currentTimeMillis() + duration);
        EJBTimerService timerService = getAndCheckTimerService();
        // Passes 0 as the interval for this one-shot form, with no TimerConfig and so no
        // persistence flag.
        TimerId timerId = timerService.createTimer
            (getContainer(), getPrimaryKey(), initialExpiration, 0, info);
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createTimer(long initialDuration, long intervalDuration,
                             Serializable info) throws IllegalArgumentException,
                                                       IllegalStateException, EJBException {
        // Both durations are rejected before the clock is read, so invalid input never reaches the
        // service; an interval of 0 passes.
        if (initialDuration < 0)
            throw new IllegalArgumentException("invalid initial duration");
        if (intervalDuration < 0)
            throw new IllegalArgumentException("invalid interval duration");
        Date initialExpiration =
            new Date(System.currentTimeMillis() + initialDuration);
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer
            (getContainer(), getPrimaryKey(), initialExpiration,
             intervalDuration, info);
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createTimer(Date expiration, Serializable info)
        throws IllegalArgumentException, IllegalStateException, EJBException {
        // Only null or negative epoch times are rejected; a date already in the past is accepted
        // and handed to the service as is.
        if (expiration == null || expiration.getTime() < 0)
            throw new IllegalArgumentException("invalid expiration");
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer
            (getContainer(), getPrimaryKey(), expiration, 0, info);
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createTimer(Date initialExpiration, long intervalDuration,
                             Serializable info) throws IllegalArgumentException,
                                                       IllegalStateException, EJBException {
        // Same date rule as the single-date form, plus a non-negative interval.
        if (initialExpiration == null || initialExpiration.getTime() < 0)
            throw new IllegalArgumentException("invalid expiration");
        if (intervalDuration < 0)
            throw new IllegalArgumentException("invalid interval duration");
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer
            (getContainer(), getPrimaryKey(),
             initialExpiration, intervalDuration, info);
        return new TimerImpl(timerId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<Timer> getTimers() throws IllegalStateException, EJBException {
        EJBTimerService timerService = getAndCheckTimerService();
        // Scoped to this bean's container and primary key, with null as the key for non-entity
        // beans.
        Collection<TimerId> timerIds = timerService.getTimers
            (getContainer(), getPrimaryKey());

        List<Timer> activeTimers = Utils.newList();

        // An id may point at a timer the service no longer holds or one that is no longer active;
        // both are left out of the returned list.
        for (TimerId timerId : timerIds) {
            EJBTimer timer = timerService.getTimer(timerId);
            if (timer != null) {
                // The flag is read under the timer's monitor, matching the lock used in
                // TimerImpl.getAndCheckTimer.
                synchronized (timer) {
                    if (timer.isActive())
                        activeTimers.add(new TimerImpl(timerId));
                }
            }
        }
        return activeTimers;
    }

    /**
     * The active timers of all beans of the bean's module.
     */
    @Override
    public Collection<Timer> getAllTimers() throws IllegalStateException, EJBException {
        EJBTimerService timerService = getAndCheckTimerService();
        List<Timer> activeTimers = Utils.newList();
        // Walks every bean model in the same module as this container; models with no container
        // are skipped.
        for (EJBModel model : getContainer().getEJBModule().getEjbList()) {
            Container container = model.getContainer();
            if (container == null)
                continue;
            // Passes null as the primary key, the value getPrimaryKey gives for non-entity beans.
            for (TimerId timerId : timerService.getTimers(container, null)) {
                EJBTimer timer = timerService.getTimer(timerId);
                if (timer != null) {
                    synchronized (timer) {
                        if (timer.isActive())
                            activeTimers.add(new TimerImpl(timerId));
                    }
                }
            }
        }
        return activeTimers;
    }

    private Container getContainer() {
        return context.getContainer();
    }

    private Object getPrimaryKey() {
        // Only entity contexts carry a primary key; session and other contexts register timers
        // with a null key.
        if (context instanceof EntityContext)
            return ((EntityContext) context).getPrimaryKey();
        else
            return null;
    }

    /**
     * Access is checked first, so a disallowed call fails from checkAccess even while the service
     * is stopped.
     */
    private EJBTimerService getAndCheckTimerService() {
        // 256: timer access check
        context.checkAccess(MethodOp.OP_TIMERMETHODS);
        EJBTimerService timerService = EJBTimerService.getInstance();
        // state 1: timer service is running
        if (timerService == null || timerService.getState() != 1)
            throw new IllegalStateException("EJB Timer Service is not available");
        return timerService;
    }

    /**
     * Applies only when the model's version is exactly 2.1; any other version returns at once.
     */
    private void checkCalendarAndNonPersistentForEntity21(boolean isCalendar, TimerConfig config) {
        EJBModel ejbModel = context.getContainer().getEJBModel();
        int majorVersion = ejbModel.getMajorVersion();
        int minorVersion = ejbModel.getMinorVersion();
        if (majorVersion == 2 && minorVersion == 1) {
            // A null config counts as persistent here, so only a calendar request or an explicitly
            // non-persistent config is refused.
            if (isCalendar || (config != null && !config.isPersistent()))
                throw new EJBException("2.1 entity bean does not support calendar and non-persistent timer");
        }
    }

    @Override
    public Timer createCalendarTimer(ScheduleExpression scheduleExpression)
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (scheduleExpression == null)
            throw new IllegalArgumentException("invalid schedule expression");
        // The schedule is validated before the access and availability checks. This overload
        // creates a persistent timer with no info.
        checkCalendarAndNonPersistentForEntity21(true, null);
        EJBTimerService timerService = getAndCheckTimerService();
        // No info is passed and the timer is created persistent, the only combination the 2.1
        // check allows for this form.
        TimerId timerId = timerService.createCalendarTimer(getContainer(), getPrimaryKey(), scheduleExpression, null, true);
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createCalendarTimer(ScheduleExpression scheduleExpression, TimerConfig timeConfig) 
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (scheduleExpression == null)
            throw new IllegalArgumentException("invalid schedule expression");
        if (timeConfig == null)
            throw new IllegalArgumentException("invalid time config");
        // Both arguments must be non-null before the version and service checks run.
        checkCalendarAndNonPersistentForEntity21(true, timeConfig);
        EJBTimerService timerService = getAndCheckTimerService();
        // Info and persistence are taken from the config at creation time.
        TimerId timerId = timerService.createCalendarTimer(getContainer(), getPrimaryKey(), scheduleExpression, timeConfig.getInfo(), timeConfig.isPersistent());
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createIntervalTimer(long initialDuration, long intervalDuration, TimerConfig timeConfig)
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (initialDuration < 0)
            throw new IllegalArgumentException("invalid initial duration");
        if (intervalDuration < 0)
            throw new IllegalArgumentException("invalid interval duration");
        if (timeConfig == null)
            throw new IllegalArgumentException("invalid time config");
        // Passes false because interval timers are not calendar timers, so for 2.1 beans only the
        // persistence setting can cause a rejection.
        checkCalendarAndNonPersistentForEntity21(false, timeConfig);
        // The start is computed before the service checks; an initial duration of 0 starts the
        // timer at once.
        Date initialExpiration = new Date(System.currentTimeMillis() + initialDuration);
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer(getContainer(), getPrimaryKey(), initialExpiration, intervalDuration, timeConfig.getInfo(), timeConfig.isPersistent());
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createIntervalTimer(Date initialExpiration, long intervalDuration, TimerConfig timeConfig)
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (initialExpiration == null || initialExpiration.getTime() < 0)
            throw new IllegalArgumentException("invalid initial expiration");
        if (intervalDuration < 0)
            throw new IllegalArgumentException("invalid interval duration");
        if (timeConfig == null)
            throw new IllegalArgumentException("invalid time config");
        // Here the start date is given directly rather than derived from the clock.
        checkCalendarAndNonPersistentForEntity21(false, timeConfig);
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer(getContainer(), getPrimaryKey(), initialExpiration, intervalDuration, timeConfig.getInfo(), timeConfig.isPersistent());
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createSingleActionTimer(long duration, TimerConfig timeConfig)
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (duration < 0)
            throw new IllegalArgumentException("invalid duration");
        // The version check runs before the expiration is computed from the clock.
        checkCalendarAndNonPersistentForEntity21(false, timeConfig);
        Date expiration = new Date(System.currentTimeMillis() + duration);
        EJBTimerService timerService = getAndCheckTimerService();
        // Passes 0 as the interval, making the timer single-action, with info and persistence
        // taken from the config.
        TimerId timerId = timerService.createTimer(getContainer(), getPrimaryKey(), expiration, 0, timeConfig.getInfo(), timeConfig.isPersistent());
        return new TimerImpl(timerId);
    }

    @Override
    public Timer createSingleActionTimer(Date expiration, TimerConfig timeConfig)
            throws IllegalArgumentException, IllegalStateException, EJBException {
        if (expiration == null || expiration.getTime() < 0)
            throw new IllegalArgumentException("invalid expiration");
        // As in the duration form, the date is taken as given once it passes the null and negative
        // checks.
        checkCalendarAndNonPersistentForEntity21(false, timeConfig);
        EJBTimerService timerService = getAndCheckTimerService();
        TimerId timerId = timerService.createTimer(getContainer(), getPrimaryKey(), expiration, 0, timeConfig.getInfo(), timeConfig.isPersistent());
        return new TimerImpl(timerId);
    }

}
