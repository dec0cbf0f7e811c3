/*
 * Drives a chain of lifecycle callbacks for one target. The callbacks form a linked list through
 * RuntimeCallback.next. Each proceed() call takes the head, advances the list, then invokes it
 * with this context, so a callback that calls proceed() runs the following one. Once the chain is
 * empty, proceed() goes to proceedTarget, which returns null here. Lifecycle callbacks have no
 * method, timer, constructor or parameters, so those accessors return null or throw
 * IllegalStateException.
 */
package com.fensalor.ejb.container;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

/**
 * Invocation context of a lifecycle callback chain (PostConstruct, PreDestroy, PrePassivate,
 * PostActivate): proceed() runs the next callback; after the last one it returns null.
 */
class LifeCycleInvocationContext implements InvocationContext {

    private final Object target;
    private RuntimeCallback next;
    private Map<String, Object> contextData;

    LifeCycleInvocationContext(Object target, RuntimeCallback callbacks) {
        this.target = target;
        this.next = callbacks;
    }

    public Object getTarget() {
        return target;
    }

    public Object getTimer() {
        return null;
    }

    public Method getMethod() {
        return null;
    }

    public Constructor<?> getConstructor() {
        return null;
    }

    public Object[] getParameters() {
        throw new IllegalStateException("No parameters in a lifecycle callback");
    }

    public void setParameters(Object[] params) {
        throw new IllegalStateException("No parameters in a lifecycle callback");
    }

    public Map<String, Object> getContextData() {
        if (contextData == null)
            contextData = new HashMap<String, Object>();
        return contextData;
    }

    public Object proceed() throws Exception {
        RuntimeCallback cb = next;
        if (cb == null)
            return proceedTarget();
        // Advancing before the call lets a nested proceed() reach the next callback instead of
        // running this one again.
        next = cb.next;
        try {
            return cb.invoke(this);
        } catch (InvocationTargetException ex) {
            throw unwrap(ex);
        }
    }

    /** The end of the chain. */
    Object proceedTarget() throws Exception {
        return null;
    }

    /**
     * An Exception is returned for the caller to throw, and an Error is thrown at once. Any other
     * Throwable leaves the reflective wrapper in place.
     */
    static Exception unwrap(InvocationTargetException ex) {
        Throwable t = ex.getTargetException();
        if (t instanceof Exception)
            return (Exception) t;
        if (t instanceof Error)
            throw (Error) t;
        return ex;
    }
}
