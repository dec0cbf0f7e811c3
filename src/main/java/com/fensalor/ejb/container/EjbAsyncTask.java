/*
 * The Callable that an EjbFutureTask runs to perform one asynchronous EJB call; initialize must be
 * called first with the future, component, method and arguments. call brackets the work with
 * comp.preInvoke and comp.postInvoke and publishes the current invocation, waking threads waiting
 * on this object. It runs the method through the container's interceptor path when the model says
 * it is intercepted, or by reflection otherwise. Finally it stores the result or the exception on
 * the future task.
 */
package com.fensalor.ejb.container;

import com.fensalor.invocation.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class EjbAsyncTask<V> implements Callable<V> {

    protected EjbFutureTask<V> ejbFutureTask;
    protected Component comp;
    protected MethodDesc method;
    /**
     * Set inside call after preInvoke; volatile so other threads waiting on this object's monitor
     * see it once notified.
     */
    protected volatile EJBInvocation inv;
    protected Object[] args;

    public void initialize(EjbFutureTask<V> ejbFutureTask,
                           Component comp,
                           MethodDesc method,
                           Object[] args)
    {
        this.ejbFutureTask = ejbFutureTask;
        this.comp = comp;
        this.method = method;
        this.args = args;
    }

    @Override
    public final V call() throws Exception {
        Throwable ex = null;
        V result = null;
        try {
            // Obtain a context for the invocation
            Context ctx = comp.preInvoke(method);
            Object ejb = ctx.getEJB();

            inv = (EJBInvocation)InvocationContext.currentInvocation();
            // notifyAll may only be called while holding this object's monitor, hence the
            // synchronized block.
            synchronized(this)
            {
                // Wake up any thread that is waiting for inv to be set
                notifyAll();
            }

            // Links the running invocation to its future so the container can reach the future
            // during the call.
            inv.futureTask = ejbFutureTask;

            Object result1 = null;
            if ( comp.getContainer().getEJBModel().isMethodIntercepted(method.getEjbMethod())) 
                result1 = comp.getContainer().invokeEjbMethod(ctx, method, args);
            else
                result1 = method.getEjbMethod().invoke(ejb, args);

            // A Future returned by the bean method is resolved here, so the client's future yields
            // the value rather than a nested Future.
            if (result1 instanceof Future)
                result = (V) ((Future)result1).get();
            else
                result = (V) result1;
        } catch (Throwable t) {
            ex = t;
        }

        // Reflective invoke wraps the bean's own exception; unwrapping lets postInvoke see the
        // real cause.
        if (ex instanceof InvocationTargetException)
            ex = ((InvocationTargetException)ex).getTargetException();


        // postInvoke returns the exception to report, if any
        if ((ex = comp.postInvoke(ex)) != null)
        {
            ExecutionException ee = new ExecutionException(ex);
            ejbFutureTask.setResultException(ee);
            throw ee;
        }

        ejbFutureTask.setResultValue(result);
        return result;
    }
}
