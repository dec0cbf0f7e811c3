/*
 * Client-side Future for a remote asynchronous call: it holds only the call id and the remote
 * object, and each of cancel, isDone and get calls the server operation of the same name by
 * reflection, with getWithTimeout used for the timed get. The first non-null RemoteAsyncResult the
 * server returns is cached in result. After that, isDone, get and cancel answer locally without
 * another remote call. setTarget must be called before any Future method, because every remote
 * call goes through target.
 */
package com.fensalor.ejb.container;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ejb.EJBException;

/**
 * The Future returned to a remote caller of an asynchronous method. It carries only the call id
 * and the remote business object; get, cancel and isDone ask the server through the adapter's
 * get/getWithTimeout/cancel/isDone operations (see EjbAsyncInvManager).
 */
public class EjbRemoteFutureTask<V> implements Future<V>, Serializable {

    /**
     * Call id, passed as the first argument of every remote operation.
     */
    final short invid;
    private EJBObjectAdapter target;
    private boolean cancelled;
    /**
     * Cached server answer. Assignments only happen while it is null, so once set it is never
     * replaced.
     */
    private RemoteAsyncResult result;

    public EjbRemoteFutureTask(short invid) {
        this.invid = invid;
    }

    public void setTarget(EJBObjectAdapter target) {
        this.target = target;
    }

    private RemoteAsyncResult call(String op, Object... args) throws TimeoutException {
        // The parameter list is chosen by argument count: one argument means (short id) for
        // cancel, isDone and get; otherwise it is (short id, long timeout, String unit name) for
        // getWithTimeout. Method.invoke unboxes the Short and Long arguments.
        Class<?>[] types = args.length == 1 ? new Class<?>[] {short.class}
                                            : new Class<?>[] {short.class, long.class, String.class};
        try {
            Method m = target.getClass().getMethod(op, types);
            return (RemoteAsyncResult) m.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // A TimeoutException passes through unchanged so the timed get can report it. A
            // RemoteException is converted by EJBObjectProxy.wrapException, and anything else
            // becomes an EJBException carrying only its text.
            Throwable t = ex.getTargetException();
            if (t instanceof TimeoutException)
                throw (TimeoutException) t;
            if (t instanceof RemoteException)
                throw EJBObjectProxy.wrapException((RemoteException) t);
            throw new EJBException(t.toString());
        } catch (Exception ex) {
            // Reflection failures, such as a missing method or an access problem, surface as
            // EJBException.
            throw new EJBException(ex);
        }
    }

    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (result != null)
            return false;
        try {
            result = call("cancel", invid);
        } catch (TimeoutException ex) {
            // A timeout reported by the server counts as not cancelled.
            return false;
        }
        // A null answer counts as a successful cancel. A non-null answer is kept as the result, so
        // later get and isDone use it and cancel returns false.
        cancelled = result == null;
        return cancelled;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean isDone() {
        if (result == null) {
            try {
                // The remote isDone runs only while nothing is cached. A non-null answer makes the
                // result true and is reused by get.
                result = call("isDone", invid);
            } catch (TimeoutException ex) {
                return false;
            }
        }
        return result != null;
    }

    public V get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            if (result == null) {
                try {
                    result = call("get", invid);
                } catch (TimeoutException ex) {
                    // The untimed get declares no TimeoutException, so a timeout from the server
                    // is wrapped in ExecutionException.
                    throw new ExecutionException(ex);
                }
            }
        }
        return value();
    }

    public V get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        synchronized (this) {
            if (result == null)
                result = call("getWithTimeout", invid, timeout, unit.name());
        }
        return value();
    }

    @SuppressWarnings("unchecked")
    private V value() throws ExecutionException {
        // A server-side ExecutionException is rethrown as it is, so it is not wrapped twice. Any
        // other failure is wrapped, and without one the value is cast to V unchecked.
        Throwable t = result.resultException;
        if (t instanceof ExecutionException)
            throw (ExecutionException) t;
        if (t != null)
            throw new ExecutionException(t);
        return (V) result.resultValue;
    }
}
