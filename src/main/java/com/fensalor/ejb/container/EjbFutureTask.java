package com.fensalor.ejb.container;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Future handed to the caller of an asynchronous business method; it runs its
 * EjbAsyncTask on a pool thread. Cancelling a task that has not started keeps it from running;
 * once the bean method runs, cancel(true) only sets the flag that SessionContext.wasCancelCalled
 * reports.
 */
public class EjbFutureTask<V> extends FutureTask<V> {

    private final EjbAsyncTask<V> asyncTask;
    /**
     * Volatile, so a value set on the pool thread is seen by the caller's thread.
     */
    private volatile V resultValue;
    private volatile ExecutionException resultException;

    public EjbFutureTask(EjbAsyncTask<V> asyncTask) {
        super(asyncTask);
        this.asyncTask = asyncTask;
    }

    public EjbAsyncTask<V> getEjbAsyncTask() {
        return asyncTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Without an invocation the bean method has not started, and a plain cancel keeps it from
        // running. Once it has started, the future is never cancelled and false is returned;
        // cancel(true) only raises the flag, without an interrupt.
        EJBInvocation inv = asyncTask.inv;
        if (inv == null)
            return super.cancel(false);
        if (mayInterruptIfRunning)
            inv.wasCancelCalled = true;
        return false;
    }

    /**
     * The task's call() already wraps a failure in an ExecutionException; that one is thrown
     * rather than a second wrapper around it.
     */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        try {
            return super.get();
        } catch (ExecutionException ex) {
            throw unwrap(ex);
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        try {
            return super.get(timeout, unit);
        } catch (ExecutionException ex) {
            throw unwrap(ex);
        }
    }

    private static ExecutionException unwrap(ExecutionException ex) {
        // ExecutionException(ExecutionException(e)) gives the inner one; any other cause returns
        // ex unchanged.
        return (ex.getCause() instanceof ExecutionException) ? (ExecutionException) ex.getCause() : ex;
    }

    public V getResultValue() {
        return resultValue;
    }

    public void setResultValue(V value) {
        resultValue = value;
    }

    public ExecutionException getResultException() {
        return resultException;
    }

    public void setResultException(ExecutionException ex) {
        resultException = ex;
    }
}
