package com.fensalor.ejb.timer;

import com.fensalor.ejb.container.Container;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.TimerTask;

import javax.ejb.ScheduleExpression;

/**
 * A timer held by the EJB timer service. States: created, then scheduled and delivered in turn
 * for each expiration, and finally cancelled. Callers hold the timer's lock while they change
 * its state.
 */
final class EJBTimer {

    /**
     * The order of these values is not used; only equality against state is tested.
     */
    private static final int CREATED = 0;
    private static final int SCHEDULED = 1;
    private static final int DELIVERED = 2;
    private static final int CANCELLED = 3;

    private final TimerId timerId;
    /**
     * Not final, because setContainer may replace it. getTimerData reads whichever container is
     * set at that time.
     */
    private Container container;
    private final Object primaryKey;
    private final Date initialExpiration;
    private final long intervalDuration;
    private final Serializable info;
    private Date expiration;
    private final ScheduleExpression scheduleExpression;
    private final boolean isCalendarTimer;
    private final boolean isPersistent;
    /** Name of the callback of an automatic (@Schedule or descriptor) timer; null otherwise. */
    private final String methodName;
    private final boolean hasTimerParam;

    private int state = CREATED;
    private TimerTask timerTask;
    /**
     * Failed deliveries since the last regular schedule; rescheduled adds one, scheduled resets it
     * to zero.
     */
    private int redeliveries;

    EJBTimer(TimerId timerId, Container container, Object primaryKey,
             Date initialExpiration, long intervalDuration, Serializable info,
             Date expiration, ScheduleExpression scheduleExpression,
             boolean isCalendarTimer, boolean isPersistent) {
        // Programmatic timer: methodName null makes isAuto false, and hasTimerParam is false.
        this(timerId, container, primaryKey, initialExpiration, intervalDuration, info,
             expiration, scheduleExpression, isCalendarTimer, isPersistent, null, false);
    }

    EJBTimer(TimerId timerId, Container container, Object primaryKey,
             Date initialExpiration, long intervalDuration, Serializable info,
             Date expiration, ScheduleExpression scheduleExpression,
             boolean isCalendarTimer, boolean isPersistent,
             String methodName, boolean hasTimerParam) {
        this.timerId = timerId;
        this.container = container;
        this.primaryKey = primaryKey;
        this.initialExpiration = initialExpiration;
        this.intervalDuration = intervalDuration;
        this.info = info;
        this.expiration = expiration;
        this.scheduleExpression = scheduleExpression;
        this.isCalendarTimer = isCalendarTimer;
        this.isPersistent = isPersistent;
        this.methodName = methodName;
        this.hasTimerParam = hasTimerParam;
    }

    boolean isCreated() { return state == CREATED; }
    boolean isScheduled() { return state == SCHEDULED; }
    boolean isDelivered() { return state == DELIVERED; }
    boolean isCancelled() { return state == CANCELLED; }

    /** A timer may be used by the bean until it is cancelled. */
    boolean isActive() { return state != CANCELLED; }

    /** Scheduled for a regular expiration: the redelivery count starts again. */
    void scheduled(TimerTask task, Date expiration) {
        // No state check here; the caller decides, under the timer's lock, whether scheduling is
        // still allowed.
        this.timerTask = task;
        this.expiration = expiration;
        this.redeliveries = 0;
        this.state = SCHEDULED;
    }

    /** Scheduled again after a failed delivery. */
    void rescheduled(TimerTask task, Date expiration) {
        this.timerTask = task;
        // Overwrites expiration with the retry time, so getExpiration then reports the retry, not
        // the regular expiration.
        this.expiration = expiration;
        this.redeliveries++;
        this.state = SCHEDULED;
    }

    void delivered() {
        // getTimerTask returns null from here until the next scheduled or rescheduled call.
        timerTask = null;
        state = DELIVERED;
    }

    void cancelled() {
        // The TimerTask reference is kept, so a caller can still reach it through getTimerTask.
        state = CANCELLED;
    }

    TimerId getTimerId() { return timerId; }
    Container getContainer() { return container; }
    void setContainer(Container container) { this.container = container; }
    Object getPrimaryKey() { return primaryKey; }
    Serializable getInfo() { return info; }
    Date getExpiration() { return expiration; }
    Date getInitialExpiration() { return initialExpiration; }
    long getIntervalDuration() { return intervalDuration; }
    ScheduleExpression getScheduleExpression() { return scheduleExpression; }
    TimerTask getTimerTask() { return timerTask; }
    int getRedeliveries() { return redeliveries; }
    String getMethodName() { return methodName; }
    boolean hasTimerParam() { return hasTimerParam; }
    /**
     * A zero or negative interval means a single action; calendar timers built with interval 0 are
     * not periodic by this test.
     */
    boolean isPeriodic() { return intervalDuration > 0; }
    boolean isCanlendarTimer() { return isCalendarTimer; }
    boolean isAuto() { return methodName != null; }
    boolean isPersistent() { return isPersistent; }

    /**
     * The stored form; primary key and info are serialized through the container so that they
     * are read back with the bean's class loader.
     */
    TimerData getTimerData() throws IOException {
        // Needs a container set, since it supplies both the stored name and the serialization.
        // isPersistent is not part of the stored form. Throws IOException if the key or info
        // cannot be serialized.
        return new TimerData(timerId, container.getName(),
                             container.serializeObject(primaryKey),
                             initialExpiration, intervalDuration,
                             container.serializeObject(info), expiration,
                             scheduleExpression, isCalendarTimer, isAuto(),
                             methodName, hasTimerParam);
    }
}
