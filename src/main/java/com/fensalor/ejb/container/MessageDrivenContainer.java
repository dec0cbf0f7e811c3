/*
 * Runs message-driven beans. It activates a message endpoint with a matching message provider once
 * the server is running. It then brackets each delivered message with preInvoke, deliverMessage
 * and postInvoke, which must run in that order on one thread, because preInvoke leaves the
 * invocation and the saved class loader current for the other two. Bean instances come from a
 * pool, and a semaphore sized to the instance pool caps how many are in use at once. Timer
 * callbacks take the same preInvoke and postInvoke path.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.connector.inflow.MessageProvider;
import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.invocation.Resource;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.MessageListener;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * MessageDrivenContainer, the ejb container for MessageDrivenBean.
 */
public final class MessageDrivenContainer extends Container implements NotificationListener {

    private Class msgListenerType;
    private MessageProvider msgProvider;
    /**
     * Handle returned by the provider's endpointActivation and passed back on deactivation; -1
     * until activation.
     */
    private int activationId=-1;
    /**
     * Descriptors per listener method, filled lazily by getMethodDesc.
     */
    private Map<Method,MethodDesc> ejbMethods = Utils.newMap();
    /**
     * Current permit total of the semaphore, kept so setInstancePoolSize can compute how many
     * permits to add or take away.
     */
    private AtomicInteger maxActiveEJBs;
    private Semaphore semaphore;
    private MessageDrivenBeanStats stats = new MessageDrivenBeanStats();

    void init(EJBManager manager, EJBModel model) throws Exception {
	super.init(manager, model);
	String messingType = ((MessageDrivenBeanModel)model).getMessagingType();
	// With no messaging type in the model, the endpoints implement javax.jms.MessageListener;
	// otherwise the named type is loaded through the container's class loader.
	if (messingType == null)
	    msgListenerType = MessageListener.class;
	else
	    msgListenerType = getClassLoader().loadClass(messingType);
	// The permit count and its record both start at the instance pool size, so that many bean
	// instances can be in use at once.
	int poolSize = getInstancePoolSize();
	maxActiveEJBs = new AtomicInteger(poolSize);
	semaphore = new Semaphore(poolSize);
    }

    public void start() throws Exception {
	super.start();
	MBeanServer mbs = Config.getMBeanServer();
	// If the server is not yet running, activation is deferred to handleNotification, which waits
	// for the running notification.
	Integer state = (Integer)mbs.getAttribute(J2EEServer.OBJECT_NAME, "State");
	// 4 = server running
	if (state.intValue() == 4)
	    startListener();
	else
	    mbs.addNotificationListener(J2EEServer.OBJECT_NAME, this, null, null);
    }

    public void handleNotification(Notification notification, Object handback) {
	String type = notification.getType();
	// Only the running notification matters. After trying to start the listener, the container
	// unregisters whether or not activation succeeded, and a failure is only logged.
	if (type.equals("j2ee.state.running")) {
	    try {
		startListener();
	    } catch (ResourceException ex) {
		log.error("Failed to start message listener", ex);
	    }
	    try {
		MBeanServer mbs = Config.getMBeanServer();
		mbs.removeNotificationListener(J2EEServer.OBJECT_NAME, this);
	    } catch (InstanceNotFoundException ex) {
	    } catch (ListenerNotFoundException ex) {
	    }
	}
    }

    private void startListener() throws ResourceException {
	MessageDrivenBeanModel mdb = (MessageDrivenBeanModel)model;
	String moduleId = mdb.getResourceAdapterModule();
	Class listenerType = getMessageListenerType();
	msgProvider = matchMessageProvider(moduleId, listenerType);
	// Without a provider, no endpoint is activated, and the exception reaches start or is logged
	// by handleNotification.
	if (msgProvider == null)
	    throw new ResourceException("No message provider found used to activate message endpoint");
	MessageEndpointFactory factory = new MessageEndpointFactoryImpl(this);
	// The provider uses the factory to create endpoint proxies, and the returned id is kept for
	// endpointDeactivation in stop.
	activationId = msgProvider.endpointActivation(factory, mdb);
    }

    private MessageProvider matchMessageProvider(String providerId, Class listenerType) {
	J2EEApplication app = getApplication();
	MessageProviderRegistry mpr = MessageProviderRegistry.getInstance();
	if (providerId != null) {
	    // An unqualified id is first tried under the application name, then as given: for example,
	    // id jmsra in application shop is looked up as shop:jmsra and then as jmsra. A qualified
	    // id is tried only as given, and once an id is named, no other candidates are tried.
	    if (providerId.indexOf(':') == -1) {
		MessageProvider provider = mpr.matchMessageProvider(app.getName()+":"+providerId,listenerType);
		if (provider != null) {
		    return provider;
		}
	    }
	    MessageProvider provider = mpr.matchMessageProvider(providerId, listenerType);
	    if (provider != null) {
		return provider;
	    }
	    return null;
	}
	@SuppressWarnings("unchecked")
    J2EEModule[] modules = app.getModuleList();
	// With no id, each resource adapter module of the application is tried in list order, keyed as
	// application:module.
	for (J2EEModule module : modules) {
	    if (module.getModuleType() != ModuleType.RAR)
		continue;
	    String moduleId = app.getName()+":"+module.getName();
	    MessageProvider provider = mpr.matchMessageProvider(moduleId,listenerType);
	    if (provider != null) {
		return provider;
	    }
	}
	// JMS listeners then try the provider registered under :jms, and the last fallback is a lookup
	// with a null id.
	if (listenerType == MessageListener.class) {
	    MessageProvider provider = mpr.matchMessageProvider(":jms", listenerType);
	    if (provider != null) {
		return provider;
	    }
	}
	return mpr.matchMessageProvider(null, listenerType);
    }

    public void stop() {
	// Deactivates only if activation happened; clearing the field makes a second stop skip this
	// step.
	if (msgProvider != null) {
	    msgProvider.endpointDeactivation(activationId);
	    msgProvider = null;
	}
	try {
	    // Removes the notification listener in case the server never reached running; the
	    // not-found exceptions are expected when it was already removed.
	    Config.getMBeanServer().removeNotificationListener(J2EEServer.OBJECT_NAME, this);
	} catch (InstanceNotFoundException ex) {
	} catch (ListenerNotFoundException ex) {
	}
	super.stop();
    }

    public Class getMessageListenerType() {
	return msgListenerType;
    }

    public MethodDesc getMethodDesc(Method method) throws NoSuchMethodException {
	MethodDesc md = ejbMethods.get(method);
	if (md == null) {
	    md = createMethodDesc(method);
	    ejbMethods.put(method, md);
	}
	return md;
    }

    private MethodDesc createMethodDesc(Method method) throws NoSuchMethodException {
	// The listener method is resolved to the bean class's public method with the same name and
	// parameters; a bean without one gives NoSuchMethodException.
	Method ejbMethod = ejbClass.getMethod(method.getName(), method.getParameterTypes());
	int txAttr;
	// Bean-managed transactions always get attribute 1. Otherwise the model's setting is used,
	// with 3 when none is declared, which the endpoint factory's isDeliveryTransacted counts as
	// transacted.
	if (model.isBeanManagedTx())
	    txAttr = 1;
	else {
	    MethodTran mt = model.findMethodTransaction(ejbMethod, 0);
	    if (mt != null)
		txAttr = mt.getTxAttr();
	    else
		txAttr = 3;
	}
	MethodDesc md = new MethodDesc(method, ejbMethod, 515);
	md.setTxAttr(txAttr);
	md.setUnchecked();
	return md;
    }

    public EJBStats getStats() {
	return stats;
    }

    /**
     * Resizes the cap by releasing or acquiring the difference in permits. For example, going from
     * 10 to 6 acquires 4 permits, blocking until four active beans are given back, while going
     * from 6 to 10 releases 4. A negative size means DEFAULT_INSTANCE_POOL_SIZE here, while the
     * superclass gets the raw value.
     */
    public void setInstancePoolSize(int newSize) {
	super.setInstancePoolSize(newSize);
	if (newSize < 0)
	    newSize = DEFAULT_INSTANCE_POOL_SIZE;
	int oldSize = maxActiveEJBs.getAndSet(newSize);
	if (newSize > oldSize) {
	    for (; newSize > oldSize; newSize--)
		semaphore.release();
	} else if (newSize < oldSize) {
	    for (; newSize < oldSize; newSize++)
		semaphore.acquireUninterruptibly();
	}
    }

    /**
     * Allowed operation bits, indexed by method id.
     */
    private static final int validCall[] = {
	0,
	512,
	656,
	656,
	656,
	0,
	0,
	0,
	0,
	1016,
	0,
	1016,
	0,
	0,
	0,
    };

    public void checkAccess(int mid, int op) {
	// Throws IllegalStateException when the table entry for method id mid shares no bit with op.
	if ((validCall[mid] & op) == 0)
	    throw new IllegalStateException("Operation not allowed");
    }

    public Context getContext(EJBInvocation inv) {
	// A permit is taken before anything else and blocks while the pool-size limit is reached; the
	// failure path below gives it back.
	incrementActiveEJBs();
	// A pooled instance is reused as it is, with none of the creation steps run again.
	MessageDrivenContextImpl ctx = (MessageDrivenContextImpl)getPooledContext();
	if (ctx != null) {
	    ctx.state = Context.INVOKING;
	    inv.context = ctx;
	    return ctx;
	}
	try {
        // invokeType is moved through the constructor, setContext and ejbCreate phases, so the
        // invocation records which step is running.
        inv.invokeType = MethodOp.MID_CONSTRUCTOR;
        CDIInjectionContext cdiInjectionContext = null;
        Object ejb;
        J2EEApplication app = model.getModule().getApplication();
	    // With CDI support, the instance comes from a CDI injection context. That context is kept
	    // on the bean context and performs its own injection after the environment resources are
	    // injected.
	    if (app.isSupportCDI()) {
		cdiInjectionContext = CDIService.createCDIInjectionContext(model);
		ejb = cdiInjectionContext.getInstance();
        } else {
            ejb = ejbClass.newInstance();
        }
	    ctx = new MessageDrivenContextImpl(this, ejb);
        ctx.setCDIInjectionContext(cdiInjectionContext);
	    inv.context = ctx;
	    inv.invokeType = MethodOp.MID_SETCONTEXT;
	    if (ejb instanceof MessageDrivenBean) {
		((MessageDrivenBean)ejb).setMessageDrivenContext(ctx);
	    }
	    model.getEnvContext().injectResources(ejb, ctx);
        if (app.isSupportCDI()) {
            cdiInjectionContext.inject();
        }
	    initializeInterceptors(ctx);
	    inv.invokeType = MethodOp.MID_EJBCREATE;
	    // Runs the creation lifecycle callbacks (index 0) only after the interceptors are set up.
	    invokeCallbacks(ctx, 0);
	} catch (Throwable ex) {
	    // On failure, the permit is returned and a partly built context is destroyed. Runtime
	    // exceptions and errors pass through unchanged, while checked exceptions are wrapped in
	    // EJBException.
	    decrementActiveEJBs();
	    if (ctx != null) {
		ctx.state = Context.DESTROYED;
		InvocationContext.closeResources(ctx);
		ctx.destroyBean();
	    }
	    if (ex instanceof RuntimeException)
		throw (RuntimeException)ex;
	    if (ex instanceof Error)
		throw (Error)ex;
	    throw new EJBException("Error creating message-driven bean", (Exception)ex);
	}
	// The counts change only for newly created instances, not for pooled reuse.
	stats.addCreateCount();
	stats.addMethodReadyCount();
	ctx.state = Context.INVOKING;
	return ctx;
    }

    void releaseContext(EJBInvocation inv) {
	// A destroyed context is neither pooled nor given a permit back here; discardEJB already
	// released its permit, so the permit is returned once.
	if (inv.context.state != Context.DESTROYED) {
	    addPooledContext(inv.context);
	    decrementActiveEJBs();
	}
    }

    void discardEJB(Context context) {
	MessageDrivenContextImpl ctx= (MessageDrivenContextImpl)context;
	// The DESTROYED check makes a repeated discard a no-op.
	if (ctx.state != Context.DESTROYED) {
	    stats.removeMethodReadyCount();
	    stats.addDiscardCount();
	    ctx.state = Context.DESTROYED;
	    decrementActiveEJBs();
	    InvocationContext.closeResources(ctx);
	    ctx.destroyBean();
	}
    }

    protected void destroyPooledContext(Context context) {
	MessageDrivenContextImpl ctx= (MessageDrivenContextImpl)context;
	if (ctx.state == Context.DESTROYED)
	    return;
	stats.removeMethodReadyCount();
	stats.addRemoveCount();
	// The state is set to DESTROYED before the callbacks, so a later call returns early. Callback
	// errors are only logged, and the finally block always closes resources, leaves the invocation
	// and destroys the bean.
	ctx.state = Context.DESTROYED;
	try {
	    // The removal callbacks (index 1) run inside a fresh invocation, so they have a current
	    // invocation context.
	    EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
	    InvocationContext.enter(inv);
	    inv.invokeType = MethodOp.MID_EJBREMOVE;
	    invokeCallbacks(ctx, 1);
	} catch (Throwable ex) {
	    log.error("Error removing message-driven bean", ex);
	} finally {
	    InvocationContext.closeResources(ctx);
	    InvocationContext.leave(null);
	    ctx.destroyBean();
	}
    }

    private void incrementActiveEJBs() {
	try {
	    semaphore.acquire();
	} catch (InterruptedException ex) {
	    // Interruption while waiting for a permit surfaces as EJBException, with no permit held.
	    throw new EJBException(ex);
	}
    }

    private void decrementActiveEJBs() {
	semaphore.release();
    }

    /**
     * Holds the thread's context class loader from preInvoke until postInvoke on the same thread.
     */
    private static ThreadLocal<ClassLoader> loaderHold = new ThreadLocal<ClassLoader>();

    public Context preInvoke(MethodDesc method, Resource resource) throws PreInvokeException {
    	final Thread currentThread = Thread.currentThread();
    	// Switches the thread's context class loader to the container's; with a security manager,
    	// the switch runs in a privileged block.
    	if (System.getSecurityManager() == null) {
    		loaderHold.set(currentThread.getContextClassLoader());
    		currentThread.setContextClassLoader(loader);
        } else {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                	loaderHold.set(currentThread.getContextClassLoader());
            		currentThread.setContextClassLoader(MessageDrivenContainer.this.getClassLoader());
                    return null;
                }
            });
        }
	    stats.addInvokeCount();
        try {
            EJBInvocation inv = new EJBInvocation(this, null, null, method);
            InvocationContext.enter(inv);
            Context ctx = getContext(inv);
            // The delivery's resource is registered only when no transaction is already active on
            // the thread.
            if (resource != null && !isTxImported()) {
    		    InvocationContext.registerResource(resource);
            }
            preInvokeTx(inv);
            inv.invokeType = MethodOp.MID_BUSINESS;
            return ctx;
        } catch (Throwable ex) {
        	// Any failure, including one from getContext, is wrapped in PreInvokeException. The
        	// invocation entered above stays current, and the endpoint handler and callEjbTimeout
        	// still call postInvoke afterwards.
        	throw new PreInvokeException(ex);
        }
    }

    public Throwable postInvoke(Throwable ex, Resource resource) {
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
        // The transaction is completed first, possibly replacing ex. Only then is the resource
        // unregistered, the context's resources released and the context returned to the pool.
        ex = postInvokeTx(inv, ex);
        if (resource != null)
    	    InvocationContext.unregisterResource(resource);
        // The context is null when preInvoke failed before a bean was obtained.
        if (inv.context != null) {
    	    InvocationContext.releaseResources(inv.context);
    	    releaseContext(inv);
        }
        // Hands the class loader saved by preInvoke to the superclass postinvoke.
        super.postinvoke(null, null, null, loaderHold.get(), null);
        return InvocationContext.leave(ex);
    }

    public Object deliverMessage(Object[] args) throws Throwable {
	EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
	try {
	    return invokeEjbMethod(inv.context, inv.method, args);
	} catch (InvocationTargetException ex) {
	    // Unwraps InvocationTargetException so the listener method's own exception reaches the
	    // caller.
	    throw ex.getTargetException();
	}
    }

    private boolean isTxImported() {
	try {
	    TransactionManager tm = getTransactionManager();
	    // Any failure while reading the status counts as no transaction.
	    return tm.getStatus() != Status.STATUS_NO_TRANSACTION;
	} catch (Exception ex) {
	    return false;
	}
    }

    /**
     * Returns true when the timeout call threw or, for container-managed transactions, left the
     * transaction marked for rollback; key must be null.
     */
    public boolean callEjbTimeout(Object key, Timer timer) {
	assert (key == null);

	// Locate timeout method...
	MethodDesc md = getEjbTimeoutMethod();

	// Call method...
	Throwable ex = null;
	boolean rolledback = false;
	try {
	    Context ctx = preInvoke(md, null);
	    Object ejb = ctx.getEJB();
	    // TimedObject beans get ejbTimeout; other beans get the timeout method invoked
	    // reflectively with the timer.
	    if (ejb instanceof TimedObject)
		((TimedObject)ejb).ejbTimeout(timer);
	    else {
		try {
		    md.getMethod().invoke(ejb, timer);
		} catch (InvocationTargetException x) {
		    throw x.getTargetException();
		}
	    }
	    if (!isBeanManagedTx) {
		TransactionManager tm = getTransactionManager();
		rolledback = tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
	    }
	} catch (Throwable t) {
	    ex = t;
	} finally {
	    // postInvoke always runs, and its result replaces the recorded exception.
	    ex = postInvoke(ex, null);
	}
	return rolledback || ex != null;
    }

    /**
     * Message-driven beans run through preInvoke, deliverMessage and postInvoke; this hook and the
     * other inherited hooks below throw InternalError if reached.
     */
    @Override
    public Component createComponent() {
        throw new InternalError();
    }

    @Override
    public Component getComponent(Object key) {
        throw new InternalError();
    }

    @Override
    public Context createContext(EJBInvocation inv) {
        throw new InternalError();
    }

    @Override
    void afterBegin(EJBInvocation inv) {
        throw new InternalError();
    }

    @Override
    void beforeCompletion(Context ctx) {
        throw new InternalError();
    }

    @Override
    void afterCompletion(Context ctx, int status) {
        throw new InternalError();
    }
}
