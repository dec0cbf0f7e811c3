/*
 * Holds one trace event as a mutable bean that JDBCTracer fills in and JDBCNotificationSender
 * reads, logs and sends as the source of a JMX Notification. Timing is kept as raw start and end
 * times, from which the sender works out the duration. The event type may later hold several types
 * joined by commas. Exceptions are turned into strings when set, and toString renders a subset of
 * the fields for the log.
 */
package com.fensalor.jdbc.trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * Information of a single jdbc trace event.
 */

public class JDBCNotificationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute name of invoking stack.
     */
    public static final String ATTRIBUTE_STACK = "stack";

    /**
     * type of execute SQL
     */
    private String eventType;

    /**
     * Name of datasource
     */
    private String DSName;
    
    /**
     * Executing SQL
     */
    private String sql;
    
    /**
     * Stack trace info
     */
    private StackTraceElement[] stack;

    /**
     * Binded parameters of prepared statement
     */
    private String sqlParam;

    /**
     * Starting time.
     */
    private long startTime;

    /**
     * Finished time.
     */
    private long endTime;

    /**
     * Message of exception
     */
    private String exceptionMsg;

    /**
     * Stack trace of exception
     */
    private String exceptionStack;

    /**
     * Fetch rows count.
     */
    private int fetchRowCount;

    /**
     * Update rows count.
     */
    private int updateCount;

    /**
     * Connection ID in pool.
     */
    private String connId;

    /**
     * Transaction id.
     */
    private String transId;

    /**
     * Operate action
     */
    private String action;

    /**
     * Operate message
     */
    private String mesage;

    /**
     * Operate description
     */
    private String desc;

    /**
     * Constructor.
     * @param eventType
     */
    public JDBCNotificationInfo(String eventType) {
        // Only the event type is set here; every other field stays null or zero until its setter
        // is called.
        this.eventType = eventType;
    }

    public String getMessage() {
        return mesage;
    }

    public void setMessage(String message) {
        this.mesage = message;
    }

    public String getSqlParam() {
        return sqlParam;
    }

    public void setSqlParam(String sqlParam) {
        this.sqlParam = sqlParam;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public String getExceptionStack() {
        return exceptionStack;
    }

    /**
     * A null Throwable leaves any earlier message and stack text unchanged rather than clearing
     * them.
     */
    public void setException(Throwable e) {
        if (e != null) {
            // Throwable.toString gives the class name followed by the message, if there is one.
            this.exceptionMsg = e.toString();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Printing into an in-memory stream turns the full trace, including causes, into one
            // string, decoded with the platform default charset.
            PrintStream ps = new PrintStream(bos);
            e.printStackTrace(ps);
            this.exceptionStack = bos.toString();
        }
    }

    public int getFetchRowCount() {
        return fetchRowCount;
    }

    /**
     * Stays 0 unless set, so 0 cannot tell "no rows" from "not recorded".
     */
    public void setFetchRowCount(int fetchRowCount) {
        this.fetchRowCount = fetchRowCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public String getConnId() {
        return connId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getDSName() {
        return DSName;
    }

    /**
     * A null name makes JDBCNotificationFilter skip its datasource check and go straight to the
     * event type match.
     */
    public void setDSName(String name) {
        this.DSName = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * May hold several types joined by commas once the sender has marked a slow statement, so the
     * filter's case-insensitive match against a single type fails for such entries.
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * The sender uses this to append the slow type, for example turning "Statement.Execute" into
     * "Statement.Execute,Statement.SlowExecute".
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public StackTraceElement[] getStack() {
        return stack;
    }

    public void setStack(StackTraceElement[] stack) {
        this.stack = stack;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lines end with CR LF; the datasource name, SQL parameters, counts, action, exception and
        // stack are left out, and null fields print as the text "null".
        sb.append("JDBCNotificationInfo[ \r\n").append("Transaction ID: ").append(this.transId).append("\r\n")
                .append("Connection ID: ").append(this.connId).append("\r\n").append("EventType: ").append(
                        this.eventType).append("\r\n").append("StartTime: ").append(this.startTime).append("\r\n")
                .append("EndTime: ").append(this.endTime).append("\r\n").append("SQL: ").append(this.sql).append("\r\n")
                .append("Message: ").append(this.mesage).append("\r\n").append("Desc: ").append(this.desc).append(
                        "\r\n]");
        return sb.toString();

    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return this.sql;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

// End of JDBCNotificationInfo.java
