/*
 * Runs one background thread that drains a bounded queue of trace entries fed by put. For each
 * entry it tags SQL that ran at least the service's long query time as slow, logs the entry as a
 * warning when logging is on and one of its types is selected, then hands it to the service to
 * send as a notification. shutdown stops the loop, drops queued entries and interrupts a blocked
 * take.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.server.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread that takes queued jdbc trace entries, logs them if configured
 * and sends them as notifications.
 * 
 */

public class JDBCNotificationSender extends Thread {
    private JDBCTracerService service;

    private BlockingQueue<JDBCNotificationInfo> queue;

    /**
     * Volatile so that a shutdown called from another thread is seen by both run and put.
     */
    private volatile boolean traceEnabled = true;

    /**
     * Constructs a JDBCNotificationSender instance
     */
    public JDBCNotificationSender() {
        super("JDBCNotificationSender");
        service = (JDBCTracerService) Config.getService(JDBCTracerService.OBJECT_NAME);
        // The capacity is read only once here, so later changes to the queue size affect only a
        // newly created sender.
        queue = new LinkedBlockingQueue<JDBCNotificationInfo>(service.getNotificationQueueSize());
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        JDBCNotificationInfo info = null;
        while (traceEnabled) {
            try {
                //Get a info
                info = queue.take();
                long spend = info.getEndTime() - info.getStartTime();
                
                // For example, start 1000, end 3500 and long query time 2000 give a spend of 2500,
                // which is at least 2000, so the entry is tagged; entries without SQL are never
                // tagged.
                if (spend >= service.getLongQueryTime() && info.getSQL() != null) {
                    info.setEventType(info.getEventType() + "," + JDBCEventType.STATEMENT_SLOW_EXECUTE);
                    info.setDesc("LONG QUERY: " + spend + " MILLIONSECOND");
                }

                //Log trace
                if (service.isLogAllow()) {
                    // Splitting lets an entry tagged as both executed and slow be logged if either
                    // type is selected; the break logs it at most once.
                    String[] eventTypes = info.getEventType().split(",");
                    for (String eventType : eventTypes) {
                        if (service.getLogEventTypeSet().contains(eventType)) {
                            service.getLogger().warning(info.toString());
                            break;
                        }
                    }
                }

                //Send the notification
                service.sendNotification(info);
            } catch (InterruptedException e) {
                // Interruption from shutdown ends the loop even while take is blocked.
                traceEnabled = false;
            } catch (Throwable t) {
                // Any other failure is dropped for that one entry so the thread keeps serving the
                // queue.
                ;
            }
        }
    }

    /**
     * Puts a JDBCNotificationInfo.
     * @param info 
     */
    public void put(JDBCNotificationInfo info) {
        // offer never blocks the caller: when the queue is full the entry is discarded and noted
        // only at debug level.
        if (traceEnabled && !queue.offer(info) && service.getLogger().isDebugable()) {
            service.getLogger().debug("Discard a jdbc trace entry: " + info);
        }
    }

    public void shutdown() {
        traceEnabled = false;
        queue.clear();
        interrupt();
    }
}

// End of JDBCNotificationSender.java
