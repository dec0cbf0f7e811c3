package com.fensalor.jdbc.trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * <code>JDBCNotificationFilter</code> implements a advanced NotificationFilter
 * to filter out the disable notifications according to the specified datasources
 * name's list and jdbc trace event type's list. 
 */

public class JDBCNotificationFilter implements NotificationFilter {
    private static final long serialVersionUID = 1L;

    private List<String> enabledDatasources = new ArrayList<String>();

    private List<String> enabledEvents = new ArrayList<String>();
    
    /**
     *  Construct a JDBCNotificationFilter instance.
     */
    public JDBCNotificationFilter(List<String> enabledDatasources, List<String> enabledEvents) {
        if(enabledEvents != null){
            this.enabledEvents.addAll(enabledEvents);
        }

        if(enabledDatasources != null){
            this.enabledDatasources.addAll(enabledDatasources);
        }
    }

    /**
     * Invoked before sending the specified notification to the listener.
     */
    public boolean isNotificationEnabled(Notification notification) {
        // Notifications whose source is not a JDBCNotificationInfo are always rejected.
        if (notification.getSource() instanceof JDBCNotificationInfo) {
            JDBCNotificationInfo info = (JDBCNotificationInfo) notification.getSource();
            // An event with no datasource name skips the datasource check and is filtered by event
            // type alone.
            if(info.getDSName() != null && !enabledDatasources.contains(info.getDSName())){
                return false;
            }
            // An empty event list rejects everything; the match is case-insensitive against the
            // whole event type, so a type extended with ",Statement.SlowExecute" matches no single
            // entry.
            Iterator<String> iter = enabledEvents.iterator();
            while(iter.hasNext()){
                String event = iter.next();
                if(event.equalsIgnoreCase(info.getEventType())){
                    return true;
                }
            }
        }
        return false;
    }
}

// End of JDBCNotificationFilter.java
