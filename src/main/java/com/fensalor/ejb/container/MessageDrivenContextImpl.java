/*
 * Bean context given to each message-driven bean instance, created in the container's getContext.
 * It keeps what the base Context provides and rejects each home, component-object and caller-role
 * query with IllegalStateException.
 */
package com.fensalor.ejb.container;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenContext;

/**
 * MessageDrivenContext.
 */
public final class MessageDrivenContextImpl extends Context
			implements MessageDrivenContext {

    public MessageDrivenContextImpl(Container cn, Object ejb) {
	super(cn, ejb);
    }

    public EJBHome getEJBHome() {
	throw new IllegalStateException("Operation not allowed");
    }

    public EJBLocalHome getEJBLocalHome() {
	throw new IllegalStateException("Operation not allowed");
    }

    public EJBObject getEJBObject() {
	throw new IllegalStateException("Operation not allowed");
    }

    public EJBLocalObject getEJBLocalObject() {
	throw new IllegalStateException("Operation not allowed");
    }

    public boolean isCallerInRole(String roleName) {
	throw new IllegalStateException("Operation not allowed");
    }
}
