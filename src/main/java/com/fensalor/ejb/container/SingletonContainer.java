/*
 * Manages the single instance of a singleton session bean. init binds the bean's remote, local and
 * no-interface proxies under their JNDI and portable names. Each call then goes through
 * getContext, which takes the container-managed read or write lock and lazily builds the one
 * shared context, and through releaseContext, which drops that lock. Creation runs under the
 * container's monitor: it first initialises the beans listed as dependencies, then builds and
 * injects the instance and runs its creation callbacks through invokeLifeCycleCallback.
 * destroyContext (on stop) and discardEJB both mark the context destroyed, so a second teardown
 * finds it destroyed and returns.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.DependsOnDesc;
import com.fensalor.deploy.runtime.DependsOnException;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.MethodTran;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.EJBException;
import javax.ejb.IllegalLoopbackException;
import javax.ejb.SessionBean;

import org.omg.PortableServer.Servant;

/**
 * Container for Singleton session beans.
 *
 */
final public class SingletonContainer extends Container {

    /** The singleton component. */
    private Component singleton;
    /** The singleton session stats. */
    private SingletonSessionBeanStats stats = new SingletonSessionBeanStats();
    /** The singleton ctx session */
    private volatile SessionContextImpl ctx = null;
    /** The readwrite lock for concurrency control */
    private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();

    /**
     * Initialize the singleton container.
     */
    void init(EJBManager manager, EJBModel model) throws Exception {
        super.init(manager, model);
        singleton = new SingletonComponent(this);
        PortableJndiNames defaultPortableNames = getEJBModel().
                populateDefaultPortableJndiNames();

        // Each kind of business view that is present is bound and added to totalIntfCnt. A null
        // array means the bean has no view of that kind.
        Class[] bizRemotes = model.getBusinessRemote();
        Class[] bizLocals = model.getBusinessLocal();
        int totalIntfCnt = 0;
        if (bizRemotes != null) {
            totalIntfCnt += bizRemotes.length;
            String jndiName = model.getBusinessRemoteJndiName();
            Object proxy = singleton.getBusinessObjectProxy();
            // The one remote proxy is bound once under the remote JNDI name. Each remote interface
            // then gets its own portable name, the default name with '!' and the interface's class
            // name appended, tied to that JNDI name.
            bindObject(jndiName, proxy);

            log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", jndiName));

            for (Class biz : bizRemotes) {
                bindPortableJndiNames(jndiName,
                        defaultPortableNames.append("!" + biz.getName()));
            }
        }
        if (bizLocals != null) {
            totalIntfCnt += bizLocals.length;
            String jndiName = model.getBusinessLocalJndiName();
            Object proxy = singleton.getBusinessLocalObject();
            bindObject(jndiName, proxy);

            log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", jndiName));

            for (Class biz : bizLocals) {
                bindPortableJndiNames(jndiName,
                        defaultPortableNames.append("!" + biz.getName()));

            }
        }
        // The no-interface view counts as one more view and is bound only under the portable name
        // ending in '!' and the bean class name.
        if (model.isLocalBean()) {
            totalIntfCnt += 1;
            Object proxy = singleton.getLocalBeanProxy();
            bindPortableJndiNames(defaultPortableNames.
                    append("!" + model.getEjbClass().getName()), proxy);
        }

        // Only a bean with exactly one view also gets the plain default portable name. For
        // example, a single local interface and nothing else gives a count of 1 and binds that
        // name to the local JNDI name. A local interface plus a no-interface view gives 2, so
        // nothing extra is bound.
        if (totalIntfCnt == 1) {
            String jndiName;
            if (bizRemotes != null)
                jndiName = model.getBusinessRemoteJndiName();
            else if (bizLocals != null)
                jndiName = model.getBusinessLocalJndiName();
            else
                jndiName = model.getLocalBeanGlobalJndiName();

            bindPortableJndiNames(jndiName, defaultPortableNames);
        }

    }

    /**
     * Destroy the singleton container.
     */

    public void destroy() {
        // The superclass is torn down first. The component is then destroyed and cleared, so a
        // repeated destroy skips it.
        super.destroy();
        if (singleton != null) {
            singleton.destroy();
            singleton = null;
        }
    }

    /**
     * Bit masks indexed by mid: checkAccess allows op only when op shares a bit with the entry, so
     * a zero entry allows no operation at all. mid must lie between 0 and 14, or the array access
     * throws.
     */
    private static final int[] validCall = {0, 513, 658, 0, 658, 0, 0, 0, 0, 2043, 0, 1019, 0, 0, 0};

    /**
     * Checks the <code>MethodDescriptor</code> of a bean method call to be
     * invoked, and the state of the bean.
     */
    public void checkAccess(int mid, int op)
            throws IllegalStateException {

        if ((validCall[mid] & op) == 0) {
            throw new IllegalStateException("Operation not allowed");
        }
    }

    /**
     * <code>createComponent</code> is not supported by this container.
     */
    public Component createComponent() throws EJBException {
        // Nothing is created here: the caller gets the component built in init, or null after
        // destroy.
        return singleton;
    }

    /**
     * Returns a singleton component.
     */
    public Component getComponent(Object key) {
        // There is only one instance, so no key is expected; the assertion checks this only when
        // assertions are enabled.
        assert key == null;
        return singleton;
    }

    /**
     * Retrieves the tie for the EJB Object associated with the given identifier.
     *
     * @param oid the object identifier.
     * @return the requested tie.
     */
    Servant getEJBObjectTie(byte[] oid) {
        // The identifier is ignored because every object id maps to the tie of the single
        // component.
        return singleton.getBusinessObjectTie();
    }

    public Context getContext(
            EJBInvocation inv) throws Exception {
        // With bean-managed concurrency no lock is taken here. Otherwise each call takes the write
        // lock unless its method is marked for a read lock.
        SessionBeanModel sbm = (SessionBeanModel) getEJBModel();
        if (!sbm.isBeanManagedConcurrency()) {
            inv.lock = rwlock.writeLock();
            Timeout timeout = null;
            if (inv.method.isReadLock())
                inv.lock = rwlock.readLock();
            // A method without a timeout, or with a value of -1, later waits for the lock without
            // limit through lock().
            if (inv.method.getTimeout() != null)
                timeout = inv.method.getTimeout();
            //Reentrancy
            if (rwlock.getReadHoldCount() >= 1 && !rwlock.isWriteLockedByCurrentThread()
                    && inv.lock == rwlock.writeLock())
                throw new IllegalLoopbackException(sm.get("INVALID_WRITELOCK_AFTER_READLOCK",
                        inv.method.getMethod()));
            // The loopback check above is needed because ReentrantReadWriteLock cannot upgrade a
            // read hold to a write hold, so such a thread would block on itself. A timeout of 0
            // makes tryLock return at once.
            if (timeout != null && timeout.value != -1L) {
                boolean success = false;
                try {
                    success = inv.lock.tryLock(timeout.value, timeout.unit);
                } catch (InterruptedException e) {
                    //release resource
                    inv.lock = null;
                    throw e;
                }
                // On failure or interruption inv.lock is cleared, so releaseContext does not
                // unlock a lock this thread never got. A zero timeout reports
                // ConcurrentAccessException and any other value reports
                // ConcurrentAccessTimeoutException; for example, a 500 millisecond wait that runs
                // out gives the timeout exception.
                if (!success) {
                    inv.lock = null;
                    if (timeout.value == 0)
                        throw new ConcurrentAccessException(sm.get("COULD_NOT_ACQUIRE_LOCK"
                                , 0, timeout.unit));
                    else
                        throw new ConcurrentAccessTimeoutException(sm.get("COULD_NOT_ACQUIRE_LOCK"
                                , timeout.value, timeout.unit));
                }
            } else
                inv.lock.lock();
        }
        // isInitFailed is tri-state, and null means no creation attempt has finished yet. Callers
        // in that state go through the synchronized createContext, where the first builds the
        // context and later ones find the flag set and return the existing ctx. Once the flag is
        // set, the shared ctx is reused directly.
        if (((SingletonComponent) inv.component).isInitFailed() == null)
            createContext(inv);
        else
            inv.context = ctx;
        // Once the flag is true, calls fail here with NO_SUCH_OBJECT instead of reaching the bean.
        if (((SingletonComponent) inv.component).isInitFailed())
            throw new ContainerException.NO_SUCH_OBJECT("Error initializing singleton session bean: " + model.getName());
        ctx.state = Context.INVOKING;
        return ctx;
    }

    /**
     * Creates the singleton session ctx
     */
    public synchronized Context createContext(
            EJBInvocation inv) {
        // Synchronized on the container, so only one thread builds the instance. The monitor is
        // reentrant, which lets a dependency cycle come back to this bean on the same thread and
        // be caught by the in-progress flag. For example, if A depends on B and B depends on A, A
        // marks itself in progress and initialises B; B then reaches A again and gets
        // DependsOnException.
        SingletonComponent sgComponent = (SingletonComponent) inv.component;
        if (sgComponent.isInitFailed() == null) {
            if (sgComponent.isInitInProcess())
                throw new DependsOnException("Singleton session bean" +
                        " DependsOn cycle found on " + model.getName());
            sgComponent.setInitInProcess(true);
            // A dependency failure is thrown outside the inner try, so initFailed stays null
            // rather than true and a later call retries creation; the finally still clears the
            // in-progress flag.
            try {
                // must init dependencies before the current bean
                initDependsOn();
                Component comp = inv.component;
                assert comp == singleton;
                try {
                    inv.invokeType = MethodOp.MID_CONSTRUCTOR;
                    Object ejb = null;
                    CDIInjectionContext cdiInjectionContext = null;
                    // With CDI support the instance comes from the CDI injection context, whose
                    // inject runs after the container's own resource injection. Otherwise
                    // newInstance calls the class's no-arg constructor.
                    J2EEApplication app = model.getModule().getApplication();
                    if(app.isSupportCDI()){
                        cdiInjectionContext = CDIService.createCDIInjectionContext(model);
                        ejb = cdiInjectionContext.getInstance();
                    }else
                        ejb = ejbClass.newInstance();

                    // ctx is assigned before any callback runs. This lets setSessionContext, the
                    // interceptors and the creation callbacks share it, and lets the catch block
                    // below find and clean it up.
                    ctx = new SessionContextImpl(this, ejb);
                    ctx.setCDIInjectionContext(cdiInjectionContext);
                    inv.context = ctx;
                    inv.invokeType = MethodOp.MID_SETCONTEXT;
                    if (ejb instanceof SessionBean)
                        ((SessionBean) ejb).setSessionContext(ctx);
                    model.getEnvContext().injectResources(ejb, ctx);
                    if(app.isSupportCDI())
                        cdiInjectionContext.inject();
                    ctx.component = comp;
                    initializeInterceptors(ctx);
                    // Invoke PostConstruct methods
                    invokeLifeCycleCallback(0);

                    // When initialization failed exception will be thrown
                    if (((SingletonComponent) comp).isInitFailed() == null) {
                        ((SingletonComponent) comp).setInitFailed(false);
                        // Registration with the application and the creation statistics happen
                        // only when the creation callbacks left the flag unset.
                        getApplication().addInitializedSingleton(this);
                        stats.addCreateCount();
                        stats.addMethodReadyCount();
                    }
                } catch (Throwable ex) {
                    ((SingletonComponent) comp).setInitFailed(true);

                    log.error("Error initializing singleton session bean: " + model.getName(), ex);
                    // Resources are only closed and the bean instance only destroyed
                    // if everything was properly initialized.  Otherwise the
                    // instance will not be in method-ready state and so will not
                    // go to it's destroyed state and the resources associated
                    // need to be freed here.
                    if (ctx != null) {
                        InvocationContext.closeResources(ctx);
                        ctx.destroyBean();
                        ctx.state = Context.DESTROYED;
                    }
                }
            } finally {
                // Cleared on every exit, success or failure, so the flag marks only an
                // initialisation still on the call stack.
                sgComponent.setInitInProcess(false);
            }
        }
        // Returns the shared context. It may be null when creation failed before the instance was
        // built, and it is the existing context when initialisation had already happened.
        return ctx;
    }

    /**
     * callbackType 0 runs the creation callbacks and 1 the removal ones. The value selects the
     * entry of ctx.classLevelCallbacks and the descriptor's methodType, which is 1 for creation
     * and 0 for removal.
     */
    private void invokeLifeCycleCallback(int callbackType) throws Throwable {
        int methodType = 1;
        boolean isCreate =
                (callbackType == 0);
        boolean isRemove =
                (callbackType == 1);

        if (callbackType == 1) {
            methodType = 0;
        }

        RuntimeCallback callbacks = null;
        if (ctx.classLevelCallbacks != null) {
            callbacks = ctx.classLevelCallbacks[callbackType];
        }

        if (callbacks != null) {
            // The callback runs as a normal EJBInvocation with its own descriptor, so preInvokeTx
            // and postInvokeTx apply their transaction handling to it.
            MethodDesc cbMethod = new MethodDesc(
                    callbacks.callback.method, null, methodType);

            MethodTran methodTran =
                    model.findMethodTransaction(
                            callbacks.callback.method,
                            0);

            if (methodTran != null) {
                // The transaction attribute of the callback, as found from its declaration, is
                // mapped onto the callback descriptor. Value 0 stays 0, and any other value
                // becomes 4.
                if (methodTran.getTxAttr() != 3 && methodTran.getTxAttr() == 0) {
                    if (methodTran.getTxAttr() != 0) {
                        throw new IllegalArgumentException(
                                callbacks.callback.method +
                                        ": A PostConstruct or PreDestroy method of a Singleton with container-managed transactions can only have transaction attribute REQUIRED, REQUIRES_NEW, or NOT_SUPPORTED");
                    }
                    cbMethod.setTxAttr(0);
                } else {
                    cbMethod.setTxAttr(4);
                }
            }

            EJBInvocation cbinv = new EJBInvocation(this, null,
                    singleton, cbMethod);

            Throwable ex = null;
            try {
                // Failures while entering the invocation or starting the transaction are wrapped
                // in PreInvokeException. The outer catch records that in ex like any other
                // failure, so postInvokeTx and leave still run.
                try {
                    InvocationContext.enter(cbinv);
                    preInvokeTx(cbinv);

                    if (isCreate) {
                        cbinv.invokeType = MethodOp.MID_EJBCREATE;
                    } else {
                        cbinv.invokeType = MethodOp.MID_EJBREMOVE;
                    }
                } catch (Exception e) {
                    throw new PreInvokeException(e);
                }

                invokeCallbacks(ctx, callbackType);

            } catch (InvocationTargetException e) {
                // The exception thrown by the bean method is the
                // target of the invocation target exception.
                ex = e.getTargetException();
            } catch (Throwable e) {
                ex = e;
            }

            // post invoke
            ex = postInvokeTx(cbinv, ex);
            // A creation callback whose invocation ended flagged singletonInitFailed marks the
            // whole singleton as failed, and createContext then skips registration.
            if (isCreate && cbinv.singletonInitFailed) {
                ((SingletonComponent) singleton).setInitFailed(true);
            }

            if (isRemove && ctx != null) {
                InvocationContext.closeResources(ctx);
            }

            ex = InvocationContext.leave(ex);

            // For creation, an exception without the failure flag is only logged, and the bean
            // still counts as initialised. With the flag set, or for removal, the exception is
            // rethrown, and createContext or destroyContext catches and logs it.
            if (ex != null) {
                if (isCreate && !cbinv.singletonInitFailed) {
                    // Exceptions thrown from postconstruct callback are handled
                    // here
                    log.error(ex.getMessage(), ex);
                    return;
                }
                throw ex;
            }
        } else if (isRemove && ctx != null) {
            InvocationContext.closeResources(ctx);
        }
    }

    /**
     * Initialize those singleton session beans which whose startup must
     * occur before that of the bean associated with this container.
     *
     * @throws DependsOnException if one of the dependent singleton session
     *                            bean is missing or threw an exception during initialization.
     */

    private void initDependsOn() {
        // The caller must hold this container's monitor, as createContext does; the check runs
        // only with assertions enabled.
        assert Thread.holdsLock(this);

        SessionBeanModel sgModel = (SessionBeanModel) model;
        // An empty dependency list returns at once. Dependencies are initialised in list order,
        // and the first unresolved or failed one stops the loop with DependsOnException.
        for (DependsOnDesc dep : sgModel.getDependsOnEjbList()) {
            if (!dep.isResolved())
                throw new DependsOnException("Singleton Bean " +
                        sgModel.getName() + "depends on a missing bean : " +
                        dep.getLink());

            SingletonContainer depContainer = (SingletonContainer) dep.getReferent().getContainer();
            SingletonComponent depComponent = (SingletonComponent) depContainer.getComponent(null);
            // Each dependency gets its own invocation context, and leave runs in finally whatever
            // the outcome.
            EJBInvocation inv = new EJBInvocation(depContainer, null,
                    depComponent, null);

            try {
                InvocationContext.enter(inv);
                // createContext synchronises on the dependency's container, so this thread then
                // holds both monitors. A dependency that is already initialised returns at once.
                depContainer.createContext(inv);
            } catch (Exception e) {
                // logged only, the initFailed flag is checked below
                log.error("Error initializing singleton session bean: " + sgModel.getName(), e);
            } finally {
                // Leave the invocation
                InvocationContext.leave(null);
            }

            // A null flag means the dependency's creation stopped before finishing, for instance
            // on a DependsOn cycle. Both null and true abort this bean's initialisation.
            if (depComponent.isInitFailed() == null ||
                    depComponent.isInitFailed()) {
                throw new DependsOnException("Error initializing singleton session bean '" +
                        sgModel.getName() + "' " +
                        "because initialization failed for singleton '" +
                        dep.getLink() + "' which the former depends on");
            }
        }
    }

    void releaseContext(EJBInvocation inv) {
        if (!((SessionBeanModel) model).isBeanManagedConcurrency()) {
            // Only a lock that getContext actually acquired is released; a null lock left by a
            // failed or interrupted wait is skipped.
            Lock l = inv.lock;
            if (l != null)
                l.unlock();
        }
    }

    /**
     * Removes the singleton session ctx.
     */
    public void destroyContext() {

        // There is nothing to tear down when no context was ever built, or when a failed
        // initialisation or a discard already destroyed it.
        if (ctx == null) {
            return;
        }

        if (ctx.state == Context.DESTROYED) {
            return;
        }

        // Statistics and state change before the removal callback, so a callback that throws still
        // leaves the bean counted as removed. destroyBean is then skipped, because it sits in the
        // same try.
        stats.removeMethodReadyCount();
        stats.addRemoveCount();

        ctx.state = Context.DESTROYED;
        ctx.component = null;

        try {
            invokeLifeCycleCallback(1);
            ctx.destroyBean();

        } catch (Throwable ex) {
            log.error("Error removing singleton session bean", ex);
        }
    }

    public void stop() {
        // The bean's context is torn down before the superclass stop runs.
        destroyContext();

        super.stop();
    }

    void discardEJB(Context ctx) {
        // Discards vary to cover the case where a remove can be called
        // during timeout processing, which would cause another discard
        // to occur right after a discard
        if (ctx.state == Context.DESTROYED) {
            return;
        }

        // Unlike destroyContext, no removal callback runs here: resources are closed and the bean
        // destroyed directly, and the event is counted as a discard.
        ctx.state = Context.DESTROYED;

        ctx.component = null;

        stats.removeMethodReadyCount();
        stats.addDiscardCount();

        InvocationContext.closeResources(ctx);

        ctx.destroyBean();

    }

    public EJBStats getStats() {
        return stats;
    }

    /*
     * (non-Javadoc)
     * @see com.fensalor.ejb.container.Container#afterBegin(com.fensalor.ejb.container.EJBInvocation)
      */
    void afterBegin(EJBInvocation inv) {
        // Reaching any of these three transaction synchronisation hooks on this container is
        // treated as an internal error.
        throw new InternalError();
    }

    /*
     * (non-Javadoc)
     * @see com.fensalor.ejb.container.Container#beforeCompletion(com.fensalor.ejb.container.Context)
      */
    void beforeCompletion(Context ctx) {
        throw new InternalError();
    }

    /*
     * (non-Javadoc)
     * @see com.fensalor.ejb.container.Container#afterCompletion(com.fensalor.ejb.container.Context, int)
      */
    void afterCompletion(Context ctx, int status) {
        throw new InternalError();
    }
}
