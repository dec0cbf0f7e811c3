/*
 * Runs stateful session beans. init resolves the idle timeout and binds JNDI references for each
 * client view, and the create*Proxy methods build components that run the internal create step
 * unless that view declares its own init method. On each call, getContext looks up the instance in
 * the shared SessionCache and takes its per-session lock, and releaseContext then sets the state
 * to READY or INCOMPLETE and unlocks. Removal, expiry, passivation and activation all go through
 * the cache and the lifecycle callbacks, while the SessionSynchronization hooks track how each
 * transaction ended. In a cluster, getSessionState and setSessionState exchange serialized
 * contexts, and send or replace state only when its bytes differ from the last recorded copy.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.deploy.runtime.SessionBeanModel;
import com.fensalor.deploy.runtime.Timeout;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Level2;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.ConcurrentAccessException;
import javax.ejb.ConcurrentAccessTimeoutException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.Servant;

public final class StatefulContainer extends Container {

	private SessionCache cache;

	/**
	 * A negative session-timeout property is stored as -1; otherwise the value comes from the
	 * property, then the bean's stateful timeout, then the default.
	 */
	private long timeout; // in second units

	/**
	 * initMethodTable sets these flags when the table has a business-interface create method for
	 * the remote, local or no-interface view; when a flag is false, the matching create*Proxy
	 * method runs the internal create itself.
	 */
	private boolean isRemoteInitMethodPresent;
        private boolean isLocalInitMethodPresent;
        private boolean isLocalBeanInitMethodPresent;

        /**
         * The lifecycle methods below update these counters, and getStats exposes them.
         */
        private StatefulSessionBeanStats stats = new StatefulSessionBeanStats();

	static final int DEFAULT_SESSION_TIMEOUT = 3600; // in second units

	void init(EJBManager ejbma, EJBModel model) 
	    throws Exception 
	{
	    super.init(ejbma, model);

            /* Use the session-timeout property to configure the stateful session timeout. */
            String timeoutStr = model.getProperty("session-timeout");
            if (timeoutStr != null) {
                try {
                    // For example, "90" gives 90 seconds and "-5" gives -1, while "abc" fails to
                    // parse and clears timeoutStr so the fallback below applies.
                    timeout = Long.parseLong(timeoutStr);
                    if (timeout < 0) timeout = -1L;
                } catch (NumberFormatException ex) {
                    timeoutStr = null;
                }
            }

            /* Otherwise, use the session timeout value */
            if (timeoutStr == null) {
                /* Use the standard stateful timeout of the bean */
                SessionBeanModel sbm = (SessionBeanModel)model;
                Timeout standardTimeout = sbm.getStatefulTimeout();
                if (standardTimeout != null) {
                    // A stateful timeout of 5 minutes becomes 300 seconds here.
                    timeout = standardTimeout.unit.toSeconds(standardTimeout.value);
                } else {
                    /* Otherwise, use default session timeout value */
                    timeout = DEFAULT_SESSION_TIMEOUT;
                }
            }

	    cache = ejbma.getSessionCache();

            /*
             * Bind the objects, one for remote business interface and another
             * for local business interface. Bind the default portable name which is the
             * Business local/remote interface followed by "!" and then the fully qualified
             * name of the business local/remote interface.
             */ 

            PortableJndiNames defaultPortableNames = getEJBModel().populateDefaultPortableJndiNames();

            Class [] bizRemotes = model.getBusinessRemote();
            Class [] bizLocals = model.getBusinessLocal();
            int totalIntfCnt = 0;
            if (bizRemotes != null) {
                totalIntfCnt += bizRemotes.length;
                String jndiName = model.getBusinessRemoteJndiName();
		String ejbObjectFactoryIOR = ejbma.getEJBObjectFactoryIOR();
		// The remote reference names the proxy factory class and carries the container name and
		// the EJB object factory IOR as string addresses.
		Reference ref = new Reference(model.getRemoteInterfaceProxy(),
					      EJBObjectProxyFactory.class.getName(), null);
		ref.add(new StringRefAddr("container", getName()));
		ref.add(new StringRefAddr("factoryIOR", ejbObjectFactoryIOR));
		bindObject(jndiName, ref);
		log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", jndiName));

                for (Class biz : bizRemotes) {
                    // Each remote interface also gets the default portable name plus "!" and its
                    // class name, e.g. "!a.b.Cart" is appended for interface a.b.Cart, and every
                    // such name points at the same global name.
                    bindPortableJndiNames(jndiName, defaultPortableNames.append("!" + biz.getName()));
                }
            }

            if (bizLocals != null) {
                totalIntfCnt += bizLocals.length;
                String jndiName = model.getBusinessLocalJndiName();
		// Unlike the remote reference, the local reference carries only the container name.
		Reference ref = new Reference(model.getBusinessLocalObjectImpl(),
					      EJBObjectProxyFactory.class.getName(), null);
		ref.add(new StringRefAddr("container", getName()));
		bindObject(jndiName, ref);
                log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", jndiName));

                for (Class biz : bizLocals) {
                    bindPortableJndiNames(jndiName, defaultPortableNames.append("!" + biz.getName()));
                }
            }

            if (model.isLocalBean()) {
                totalIntfCnt += 1;
		Reference ref = new Reference(model.getLocalBeanImpl(),
					      EJBObjectProxyFactory.class.getName(), null);
		ref.add(new StringRefAddr("container", getName()));
                // The extra "localBean" address marks this reference as the no-interface view,
                // which is bound only under the portable name suffixed with the bean class name.
                ref.add(new StringRefAddr("localBean", "true"));

                bindPortableJndiNames(defaultPortableNames.append("!" + model.getEjbClass().getName()), ref);
            }

            // When the bean exposes exactly one view, the bare default portable name is bound to
            // it as well; e.g. a single remote interface and no local view binds that name to the
            // remote global name.
            if (totalIntfCnt == 1) {

                String jndiName;
                if (bizRemotes != null) {
                    jndiName = model.getBusinessRemoteJndiName();
                } else if (bizLocals != null) {
                    jndiName = model.getBusinessLocalJndiName();
                } else {
                    jndiName = model.getLocalBeanGlobalJndiName();
                }

                bindPortableJndiNames(jndiName, defaultPortableNames);
            }
	}

	/**
	 * After the base table is built, scans it for business-interface create methods and records
	 * which views (remote, local or no-interface) declare one.
	 */
	void initMethodTable(MethodDesc [] table) {
	    super.initMethodTable(table);
	    for (MethodDesc md: table) {
		if (md.isBusinessInterface() && md.isCreate()) {
                        if (md.isLocal()) {
                            if (md.isNoInterfaceView()) {
                                isLocalBeanInitMethodPresent = true;
                            } else {
                                isLocalInitMethodPresent = true;
                            }
                        } else {
                            isRemoteInitMethodPresent = true;
                        }
                }
	    }
	}

	public void stop() {
	    // Passivates this container's sessions held in the cache before the base stop runs.
	    cache.passivateEJBs(this);
	    super.stop();
	}

	public void destroy() {
	    super.destroy();
	}

	/**
	 * Returns seconds, or -1 when a negative session-timeout property was configured.
	 */
	public long getSessionTimeout() {
	    return timeout;
	}

        public EJBStats getStats() {
            return stats;
        }

	/* Bit masks of the allowed operations, indexed by method id */
	private static int [] validCall = new int[] {
	    0, 513, 571, 571, 571, 571, 571, 0, 0, 1915, 0, 0, 843, 843, 523
	};

	/**
	 * The op bit mask must share at least one bit with the table entry for mid. Entries of 0
	 * reject every op, and a mid outside the table's 15 entries throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void checkAccess(int mid, int op) {
	    if ((validCall[mid] & op) == 0) {
		throw new IllegalStateException("Operation not allowed");
	    }
	}

	//
	// From Container
	//

	public Component createComponent() {
	    return new StatefulComponent(this);
	}

	/**
	 * A cache hit returns the live component; on a miss, a new component is built for the key
	 * instead of returning null.
	 */
	public Component getComponent(Object key) {
	    Component comp = cache.getComponent((ObjectKey)key, this);
	    if (comp == null) {
	        comp = new StatefulComponent(this, (ObjectKey)key);
	    }
	    return comp;
	}

	Servant getEJBObjectTie(byte[] oid) {
	    assert model.isRemote();

            // The first byte selects the view, and the remaining bytes form the session key.
            byte prefix = oid[0];
            ObjectKey key = new ObjectKey(oid, 1, oid.length - 1);
            Component comp = getComponent(key);
            Servant tie = null;
            if (comp != null) {
                if (prefix == ObjectKey.OID_REMOTE) {
                    tie = comp.getEJBObjectTie();
                } else if (prefix == ObjectKey.OID_BUSINESS) {
                    tie = comp.getBusinessObjectTie();
                }
            }
            // A prefix that is neither remote nor business, or a component without a tie, ends
            // here as OBJECT_NOT_EXIST.
            if (tie == null) {
                throw new OBJECT_NOT_EXIST(sm.get("SESSION_REMOVED"));
            }
            return tie;
	}

        public EJBLocalBeanProxy createLocalBeanProxy() throws Throwable
        {
            Component comp = createComponent();

            // Without a declared init method for this view, the instance is created at once
            // through the internal create; otherwise creation waits for the client's init call.
            if (!isLocalBeanInitMethodPresent) {
                comp.invokeCreate(MethodDesc.getInternalCreate(), null);
            }

            return comp.getLocalBeanProxy();
        }

        public EJBLocalObjectProxy createBusinessLocalObjectProxy() throws Throwable
        {
            Component comp = createComponent();

            // The local business view follows the same rule, using isLocalInitMethodPresent.
            if (!isLocalInitMethodPresent) {
                comp.invokeCreate(MethodDesc.getInternalCreate(), null);
            }
            return comp.getBusinessLocalObject();
        }

        public Object createBusinessRemoteObjectProxy() throws Throwable
        {
            Component comp = createComponent();

            if (!isRemoteInitMethodPresent) {
                comp.invokeCreate(MethodDesc.getInternalCreate(), null);
            }

            return comp.getBusinessObjectProxy();
        }

	/**
	 * Resolves the live context for an invocation and takes its per-session lock; the matching
	 * unlock happens in releaseContext.
	 */
	Context getContext(EJBInvocation inv) throws Exception {
	    StatefulComponent comp = (StatefulComponent)inv.component;
	    if (!comp.exists) {
	        throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
	    }

	    SessionContextImpl ctx = cache.get(comp.key, this);
	    // A cache miss means the session is gone, so the component is destroyed before the session
	    // is reported missing.
	    if (ctx == null) {
		/* EJB doesn't exist */
		comp.destroy();
	        throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
	    }
	    // The cache lookup is expected to hand the context back already in INVOKING state.
	    assert ctx.state == Context.INVOKING;

	    inv.context = ctx;
	    ctx.component = comp;

            /*
             * Acquire the lock using the time out value of the MethodDesc.getTimeout method
             * in order to perform serialized access to a Stateful SB for the ongoing method invocation
             */
	    Timeout timeout = inv.method.getTimeout();
	    // A missing timeout or a value of -1 blocks until the lock is free. Any other value waits
	    // at most that long; e.g. 5 SECONDS fails with ConcurrentAccessTimeoutException after five
	    // seconds.
	    if (timeout != null && timeout.value != -1l) {
		try {
		    boolean success = ctx.sfsbLock.tryLock(timeout.value, timeout.unit);
		    if (success == false) {
			// Throw an exception indicating the failure
			throw new ConcurrentAccessTimeoutException(sm.get("COULD_NOT_ACQUIRE_LOCK", 
									  timeout.value, timeout.unit));
		    }
		} catch (InterruptedException ie) {
		    // Throw an exception indicating the failure
		    String msg = "Serialized access attempt on method " + inv.method + " for ejb " + model.getName()
			+ " was interrupted within " + timeout.value + " " + timeout.unit;
		    // An interrupted wait is also reported as a timeout, with the interrupt kept as the
		    // cause.
		    ConcurrentAccessException cae = new ConcurrentAccessTimeoutException(msg);
		    cae.initCause(ie);
		    throw cae;
		}
	    } else {
		ctx.sfsbLock.lock();
	    }

	    return ctx;
	}

	/**
	 * Builds a new bean instance for a component whose key is not yet cached. The steps run in
	 * lifecycle order, and invokeType is set before each phase so the current phase is recorded on
	 * the invocation while it runs.
	 */
	Context createContext(EJBInvocation inv) {
	    StatefulComponent comp = (StatefulComponent)inv.component;
	    SessionContextImpl ctx = null;

	    // A second create for the same key is rejected.
	    if (cache.get(comp.key, this) != null) {
		throw new IllegalStateException("EJB already initialized");
	    }
	    /*
	     * Instantiate the bean, set its context, inject resources and
	     * invoke the post-construct callbacks.
	     */
	    try {
		inv.invokeType = MethodOp.MID_CONSTRUCTOR;
		CDIInjectionContext cdiInjectionContext = null;
                J2EEApplication app = model.getModule().getApplication();
		Object ejb;
		// With CDI enabled, the instance comes from the CDI injection context, which also performs
		// CDI injection later, after resource injection.
		if(app.isSupportCDI()) {
		    cdiInjectionContext = CDIService.createCDIInjectionContext(model);
		    ejb = cdiInjectionContext.getInstance();
		} else {
		    ejb = ejbClass.newInstance();
		}

		ctx = new SessionContextImpl(this, ejb);
		ctx.setCDIInjectionContext(cdiInjectionContext);
		inv.context = ctx;

		inv.invokeType = MethodOp.MID_SETCONTEXT;
		if (ejb instanceof SessionBean) {
		    ((SessionBean)ejb).setSessionContext(ctx);
		}

                /**
                 * Inject the various declared EJB resources through ENC injection
                 */
		model.getEnvContext() .injectResources(ejb, ctx);

		if(app.isSupportCDI()) {
		    cdiInjectionContext.inject();
		}

		// The context is linked to the component, and the component marked as existing, only after
		// injection has succeeded.
		ctx.key = comp.key;
		comp.exists = true;
		ctx.component = comp;

		initializeInterceptors(ctx);

                inv.invokeType = MethodOp.MID_EJBCREATE;
		// Index 0 runs the post-construct callbacks, after interceptors have been set up for this
		// context.
		invokeCallbacks(ctx, 0);

		// The new context starts in INVOKING because it serves the current invocation; it is added
		// to the cache only after every earlier step has succeeded.
		ctx.state = Context.INVOKING;
		ctx.lastAccessedTime = System.currentTimeMillis();

                cache.add(ctx);
                stats.addMethodReadyCount();

		return ctx;

            } catch (Exception ex) {
		// On any failure, the half-built instance and its resources are discarded and the
		// component destroyed, so no session remains for this key.
		if (ctx != null) {
		    InvocationContext.closeResources(ctx);
		    ctx.destroyBean();
                }
		comp.destroy();
                throw new EJBException(ex);
            }
	}

	/**
	 * Ends an invocation: a context still in a transaction becomes INCOMPLETE, which
	 * afterCompletion later turns into READY; any other context becomes READY.
	 */
	void releaseContext(EJBInvocation inv) {
	    SessionContextImpl ctx = (SessionContextImpl)inv.context;
            try {
                if (ctx.state == Context.DESTROYED) {
                    return;
                }

                if (ctx.currentTx == null) {
                    ctx.state = Context.READY;
                } else {
                    ctx.state = Context.INCOMPLETE;
                }
            } finally {
	        // This runs even for destroyed contexts, and the held-by-this-thread check keeps
	        // unlock from failing when this thread never took the lock.
	        if (ctx.sfsbLock.isHeldByCurrentThread()) ctx.sfsbLock.unlock();
	    }
	}

	/**
	 * Counts a discard, then tears the session down through removeSession.
	 */
	void discardEJB(Context ctx) {
            stats.addDiscardCount();
	    removeSession((SessionContextImpl)ctx);
	}

	void removeEJB(EJBInvocation inv, Throwable exception)
	    throws Exception
	{

	    /*
	     * Remove methods may retain the session if an exception was thrown
	     */
	    boolean retain = exception != null && inv.method.retainIfException();
	    // A remove call that failed and is marked to retain the session leaves it intact; without
	    // a context there is nothing to remove.
	    if(retain || inv.context == null) {
		return;
	    }

	    // Removes outside a business interface are refused with RemoveException whenever the
	    // thread's transaction status is anything other than STATUS_NO_TRANSACTION.
	    if (!inv.method.isBusinessInterface()) {
                int txstate = getTransactionManager().getStatus();
                if (txstate != Status.STATUS_NO_TRANSACTION) {
		    throw new RemoveException("The session cannot be removed " +
                                      "when it is participating in a transaciton.");
		}
	    }

	    // Errors from the pre-destroy callbacks (index 1) and from bean destruction are logged and
	    // swallowed, so the cache entry is still removed below.
	    try {
		invokeCallbacks(inv.context, 1);
                inv.context.destroyBean();
	    } catch (Throwable ex) {
                /* Log and ignore all exceptions */
	        log.error("Exception on remove session", ex);
	    }

            /*
             * Remove the ejb from the cache
             */
            removeSession((SessionContextImpl)inv.context);
	}

	/**
	 * Shared teardown: resources are closed unless the context is already destroyed, and a false
	 * result from cache.remove stops here, so an entry that is already gone does not touch the
	 * stats or the component again.
	 */
	private void removeSession(SessionContextImpl ctx) {
	    if (ctx.state != Context.DESTROYED) {
		InvocationContext.closeResources(ctx);
	    }
	    if (!cache.remove(ctx)) {
		/* Do nothing if the ctx has been invalidated */
		return;
	    }

            // Cluster-aware containers also invalidate the distributed copy of the session.
            if (isClusterAware()) {
                getEJBManager().invalidateDistributedSession((ObjectKey)ctx.key);
            }

            stats.removeMethodReadyCount();
            if (ctx.component != null) {
                ctx.component.destroy();
                ctx.component = null;
            }
	    ctx.destroyBean();
	}

	/**
	 * Removes the session behind a component; components that do not exist and cache misses are
	 * ignored.
	 */
	public void removeEJB(StatefulComponent comp) {
	    if (!comp.exists) {
	        return;
	    }
	    SessionContextImpl ctx = cache.get(comp.key, this);
	    if (ctx != null) {
	        doRemoveEjb(ctx);
	    }
	}

	void removeExpiredEJB(SessionContextImpl ctx) {
	    // Already destroyed contexts are skipped as well as busy ones.
	    if (ctx.state == Context.DESTROYED) {
		return;
	    }
	    /*
	     * The session bean instance may be rated as expired even when there
	     * is a active method occupying it. So we double check and skip
	     * the instance if it is invoked during the cleanup task.
	     */
	    if (ctx.state == Context.INVOKING) {
		return;
	    }

	    doRemoveEjb(ctx);
	}

	/**
	 * Forced removal, used by removeEJB(component) and by removeExpiredEJB.
	 */
	private void doRemoveEjb(SessionContextImpl ctx) {
            if (ctx.currentTx != null) {
                // A container-managed transaction leaves the session alone entirely. A
                // bean-managed transaction that is still active is resumed onto this thread and
                // rolled back before the bean is removed.
                if (!isBeanManagedTx) return;
                try {
                    TransactionManager tm = getTransactionManager();
                    Transaction beanTx = ctx.currentTx;
                    // A bean transaction that is not active is left as it is, and removal
                    // continues with currentTx still set.
                    if (beanTx.getStatus() == Status.STATUS_ACTIVE) {
                        tm.resume(beanTx);
                        tm.rollback();
                        ctx.currentTx = null;
                    }
                } catch (Throwable ex) {
                    log.error("Cannot rollback transaction", ex);
                }
            }
	    /*
	     * Remove the session bean instance.
	     */
	    try {
		// ejbRemove (for SessionBean implementations) and the pre-destroy callbacks run inside a
		// fresh invocation; failures are logged and removal continues.
		EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		InvocationContext.enter(inv);
		Object ejb = ctx.getEJB();

                inv.invokeType = MethodOp.MID_EJBREMOVE;
		if (ejb instanceof SessionBean) {
		    ((SessionBean)ejb).ejbRemove();
		}
		invokeCallbacks(ctx, 1);
	    } catch (Throwable ex) {
	        log.error("Exception on removing timed out session", ex);
	    } finally {
		// Resources are closed and the invocation left whether or not the callbacks threw.
		InvocationContext.closeResources(ctx);
		InvocationContext.leave(null);
	    }

            /*
             * Remove the component from the session container.
             */
            removeSession(ctx);
            stats.addRemoveCount();
	}

	/*
	 * Pasivates the EJB session instance. This method can only be called
	 * when session is stored in the cache.
	 */
	byte[] passivateEJB(SessionContextImpl ctx)
	    throws Exception
	{
            // The ready count drops first. The context is marked DESTROYED and detached from its
            // component even if a pre-passivate callback throws, so the completion hooks and
            // removeExpiredEJB skip it. On such a throw the exception propagates and nothing is
            // serialized; otherwise the whole context becomes the passivated bytes.
            stats.removeMethodReadyCount();
            try {
                callEjbPassivate(ctx);
            } finally {
                ctx.state = Context.DESTROYED;
                ctx.component = null;
            }
            return serializeObject(ctx);
	}

        /**
         * Index 3 runs the pre-passivate callbacks inside a temporary invocation; afterwards
         * resources are always closed and the invocation left.
         */
        private void callEjbPassivate(SessionContextImpl ctx)
            throws Exception
        {
            try {
		EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		InvocationContext.enter(inv);
                inv.invokeType = MethodOp.MID_EJBPASSIVATE;
                invokeCallbacks(ctx, 3);
            } finally {
		InvocationContext.closeResources(ctx);
		InvocationContext.leave(null);
	    }
        }

	void ejbPassivated(SessionContextImpl ctx) {
	    stats.addPassiveCount();
	}

	/*
	 * Actiates the EJB session instance. The state of the EJB instance has
	 * been already restored.
	 */
	SessionContextImpl activateEJB(byte[] data)
	    throws Exception
	{
	    // Reverses passivateEJB: the passive count drops, and the context is deserialized and
	    // rebound both to this container and to the component of the current invocation, which
	    // must belong to this container.
	    stats.removePassiveCount();
	    SessionContextImpl ctx =
		(SessionContextImpl) deserializeObject(data);
	    ctx.container = this; // ctx has been serialized.
	    ctx.state = Context.NEW;

	    EJBInvocation inv =
		(EJBInvocation) InvocationContext.currentInvocation();
	    assert inv.container == this;
	    inv.context = ctx;
            ctx.component = inv.component;

	    // Interceptors are rebuilt for the restored context before the post-activate callbacks
	    // run.
	    initializeInterceptors(ctx);
	    callEjbActivate(ctx);

	    return ctx;
	}

	/**
	 * Index 2 runs the post-activate callbacks. On failure, resources are closed before the
	 * rethrow; on every path they are then released and the invocation left.
	 */
	void callEjbActivate(SessionContextImpl ctx)
            throws Exception
        {
	    try {
		EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		InvocationContext.enter(inv);
		inv.invokeType = MethodOp.MID_EJBACTIVATE;

                invokeCallbacks(ctx, 2);
	    } catch (Exception ex) {
		InvocationContext.closeResources(ctx);
		throw ex;
            } finally {
		InvocationContext.releaseResources(ctx);
		InvocationContext.leave(null);
	    }
	}

	void ejbActivated(SessionContextImpl ctx) {
	    stats.addMethodReadyCount();
	}

	/**
	 * Only container-managed transactions with a SessionSynchronization bean get this hook; a
	 * RemoteException from it is rewrapped as an EJBException carrying just its message.
	 */
	void afterBegin(EJBInvocation inv) {
	    Object ejb = inv.context.getEJB();
	    if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
		try {
		    inv.invokeType = MethodOp.MID_AFTERBEGIN;
		    ((SessionSynchronization)ejb).afterBegin();
		} catch (RemoteException ex) {
		    throw new EJBException(ex.getMessage());
		}
	    }
	}

	/**
	 * Skips destroyed contexts. Resources are enlisted in the transaction around beforeCompletion
	 * and delisted with TMSUCCESS afterwards.
	 */
	void beforeCompletion(Context ctx) {
	    if (ctx.state == Context.DESTROYED) {
		return;
	    }

	    Object ejb = ctx.getEJB();
	    if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
		try {
		    EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		    InvocationContext.enter(inv);
		    InvocationContext.enlistResources();
		    inv.invokeType = MethodOp.MID_BEFORECOMPLETION;
		    ((SessionSynchronization)ejb).beforeCompletion();
		    InvocationContext.delistResources(XAResource.TMSUCCESS);
		    InvocationContext.releaseResources(ctx);
		} catch (RuntimeException ex) {
                    // Any failure destroys the instance and propagates: runtime exceptions and
                    // errors as they are, and checked exceptions wrapped in EJBException.
                    destroyEJB(ctx);
		    throw ex;
		} catch (Error ex) {
                    destroyEJB(ctx);
		    throw ex;
		} catch (Exception ex) {
                    destroyEJB(ctx);
		    throw new EJBException(ex);
		} finally {
		    InvocationContext.leave(null);
		}
	    }
	}

	void afterCompletion(Context ctx, int status) {
	    if (ctx.state == Context.DESTROYED) {
		return;
	    }

	    // The transaction link is cleared first, even when the bean has no SessionSynchronization.
	    ctx.currentTx = null;

	    Object ejb = ctx.getEJB();
            // Only STATUS_COMMITTED counts as a commit; every other status, such as
            // STATUS_ROLLEDBACK, is counted as a rollback.
            boolean committed = (status == Status.STATUS_COMMITTED);
            if (committed) {
                stats.addCommittedCount();
            } else {
                stats.addRolledbackCount();
            }

	    if (!isBeanManagedTx && ejb instanceof SessionSynchronization) {
		try {
		    EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		    InvocationContext.enter(inv);
		    inv.invokeType = MethodOp.MID_AFTERCOMPLETION;
		    ((SessionSynchronization)ejb).afterCompletion(committed);
		    InvocationContext.releaseResources(ctx);
		} catch (Throwable ex) {
                    // A failing afterCompletion destroys the instance and returns without setting
                    // READY.
                    destroyEJB(ctx);
		    return;
		} finally {
		    InvocationContext.leave(null);
		}
	    }
	    // Setting READY here ends the INCOMPLETE state that releaseContext set while the
	    // transaction was open.
	    ctx.state = Context.READY;
	}

        /**
         * getSessionState returns this when no local session exists for the key, which tells that
         * case apart from null, meaning unchanged or not applicable.
         */
        private static final byte[] EMPTY_STATE = new byte[0];

        /**
         * Returns the session state if the session has been modified.
         * Returns null if the session has not been modified.
         */
        public byte[] getSessionState(byte [] oid) {
            // Outside a cluster there is no state to replicate.
            if (!isClusterAware()) {
                return null;
            }

            /* The oid may come from a stub for a business local or business remote
             * interface, in which case it carries a one-byte prefix; strip it
             * to get a normal oid.
             */
            if (isHomeOID(oid)) {
                return null;
            } else if (oid.length == 17 && (oid[0] == ObjectKey.OID_BUSINESS || oid[0] == ObjectKey.OID_REMOTE)) {
    	        byte [] tempOid = oid;
                oid = new byte[16];
  	        System.arraycopy(tempOid, 1, oid, 0, 16);
            }

            ObjectKey key = new ObjectKey(oid);
            SessionContextImpl ctx;

            /* Get the local EJB session */
            ctx = cache.get(key, this);
            if (ctx == null) {
                return EMPTY_STATE;
            }
            try {
                // The freshly serialized context is compared with the last recorded state.
                // Identical bytes return null; otherwise the new bytes become the recorded state
                // and are returned.
                byte [] newState = serializeObject(ctx);
                byte [] oldState = ctx.getSessionState();
                if (Arrays.equals(newState, oldState)) {
                    return null;
                }
                if (log.isLoggable(Level2.DEBUG)) {
                    log.debug("Sending session state in " + newState.length + " bytes");
                }
                ctx.setSessionState(newState);
                return newState;
            } catch (IOException ex) {
                // A serialization failure is logged and reported as unchanged.
                log.error("get session state failed", ex);
                return null;
            } finally {
                // Every path past the cache lookup sets the context to READY, including a failed
                // serialization.
                ctx.state = Context.READY;
            }
        }

        /**
         * Set the session state
         */
        public void setSessionState(byte [] oid, byte [] newState)
            throws Throwable
        {
            // Expects non-empty state; outside a cluster the call is ignored.
            assert newState != null && newState.length != 0;
            if (!isClusterAware()) {
                return;
            }
            if (log.isLoggable(Level2.DEBUG)) {
                log.info("Received session state in " + newState.length + " bytes");
            }

            /* The oid may come from a stub for a business local or business remote
             * interface, in which case it carries a one-byte prefix; strip it
             * to get a normal oid.
             */
            if (oid.length == 17 && (oid[0] == ObjectKey.OID_BUSINESS || oid[0] == ObjectKey.OID_REMOTE)) {
    	        // Same 17-byte prefix stripping as in getSessionState.
    	        byte [] tempOid = oid;
                oid = new byte[16];
  	        System.arraycopy(tempOid, 1, oid, 0, 16);
            }

            ObjectKey key = new ObjectKey(oid);
            SessionContextImpl oldCtx = cache.get(key, this);
            if (oldCtx != null) {
                byte [] oldState = oldCtx.getSessionState();
                // Identical state means nothing changed, so the existing context is only set to
                // READY.
                if (Arrays.equals(oldState, newState)) {
                    oldCtx.state = Context.READY;
                    return;
                }
            }

            /* Create a new session context from the state */
            SessionContextImpl newCtx = (SessionContextImpl) deserializeObject(newState);
            newCtx.container = this;        // ctx has been serialized.
            // The replacement context stays INVOKING during the swap, so removeExpiredEJB skips
            // it, and it takes over the old context's transaction.
            newCtx.state = Context.INVOKING;
            newCtx.lastAccessedTime = System.currentTimeMillis();

            if (oldCtx != null) {
                newCtx.currentTx = oldCtx.currentTx;
            }

            if (oldCtx != null) {
                // The old instance runs its pre-passivate callbacks and leaves the cache; if that
                // fails, it is destroyed and the error rethrown before the new context is added.
                try {
                    /* Invoke @PrePassivate -- "passivate" the old ctx */
                    callEjbPassivate(oldCtx);

                    /* Remove the old ctx */
                    cache.remove(oldCtx);
                } catch (Throwable ex) {
                    /* Destroy the old ejb instance and throw exception */
                    destroyEJB(oldCtx);
                    log.error("Transfer session state failed", ex);
                    throw ex;
                }
            }

            // The new context enters the cache before its post-activate callbacks run; if either
            // step fails, it is destroyed and the error rethrown.
            try {
                /* Add the new ctx */
                cache.add(newCtx);

                /* Invoke  @PostActive -- "activate" the new ctx */
                callEjbActivate(newCtx);
            } catch (Throwable ex) {
                /* Destroy the new ejb instance and throw exception */
                destroyEJB(newCtx);
                log.error("Transfer session state failed", ex);
                throw ex;
            }

            /* Save the current state as session state */
            newCtx.setSessionState(newState);
            // Recording the received bytes makes them the baseline that getSessionState compares
            // against, and READY ends the swap.
            newCtx.state = Context.READY;
        }
}
