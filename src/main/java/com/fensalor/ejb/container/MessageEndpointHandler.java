/*
 * Handles every call on an endpoint proxy, routing Object methods, MessageEndpoint methods and
 * listener methods to separate paths. A delivery is either a single listener call, wrapped here in
 * the container's preInvoke and postInvoke, or a beforeDelivery, listener call and afterDelivery
 * sequence on one thread. In the sequence, the lock and the flags carry state across the three
 * calls. The lock admits one delivery at a time, and a second thread gets an exception instead of
 * waiting.
 */
package com.fensalor.ejb.container;

import com.fensalor.invocation.Resource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.EJBException;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class MessageEndpointHandler implements InvocationHandler {
    private MessageDrivenContainer container;
    private Resource resource;
    /**
     * True between beforeDelivery and afterDelivery.
     */
    private boolean beforeDeliveryCalled;
    /**
     * True while postInvoke is still owed for the current delivery.
     */
    private boolean preInvokeCalled;
    /**
     * Failure from preInvoke or the listener call, kept during the bracketed sequence until
     * afterDelivery passes it to postInvoke.
     */
    private Throwable deliveryException;
    private ReentrantLock lock = new ReentrantLock();

    public MessageEndpointHandler(MessageDrivenContainer container, Resource resource) {
	this.container = container;
	this.resource = resource;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	Class methodClass = method.getDeclaringClass();
	Object returnValue = null;
	if (methodClass == Object.class)
	    returnValue = invokeJavaObjectMethod(method, args);
	else if (methodClass == MessageEndpoint.class)
	    returnValue = invokeMessageEndpointMethod(method, args);
	else
	    returnValue = invokeMessageListenerMethod(method, args);
	return returnValue;
    }

    private Object invokeMessageEndpointMethod(Method method, Object[] args)
			throws Throwable {
	String methodName = method.getName();
	if (methodName.equals("beforeDelivery"))
	    beforeDelivery((Method)args[0]);
	else if (methodName.equals("afterDelivery"))
	    afterDelivery();
	else if (methodName.equals("release"))
	    release();
	return null;
    }

    private void beforeDelivery(Method method)
			throws NoSuchMethodException, ResourceException {
	// The lock stays held after this returns and is released by afterDelivery; because it is
	// reentrant, the listener call on the same thread can still take it.
	if (!lock.tryLock())
	    throw new javax.resource.spi.IllegalStateException("Message delivery is in-progress");
	if (beforeDeliveryCalled) {
	    lock.unlock();
	    throw new javax.resource.spi.IllegalStateException("beforeDelivery already called");
	}
	beforeDeliveryCalled = true;
	try {
	    MethodDesc md = container.getMethodDesc(method);
	    // Set before preInvoke so that afterDelivery still calls postInvoke when preInvoke fails
	    // after entering the invocation.
	    preInvokeCalled = true;
	    container.preInvoke(md, resource);
	} catch (NoSuchMethodException ex) {
	    beforeDeliveryCalled = false;
	    lock.unlock();
	    throw ex;
	} catch (Throwable ex) {
	    deliveryException = ex;
	}
    }

    private void afterDelivery() throws ResourceException {
	// Only the thread that called beforeDelivery may finish; the unlock in finally drops the hold
	// taken there.
	if (!lock.isHeldByCurrentThread() || !beforeDeliveryCalled)
	    throw new javax.resource.spi.IllegalStateException("beforeDelivery was not called");
	try {
	    beforeDeliveryCalled = false;
	    Throwable exception = deliveryException;
	    deliveryException = null;
	    if (preInvokeCalled) {
		preInvokeCalled = false;
		container.postInvoke(exception, resource);
	    }
	} finally {
	    lock.unlock();
	}
    }

    private void release() {
	if (!lock.tryLock())
	    throw new IllegalStateException("Message delivery is in-progress");
	try {
	    // Release during a bracketed delivery marks an active transaction rollback-only and then
	    // finishes the delivery. The lock is held twice here, and afterDelivery and the finally
	    // block each drop one hold.
	    if (beforeDeliveryCalled) {
		try {
		    TransactionManager tm = container.getTransactionManager();
		    if (tm.getStatus() != Status.STATUS_NO_TRANSACTION)
			tm.setRollbackOnly();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		try {
		    afterDelivery();
		} catch (ResourceException ex) {
		}
	    }
	} finally {
	    lock.unlock();
	}
    }

    private Object invokeMessageListenerMethod(Method method, Object[] args)
			throws Throwable {
	if (!lock.tryLock())
	    throw new EJBException("Message delivery is in-progress");
	Object result = null;
	Throwable exception = null;
	try {
	    // In the bracketed sequence, a stored preInvoke failure skips delivery and is thrown here;
	    // otherwise this call does its own preInvoke.
	    if (beforeDeliveryCalled) {
		exception = deliveryException;
	    } else {
		MethodDesc md = container.getMethodDesc(method);
		preInvokeCalled = true;
		container.preInvoke(md, resource);
	    }
	    if (preInvokeCalled && exception == null)
		result = container.deliverMessage(args);
	} catch (Throwable ex) {
	    // A failure before preInvoke, such as an unknown method, is wrapped in PreInvokeException
	    // so it is mapped like a preInvoke failure.
	    if (preInvokeCalled)
		exception = ex;
	    else
		exception = new PreInvokeException(ex);
	} finally {
	    try {
		// In the bracketed sequence, the outcome is kept for afterDelivery and also thrown below;
		// for a single call, postInvoke runs now and its result is what gets thrown.
		if (beforeDeliveryCalled)
		    deliveryException = exception;
		else if (preInvokeCalled) {
		    preInvokeCalled = false;
		    exception = container.postInvoke(exception, resource);
		}
	    } finally {
		lock.unlock();
	    }
	}
	// Exceptions are mapped for the provider. A PreInvokeException is unwrapped, and its exception
	// is wrapped in EJBException unless it already is one or is an Error. RuntimeExceptions are
	// wrapped, while EJBExceptions, Errors and checked exceptions pass unchanged. For example, a
	// listener NullPointerException that postInvoke returns unchanged is thrown as an
	// EJBException.
	if (exception != null) {
	    if (exception instanceof PreInvokeException) {
		Throwable nested = ((PreInvokeException)exception).getNested();
		if (nested instanceof EJBException)
		    throw nested;
		if (nested instanceof Exception)
		    throw new EJBException((Exception)nested);
		throw nested;
	    }
	    if (exception instanceof EJBException)
		throw exception;
	    if (exception instanceof RuntimeException)
		throw new EJBException((RuntimeException)exception);
	    throw exception;
	}
	return result;
    }

    private Object invokeJavaObjectMethod(Method method, Object[] args)
			throws Throwable {
	String methodName = method.getName();
	if (methodName.equals("equals")) {
	    Object obj = args[0];
	    if (obj == null)
		return false;
	    // A proxy argument is compared by its handler, so two endpoint proxies are equal only when
	    // they share a handler; Object methods other than equals, hashCode and toString return
	    // null.
	    obj = Proxy.isProxyClass(obj.getClass()) ? Proxy.getInvocationHandler(obj) : obj;
	    return this.equals(obj);
	} else if (methodName.equals("hashCode")) {
	    return this.hashCode();
	} else if (methodName.equals("toString")) {
	    return this.toString();
	}
	return null;
    }
}
