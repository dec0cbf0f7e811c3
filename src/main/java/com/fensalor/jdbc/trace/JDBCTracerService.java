package com.fensalor.jdbc.trace;

import com.fensalor.service.Service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Service that controls jdbc tracing and sends the trace notifications.
 */

public class JDBCTracerService extends Service implements JDBCTracerServiceMBean {

    /**
     * Defines the service name.
     */
    public static final String SERVICE_NAME = "JDBCTracer";

    /**
     * Object name of this service
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private boolean stacktraceAllow = false;

    private boolean traceAllow = false;

    /**
     * Read only when a sender is built, so a change takes effect on the next start of tracing.
     */
    private int queueSize = 200;

    /**
     * Milliseconds; entries whose spend reaches this value are marked as slow.
     */
    private final int DEFAULT_LONG_QUERY_TIME = 2000;

    private boolean logAllow = false;

    private int longQueryTime = DEFAULT_LONG_QUERY_TIME;

    private String logEventType;

    /**
     * Holds event type values, not the configured keys, and is rebuilt on every setLogEventType
     * call.
     */
    private Set<String> logEventTypeSet = new HashSet<String>();

    private boolean checkAbandoned = false;

    private boolean removeAbandoned = false;

    /**
     * Five minutes, in seconds.
     */
    private int checkAbandonedTimeout = 5*60;

    /**
     * Constructor.
     */
    public JDBCTracerService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    protected void startService() throws Exception {
        // Tracing starts with the service only when traceAllow is already set; changing traceAllow
        // later does not start or stop it.
        if (traceAllow) {
            JDBCTracer.startTrace();
        }
    }

    protected void stopService() throws Exception {
        JDBCTracer.stopTrace();
        // Clears the parsed set but keeps the logEventType string, so after a restart logging
        // matches nothing until the type is set again.
        logEventTypeSet.clear();
    }

    public void sendNotification(JDBCNotificationInfo info) {
        // The info object is the notification source, which the filter relies on; the sequence
        // number is always -1.
        sendNotification(new Notification(null, info, -1L));
    }

    /**
     * @return Returns the traceAllow.
     */
    public boolean getTraceAllow() {
        return traceAllow;
    }

    /**
     * @param traceAllow
     *            The traceAllow to set.
     */
    public void setTraceAllow(boolean traceAllow) {
        boolean oldValue = this.traceAllow;
        this.traceAllow = traceAllow;
        sendAttributeChangeNotification("TraceAllow", "java.lang.Boolean", oldValue, traceAllow);
    }

    /**
     * @return Returns the stack trace enabled.
     */
    public boolean getStackTraceAllow() {
        return stacktraceAllow;
    }

    /**
     * Sets the stack trace enabled.
     * @param stacktraceAllow
     *            The stacktraceAllow to set.
     */
    public void setStackTraceAllow(boolean stacktraceAllow) {
        boolean oldValue = this.stacktraceAllow;
        this.stacktraceAllow = stacktraceAllow;
        sendAttributeChangeNotification("StackTraceAllow", "java.lang.Boolean", oldValue, stacktraceAllow);
    }

    /**
     * Returns the queue size, number of jdbc tracerEntrys.
     */
    public int getNotificationQueueSize() {
        return queueSize;
    }

    /**
     * Sets the queue size, number of jdbc tracerEntrys.
     */
    public void setNotificationQueueSize(int size) {
        int oldValue = queueSize;
        queueSize = size;
        sendAttributeChangeNotification("NotificationQueueSize", "java.lang.Integer", oldValue, size);
    }

    /**
     * Returns the connection pool checkAbandoned attribute.
     */
    public boolean isCheckAbandoned() {
        return checkAbandoned;
    }

    /**
     * Sets the connection pool checkAbandoned attribute.
     */
    public void setCheckAbandoned(boolean checkAbandoned) {
        boolean oldValue = this.checkAbandoned;
        this.checkAbandoned = checkAbandoned;
        sendAttributeChangeNotification("CheckAbandoned", "java.lang.Boolean", oldValue, checkAbandoned);
    }

    /**
     * Returns the connection pool removeAbandoned attribute.
     */
    public boolean isRemoveAbandoned() {
        return removeAbandoned;
    }

    /**
     * Sets the connection pool removeAbandoned attribute.
     */
    public void setRemoveAbandoned(boolean removeAbandoned) {
        boolean oldValue = this.removeAbandoned;
        this.removeAbandoned = removeAbandoned;
        sendAttributeChangeNotification("RemoveAbandoned", "java.lang.Boolean", oldValue, removeAbandoned);
    }

    /**
     * Returns the maximum timeout values for connection pool checkAbandoned attribute.
     */
    public int getCheckAbandonedTimeout() {
        return checkAbandonedTimeout;
    }

    /**
     * Sets the maximum timeout values for connection pool checkAbandoned attribute.
     */
    public void setCheckAbandonedTimeout(int checkAbandonedTimeout) {
        Integer oldValue = this.checkAbandonedTimeout;
        this.checkAbandonedTimeout = checkAbandonedTimeout;
        sendAttributeChangeNotification("CheckAbandonedTimeout", "java.lang.Integer", oldValue, checkAbandonedTimeout);
    }

    /**
    * Returns the eventType of the jdbc trace log.
    */
    public String getLogEventType() {
        return logEventType;
    }

    /**
     * Sets the logEventType of the jdbc trace log.
     */
    public void setLogEventType(String logEventType) {
        String oldValue = this.logEventType;
        this.logEventType = logEventType;
        logEventTypeSet.clear();
        // A null or blank value leaves the set empty, so nothing is logged.
        if (null == logEventType || "".equals(logEventType.trim())) {
            ;
        } else {
            Map<String, String> map = JDBCEventType.JDBC_EVENT_TYPE_MAP;
            // Separated by ASCII or full-width commas
            String[] logTypes = logEventType.split(",|\uff0c");

            for (String type : logTypes) {
                // Unknown names are skipped without error.
                for (String key : map.keySet()) {
                    if (key.equalsIgnoreCase(type)) {
                        logEventTypeSet.add(map.get(key));
                        break;
                    }
                }
            }
        }
        sendAttributeChangeNotification("LogEventType", "java.lang.String", oldValue, logEventType);
    }

    public Set<String> getLogEventTypeSet() {
        return logEventTypeSet;
    }

    /**
     * Returns whether logging of jdbc trace entries is allowed.
     */
    public boolean isLogAllow() {
        return logAllow;
    }

    /**
     * Sets whether logging of jdbc trace entries is allowed.
     */
    public void setLogAllow(boolean logAllow) {
        boolean oldValue = this.logAllow;
        this.logAllow = logAllow;
        // The attribute is reported as SlowQueryAllow, not LogAllow.
        sendAttributeChangeNotification("SlowQueryAllow", "java.lang.Boolean", oldValue, logAllow);
    }

    /**
     * Returns longQueryTime, time of long query in millionsecond.
     */
    public int getLongQueryTime() {
        return longQueryTime;
    }

    /**
     * Sets the longQueryTime, time of long query in millionsecond.
     */
    public void setLongQueryTime(int longQueryTime) {
        // Boxed because the notification takes object values.
        Integer oldValue = this.longQueryTime;
        this.longQueryTime = longQueryTime;
        sendAttributeChangeNotification("LongQueryTime", "java.lang.Integer", oldValue, longQueryTime);
    }
}

// End of JDBCTracerService.java
