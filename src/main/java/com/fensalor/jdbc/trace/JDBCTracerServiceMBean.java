package com.fensalor.jdbc.trace;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the JDBCTracerService.
 * 
 */

public interface JDBCTracerServiceMBean extends ServiceMBean {

    /**
     * @return Returns the traceAllow.
     */
    public boolean getTraceAllow();

    /**
     * @param traceAllow
     *            The traceAllow to set.
     */
    public void setTraceAllow(boolean traceAllow);

    /**
     * Returns the stack trace enabled.
     */
    public boolean getStackTraceAllow();

    /**
     * Sets the stack trace enabled.
     */
    public void setStackTraceAllow(boolean stacktraceAllow);

    /**
     * Returns the queue size, number of jdbc tracerEntrys.
     */
    public int getNotificationQueueSize();

    /**
     * Sets the queue size, number of jdbc tracerEntrys.
     */
    public void setNotificationQueueSize(int size);

    /**
     * Returns whether logging of jdbc trace entries is allowed.
     */
    public boolean isLogAllow();

    /**
     * Sets whether logging of jdbc trace entries is allowed.
     */
    public void setLogAllow(boolean logAllow);

    /**
     * Sets the logEventType of the jdbc trace log.
     */
    public void setLogEventType(String logEventType);

    /**
     * Returns the eventType of the jdbc trace log.
     */
    public String getLogEventType();

    /**
     * Returns longQueryTime, time of long query in millionsecond.
     */
    public int getLongQueryTime();

    /**
     * Sets the longQueryTime, time of long query in millionsecond.
     */
    public void setLongQueryTime(int longQueryTime);

    /**
     * Returns the connection pool checkAbandoned attribute.
     */
    public boolean isCheckAbandoned();

    /**
     * Sets the connection pool checkAbandoned attribute.
     */
    public void setCheckAbandoned(boolean checkAbandoned);

    /**
     * Returns the connection pool removeAbandoned attribute.
     */
    public boolean isRemoveAbandoned();

    /**
     * Sets the connection pool removeAbandoned attribute.
     */
    public void setRemoveAbandoned(boolean removeAbandoned);

    /**
     * Returns the maximum timeout values for connection pool checkAbandoned attribute.
     */
    public int getCheckAbandonedTimeout();

    /**
     * Sets the maximum timeout values for connection pool checkAbandoned attribute.
     */
    public void setCheckAbandonedTimeout(int checkAbandonedTimeout);
}

// End of JDBCTracerServiceMBean.java
