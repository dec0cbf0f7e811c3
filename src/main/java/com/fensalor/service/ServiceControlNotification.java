package com.fensalor.service;

import javax.management.Notification;

/**
 * Represent the notification for service control.
 * @see Service#stateChanged
 */
public class ServiceControlNotification extends Notification   {

    /** The starting state notification type. */
    public static final String STARTING_NOTIFICATION =
        "j2ee.state.starting";

    /** The running state notification type. */
    public static final String RUNNING_NOTIFICATION =
            "j2ee.state.running";
    /** The stopping state notification type. */
    public static final String STOPPING_NOTIFICATION =
            "j2ee.state.stopping";
    /** The stopped state notification type. */
    public static final String STOPPED_NOTIFICATION =
            "j2ee.state.stopped";
    /** The failed state notification type. */
    public static final String FAILED_NOTIFICATION =
            "j2ee.state.failed";
    
    /**
     * Constructor.
     *
     * @param type the state notification type
     * @param source source service instance
     * @param sequenceNumber sequence number
     */
    public ServiceControlNotification(
            String type, Object source, long sequenceNumber) {
        // The source is the Service instance. The sequence number comes from the service's own
        // counter, which goes up with each state change.
        super(type, source, sequenceNumber);
    }
}
