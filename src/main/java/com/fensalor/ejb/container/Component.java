/*
 * Represents one bean object inside a Container and holds its client views: the constructor asks
 * the container for servant ties and local, local-bean and web-service objects, remote stubs and
 * the business proxy are built on first request, and destroy drops them all. Calls run through
 * invoke or invokeCreate, which enter an EJBInvocation in InvocationContext and start transaction
 * handling in preInvoke or preCreate, let the container run the bean method, then finish in
 * postInvoke. postCreate and postInvoke read the current invocation from InvocationContext, so
 * they only work on the thread where the matching pre step ran.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.util.StringManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.rmi.PortableRemoteObject;

import org.omg.PortableServer.Servant;

public abstract class Component {

    protected final Container container;
    private Servant ejbObjectTie;
    private EJBObject ejbObjectStub;
    private EJBLocalObjectImpl ejbLocalObject;
    private Servant bizObjectTie;
    private EJBObjectAdapter bizObjectStub;
    private Object bizObjectProxy;
    private EJBLocalObjectProxy bizLocalObject;
    private EJBLocalBeanProxy localBeanProxy;
    private Object localBeanObject;
    private Object webServiceBeanObject;

    static StringManager sm = StringManager.getManager();

    protected Component(Container c) {
        container = c;
        ejbObjectTie = container.createEJBObjectTie(this);
        ejbLocalObject = container.createEJBLocalObject(this);
        bizObjectTie = container.createBusinessObjectTie(this);
        bizLocalObject = container.createBusinessLocalObject(this);
        localBeanObject = container.createLocalBeanObject(this);
        webServiceBeanObject = container.createWebServiceBeanObject(this);
    }

    public final Container getContainer()
    {
	return container;
    }

    protected synchronized void destroy() {
	ejbObjectTie = null;
	ejbObjectStub = null;
	ejbLocalObject = null;
	bizObjectTie = null;
	bizObjectStub = null;
	bizObjectProxy = null;
	bizLocalObject = null;
	localBeanProxy = null;
	localBeanObject = null;
	webServiceBeanObject = null;
    }

    protected abstract byte[] getObjectId();

    // Session object ids carry a one-byte prefix telling the object kind.
    private byte[] getObjectId(byte prefix) {
	byte[] key = getObjectId();
	// For a session bean with a 4-byte key the id is 5 bytes, the prefix at index 0 and the key at
	// indexes 1 to 4; for other bean kinds the key comes back unchanged and the prefix is ignored.
	if (container.isSession()) {
	    byte[] oid = new byte[key.length + 1];
	    oid[0] = prefix;
	    System.arraycopy(key, 0, oid, 1, key.length);
	    return oid;
	} else {
	    return key;
	}
    }

    public final Servant getEJBObjectTie() {
	return ejbObjectTie;
    }

    /**
     * Synchronized so the stub is built and cached at most once; the remote prefix keeps this id
     * apart from the business one for session beans. When the tie is null, as after destroy, no
     * stub is built and null is returned.
     */
    public final synchronized EJBObject getEJBObject() throws RemoteException {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else if (ejbObjectStub == null && ejbObjectTie != null) {
	    byte[] oid = getObjectId(ObjectKey.OID_REMOTE);
	    Object objRef = container.createStub(ejbObjectTie, oid);
	    Class remoteClass = container.getRemoteInterfaceClass();
	    ejbObjectStub = (EJBObject) PortableRemoteObject.narrow(objRef, remoteClass);
	}
	return ejbObjectStub;
    }

    public final Servant getBusinessObjectTie() {
	return bizObjectTie;
    }

    /**
     * Same locked, lazy pattern as getEJBObject, but with the business prefix and narrowed to the
     * model's business remote adapter class.
     */
    public final synchronized EJBObjectAdapter getBusinessObject() throws RemoteException {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else if (bizObjectStub == null && bizObjectTie != null) {
	    byte[] oid = getObjectId(ObjectKey.OID_BUSINESS);
	    Object objRef = container.createStub(bizObjectTie, oid);
	    Class adapterClass = container.getEJBModel().getBusinessRemoteAdapterClass();
	    bizObjectStub = (EJBObjectAdapter) PortableRemoteObject.narrow(objRef, adapterClass);
	}
	return bizObjectStub;
    }

    /**
     * Caches the first result. On a miss it builds the business stub in a privileged action with
     * the context class loader switched to the container's loader and restored in finally; without
     * a business remote proxy class the stub itself is returned.
     */
    public final Object getBusinessObjectProxy() {
	if (bizObjectProxy != null) {
	    return bizObjectProxy;
	}
	final EJBModel model = container.getEJBModel();
	final ClassLoader loader = container.getClassLoader();
	try {
	    bizObjectProxy = AccessController.doPrivileged(
		new PrivilegedExceptionAction<Object>() {
		    public Object run() throws Exception {
			ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(loader);
			try {
			    EJBObjectAdapter bizObject = getBusinessObject();
			    Class proxyClass = model.getBusinessRemoteProxyClass();
			    if (proxyClass == null) {
				return bizObject;
			    }
			    EJBObjectProxy proxy = (EJBObjectProxy) proxyClass.newInstance();
			    proxy._setTarget(bizObject);
		            return proxy;
			} finally {
			    Thread.currentThread().setContextClassLoader(oldLoader);
			}
		    }
		}
	    );
	} catch (PrivilegedActionException ex) {
	    // A runtime exception from the action is rethrown unchanged; a checked one, such as a
	    // RemoteException from getBusinessObject, is wrapped in EJBException.
	    Exception cause = ex.getException();
	    if (cause instanceof RuntimeException) {
		throw (RuntimeException) cause;
	    }
	    throw new EJBException(ex.getException());
	}
	return bizObjectProxy;
    }

    public final EJBLocalObject getEJBLocalObject() {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else {
	    return ejbLocalObject;
	}
    }

    /**
     * Unlike the other accessors this does not check isExists.
     */
    public final EJBLocalBeanProxy getLocalBeanProxy() {
	if (localBeanProxy == null) {
	    localBeanProxy = new EJBLocalBeanProxy(this);
	}
	return localBeanProxy;
    }

    public final Object getLocalBeanObject() {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else {
	    return localBeanObject;
	}
    }

    public final Object getWebServiceBeanObject() {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else {
	    return webServiceBeanObject;
	}
    }

    public final EJBLocalObjectProxy getBusinessLocalObject() {
	if (!isExists()) {
	    throw new IllegalStateException("Object not exists");
	} else {
	    return bizLocalObject;
	}
    }

    /**
     * Returns null for null, Object or Serializable without consulting any view. An interface is
     * matched first against the business local object, then against the remote business proxy; a
     * class only against the local bean object. Example: an interface implemented by both the
     * local object and the proxy yields the local object. When isExists is false,
     * getBusinessLocalObject or getLocalBeanObject throws IllegalStateException.
     */
    public final <T> T getBusinessObject(Class<T> businessInterface) {
	if (businessInterface == null || businessInterface == Object.class ||
		businessInterface == Serializable.class) {
	    return null;
	} else if (businessInterface.isInterface()) {
	    Object local = getBusinessLocalObject();
	    if (local != null && businessInterface.isAssignableFrom(local.getClass())) {
		return (T) local;
	    }
	    Object proxy = getBusinessObjectProxy();
	    if (proxy != null && businessInterface.isAssignableFrom(proxy.getClass())) {
		return (T) proxy;
	    }
	} else {
	    Object localBean = getLocalBeanObject();
	    if (localBean != null && businessInterface.isAssignableFrom(localBean.getClass())) {
		return (T) localBean;
	    }
	}
	return null;
    }

    /**
     * Returning null here means two components of one container that both keep this default
     * compare equal.
     */
    public Object getKey() {
	return null;
    }

    public abstract boolean isExists();

    public boolean isRemoved() {
	return false;
    }

    /**
     * Equal only when both share the same container instance and their keys are both null or
     * equal.
     */
    public boolean equals(Component other) {
	if (other == this) {
	    return true;
	} else if (other == null) {
	    return false;
	} else if (container != other.container) {
	    return false;
	}
	Object thisKey = this.getKey();
	Object otherKey = other.getKey();
	if (thisKey == null) {
	    return otherKey == null;
	}
	return thisKey.equals(otherKey);
    }

    public boolean equals(Object obj) {
	if (obj instanceof Component) {
	    return equals((Component) obj);
	} else {
	    return false;
	}
    }

    public abstract boolean isIdentical(Object unwrappedTarget) throws RemoteException;

    /**
     * The create count rises before any work, so a create that later fails is still counted.
     * invokeType becomes MID_EJBCREATE only after preInvokeTx succeeds; a CreateException is
     * wrapped with false as the second argument, any other throwable with the one-argument form.
     */
    public final Context preCreate(MethodDesc method) throws PreInvokeException
    {
	EJBStats stats = container.getStats();
	stats.addCreateCount();

	try {
	    EJBInvocation inv = new EJBInvocation(container, null, this, method);
	    InvocationContext.enter(inv);
	    Context ctx = container.createContext(inv);
	    assert inv.context == ctx;
	    container.preInvokeTx(inv);
	    inv.invokeType = MethodOp.MID_EJBCREATE;
	    return ctx;
	} catch (CreateException ex) {
	    throw new PreInvokeException(ex, false);
	} catch (Throwable ex) {
	    throw new PreInvokeException(ex);
	}
    }

    /**
     * Hands the key to the container, then marks the invocation as in post-create; invokeCreate
     * passes a null key.
     */
    public final void postCreate(Object key) throws CreateException, EJBException
    {
	EJBInvocation inv = (EJBInvocation) InvocationContext.currentInvocation();
	container.postCreateEJB(inv, key);
	inv.invokeType = MethodOp.MID_EJBPOSTCREATE;
    }

    /**
     * Uses getContext where preCreate asks for a new context. Remove methods add to the remove
     * count and are asserted not to run on stateless or singleton session containers. A
     * RemoveException is wrapped with false for a remove method and true otherwise.
     */
    public final Context preInvoke(MethodDesc method)
	throws PreInvokeException
    {
	try {
	    EJBInvocation inv = new EJBInvocation(container, null, this, method);
	    InvocationContext.enter(inv);
	    Context ctx = container.getContext(inv);
	    assert inv.context == ctx;

	    EJBStats stats = container.getStats();
	    if (method.isRemove()) {
		assert (!container.isStatelessSession && !container.isSingletonSession);
		stats.addRemoveCount();
	    } else {
		stats.addInvokeCount();
	    }

	    container.preInvokeTx(inv);
	    inv.invokeType = method.getInvokeType();
	    return ctx;
	} catch (RemoveException ex) {
	    throw new PreInvokeException(ex, !method.isRemove());
	} catch (Throwable ex) {
	    throw new PreInvokeException(ex);
	}
    }

    /**
     * For a remove method the bean is removed first and any failure there replaces the exception
     * passed in; postInvokeTx may replace it again. Resources and context are released only if the
     * invocation got a context, and callers throw whatever leave returns when it is not null.
     */
    public final Throwable postInvoke(Throwable ex)
    {
	EJBInvocation inv = null;
	inv = (EJBInvocation) InvocationContext.currentInvocation();

	if (inv.method.isRemove()) {
	    try {
		container.removeEJB(inv, ex);
	    } catch (Throwable t) {
		ex = t;
	    }
	}

	ex = container.postInvokeTx(inv, ex);
	if (inv.context != null) {
	    InvocationContext.releaseResources(inv.context);
	    container.releaseContext(inv);
	}
	return InvocationContext.leave(ex);
    }

    /**
     * postInvoke runs even when preInvoke failed. An InvocationTargetException is unwrapped so the
     * caller sees the bean method's own exception, not the reflection wrapper.
     */
    public final Object invoke(MethodDesc md, Object[] args) throws Throwable
    {
	Throwable ex = null;
	Object result = null;

	try {
	    Context ctx = preInvoke(md);
	    result = container.invokeEjbMethod(ctx, md, args);
	} catch (InvocationTargetException t) {
	    ex = t.getTargetException();
	} catch (Throwable t) {
	    ex = t;
	}
        
	if ((ex = postInvoke(ex)) != null)
	    throw ex;
	return result;
    }

    /**
     * postCreate sits inside the same try as the create call, so its failure is also handed to
     * postInvoke.
     */
    public final Object invokeCreate(MethodDesc md, Object[] args) throws Throwable
    {
	Throwable ex = null;
	Object result = null;

	try {
	    Context ctx = preCreate(md);
	    result = container.invokeEjbMethod(ctx, md, args);
	    postCreate(null);
	} catch (InvocationTargetException t) {
	    ex = t.getTargetException();
	} catch (Throwable t) {
	    ex = t;
	}
        
	if ((ex = postInvoke(ex)) != null)
	    throw ex;
	return result;
    }
}
