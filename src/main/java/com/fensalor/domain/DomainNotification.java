/*
 * A JMX notification for domain start, stop, join and leave events. It also carries a name, held
 * apart from the standard type, source and message fields.
 */
package com.fensalor.domain;

import javax.management.Notification;

public class DomainNotification extends Notification {
    
    private static final long serialVersionUID = -258825858654581255L;
    public static final String START = "domain.start";
    public static final String STOP = "domain.stop";
    
    public static final String JOIN = "domain.join";
    public static final String LEAVE = "domain.leave";

    private String name = null;

    public DomainNotification(String type, String name, Object source) {
    	// Both constructors pass sequence number 0, so listeners cannot order these notifications
    	// by sequence number.
    	super(type, source, 0);
        this.name = name;
    }

    public DomainNotification(String type, String name, Object source, String message) {
        super(type, source, 0, message);
        this.name = name;
    }

    public String getName() {
    	return name;
    }
	
}
