/*
 * Wraps a TimerId as a javax.ejb.Timer without caching any timer data, so each call looks the live
 * EJBTimer up again through the EJBTimerService singleton. Every public operation first goes
 * through getAndCheckTimer. That helper requires the service to be running, the caller to be
 * inside an EJBInvocation allowed timer methods, and the timer to exist and still be active.
 * Equality and hashing rest only on the id, so two wrappers for one timer are equal. The nested
 * handle keeps the same id and turns it back into a TimerImpl after the same checks.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.MethodOp;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.NoMoreTimeoutsException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

public class TimerImpl implements Timer {

    /**
     * The only state; because nothing else is held, a cancelled or expired timer is noticed on the
     * next call rather than at some cached point.
     */
    private TimerId timerId;

    TimerImpl(TimerId timerId) {
        this.timerId = timerId;
    }

    @Override
    public void cancel() throws IllegalStateException, 
                                NoSuchObjectLocalException, EJBException {
        // Validation comes before the cancel, so cancelling an already cancelled or expired timer
        // throws NoSuchObjectLocalException instead of reaching cancelTimer.
        getAndCheckTimer(timerId);
        EJBTimerService timerService = EJBTimerService.getInstance();
        if (timerService != null)
            timerService.cancelTimer(timerId);
    }

    @Override
    public long getTimeRemaining() throws IllegalStateException,
                NoSuchObjectLocalException, NoMoreTimeoutsException, EJBException {
        // Result is in milliseconds: expiration at 10,000 with the clock at 9,400 gives 600, and a
        // passed expiration gives a negative value; exceptions from getNextTimeout propagate
        // unchanged.
        Date timeout = getNextTimeout();
        return timeout.getTime() - System.currentTimeMillis();
    }

    @Override
    public Date getNextTimeout() throws IllegalStateException,
                NoSuchObjectLocalException, NoMoreTimeoutsException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        // Only calendar timers with an end date can run out; an expiration of 12:05 against an end
        // of 12:00 throws, while an expiration equal to the end is still returned because after is
        // strict.
        if (timer.isCanlendarTimer() && timer.getScheduleExpression().getEnd() != null) {
            Date end = timer.getScheduleExpression().getEnd();
            Date expiration = timer.getExpiration();
            if (expiration.after(end))
                throw new NoMoreTimeoutsException();
        }
        return timer.getExpiration();
    }

    @Override
    public Serializable getInfo() throws IllegalStateException, 
                NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.getInfo();
    }

    @Override
    public TimerHandle getHandle() throws IllegalStateException,
                                          NoSuchObjectLocalException, EJBException {
        // The check means handles are issued only for live timers; the handle itself stores just
        // the id.
        getAndCheckTimer(timerId);
        return new TimerHandleImpl(timerId);
    }

    @Override
    public boolean equals(Object o) {
        // Any other Timer implementation, or a handle, is never equal to a TimerImpl.
        if (o instanceof TimerImpl) {
            TimerImpl other = (TimerImpl) o;
            return timerId.equals(other.timerId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return timerId.hashCode();
    }

    /**
     * The handle class for the timer object.
     */
    private static class TimerHandleImpl implements TimerHandle {

        /**
         * Holds only the id, so the handle stays valid to pass around while its timer's existence
         * is decided again in getTimer.
         */
        private TimerId timerId;

        public TimerHandleImpl(TimerId timerId) {
            this.timerId = timerId;
        }

        @Override
        public Timer getTimer() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
            // A handle whose timer was cancelled or has expired yields NoSuchObjectLocalException
            // here instead of a Timer.
            getAndCheckTimer(timerId);
            return new TimerImpl(timerId);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TimerHandleImpl) {
                TimerHandleImpl other = (TimerHandleImpl) o;
                return timerId.equals(other.timerId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return timerId.hashCode();
        }
    }

    /**
     * Gets the timer and check if it exists or expired.
     */
    static EJBTimer getAndCheckTimer(TimerId timerId)
        throws IllegalStateException, NoSuchObjectLocalException {
        // Checks run in a fixed order: service availability, then invocation type and access, then
        // existence, then the active flag; the first failing one decides the exception.
        EJBTimerService timerService = EJBTimerService.getInstance();
        // state 1: timer service is running
        if (timerService == null || timerService.getState() != 1)
            throw new IllegalStateException("EJB Timer Service is not available");
        Invocation inv = InvocationContext.currentInvocation();
        // Calls made outside an EJB invocation end in IllegalStateException in the else branch,
        // before the timer is looked up.
        if (inv instanceof EJBInvocation) {
            EJBInvocation ejbinv = (EJBInvocation) inv;
            // 256: timer access check
            ejbinv.container.checkAccess(ejbinv.invokeType,
                                         MethodOp.OP_TIMERMETHODS);
            EJBTimer timer = timerService.getTimer(timerId);
            if (timer == null)
                throw new NoSuchObjectLocalException("Timer no longer exists");
            // The active flag is read under the timer's monitor, the same lock TimerServiceImpl
            // holds when it filters active timers.
            synchronized (timer) {
                if (timer.isActive() == false)
                    throw new NoSuchObjectLocalException("Timer has expired or has been cancelled");
            }
            // The lock is released before returning, so callers use the timer's other getters
            // without holding it.
            return timer;
        } else {
            throw new IllegalStateException("Operation not allowed");
        }
    }

    @Override
    public ScheduleExpression getSchedule() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.getScheduleExpression();
    }

    @Override
    public boolean isCalendarTimer() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.isCanlendarTimer();
    }

    @Override
    public boolean isPersistent() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.isPersistent();
    }
}
