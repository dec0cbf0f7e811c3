package com.fensalor.jdbc.trace;

import com.fensalor.server.Config;

import javax.transaction.Transaction;

/**
 * Utility class for tracing jdbc operations. Trace entries are handed to a
 * JDBCNotificationSender which delivers them as notifications.
 * 
 * 
 */
public class JDBCTracer {

    // The instance of JDBCTracerService
    private static JDBCTracerService service = null;

    /**
     * Volatile so trace() sees start and stop without taking the class lock.
     */
    private static volatile JDBCNotificationSender sender = null;

    /**
     * Traceing flag. If this is true, JdbcTracer will deliver JDBC trace info.
     */
    public static boolean tracing = false;

    /**
     * Starts jdbc tracing.
     */
    public static synchronized void startTrace() {
        // The service reference is set before the sender exists, since trace() reads it once it
        // sees a sender.
        service = (JDBCTracerService) Config.getService(JDBCTracerService.OBJECT_NAME);
        // Calling startTrace twice keeps the running sender.
        if (sender == null) {
            sender = new JDBCNotificationSender();
            sender.start();
            tracing = true;
        }
    }
    
    /**
     * Stops jdbc tracing service.
     */
    public static synchronized void stopTrace(){
        if (sender != null) {
            sender.shutdown();
            sender = null;
            tracing = false;
        }
    }

    /**
     * Delivers the jdbc information.
     * 
     * @param info
     */
    public static void trace(JDBCNotificationInfo info) {
        if (sender != null) {
            sender.put(info);
        }
    }

    public static void trace(String eventType, String action, String resourceName, int connId, long startTime,
            Throwable t, String sql, String msg) {
        trace(eventType, action, resourceName, connId, startTime, t, sql, msg, true);
    }

    /**
     * 
     * @param eventType
     * @param action
     * @param resourceName
     * @param connId
     * @param startTime
     * @param t
     * @param sql
     * @param msg
     * @param enableStacktrace 
     */

    public static void trace(String eventType, String action, String resourceName, int connId, long startTime,
            Throwable t, String sql, String msg, boolean enableStacktrace) {
        // Returns before any work so tracing costs nothing while stopped.
        if (sender == null){
            return;
        }

        JDBCNotificationInfo notif = new JDBCNotificationInfo(eventType);
        //set state
        notif.setAction(action);
        //set endtime
        notif.setEndTime(System.currentTimeMillis());
        //set starttime
        notif.setStartTime(startTime);
        //set dsname
        notif.setDSName(resourceName);
        //set connectId
        if (connId != -1) {
            notif.setConnId(String.valueOf(connId));
        }
        //set SQL
        notif.setSQL(sql);
        //set message
        notif.setMessage(msg);

        //set exception
        notif.setException(t);
        // Lookup failures are ignored so tracing never breaks the JDBC call; without a transaction
        // the id stays null.
        if (Config.getTransactionManager() != null) {
            Transaction trans = null;
            try {
                trans = Config.getTransactionManager().getTransaction();
            } catch (Throwable ignored) { }
            if (trans != null) {
                notif.setTransId(trans.toString());
            }
        }

        // The Throwable is created here, so the stack shows this method and its callers.
        if (service.getStackTraceAllow() && enableStacktrace) {
            notif.setStack(new Throwable().getStackTrace());
        }
        JDBCTracer.trace(notif);
    }

    /**
     * Used for transaction events, which carry no datasource, connection or SQL.
     */
    public static void trace(String eventType, String action, long startTime, Throwable t, String transId, String msg) {
        if (sender == null){
            return;
        }

        JDBCNotificationInfo notif = new JDBCNotificationInfo(eventType);
        //set state
        notif.setAction(action);
        //set endtime
        notif.setEndTime(System.currentTimeMillis());
        //set starttime
        notif.setStartTime(startTime);
        //set message
        notif.setMessage(msg);
        //set exception
        notif.setException(t);
        //set transId
        if (transId != null) {
            notif.setTransId("Transaction[" + transId + "]");
        }
        //set stack
        if (service.getStackTraceAllow()) {
            notif.setStack(new Throwable().getStackTrace());
        }
        JDBCTracer.trace(notif);
    }
}

// End of JDBCTracer.java
