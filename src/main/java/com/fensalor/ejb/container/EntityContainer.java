/*
 * Runs the entity bean instances of one deployed component: init reads CMP settings, a concurrency
 * policy and the manager's entity cache from the model, and start creates the persistence manager
 * for CMP beans. Contexts for create and home calls come from the pool through createContext and
 * getPooledContext. Contexts for instance calls come from the policy by primary key through
 * getContext, and releaseContext returns them to the pool or hands them to the policy. The
 * transaction callbacks use each context's mustLoad and mustStore flags to load state before use
 * and store it before commit. Components are found through the policy first and then through the
 * cache, which is keyed by the serialized primary key.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.persistence.PersistenceManagerFactory;
import com.fensalor.ejb.timer.EJBTimerService;
import com.fensalor.invocation.InvocationContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.Servant;

/**
 * The container implementation for an entity EJB component.
 */
public final
class EntityContainer extends Container {
    // True if this container is managing container managed persistence.
    private boolean isCMP = false;

    /**
     * Stays null when the model has none; when its cmpClass is set, getPooledContext instantiates
     * that class in place of ejbClass.
     */
    private AbstractSchema schema = null;

    // The persistence manager if any.
    private PersistenceManager pm = null;

    /**
     * Holds null when no method is configured, when the bean lacks it, or when it returns anything
     * but primitive boolean; isEJBModified only calls it for beans that are not CMPState.
     */
    private Method isModifiedMethod;

    /**
     * Looks up contexts and components by key, and releases, passivates and destroys contexts;
     * stop sets it to null.
     */
    private ConcurrencyPolicy policy;
    
    /**
     * Comes from the manager, so it may hold components of other containers; stop removes only
     * this container's entries.
     */
    private EntityCache cache;

    // The entity bean statistics.
    EntityBeanStats stats = new EntityBeanStats();
    
    /**
     * Calls super.init first, because the steps below read ejbClass and the manager.
     */
    @Override
    void init(EJBManager manager, EJBModel model) throws Exception {
	super.init(manager, model);

	EntityBeanModel entity = (EntityBeanModel) model;
	isCMP = entity.isCMP();
	schema = entity.getAbstractSchema();

	String methodName = entity.getIsModifiedMethodName();
	if (methodName != null) {
	    try {
		isModifiedMethod = ejbClass.getMethod(methodName);
		// A method returning Boolean (the object type) is also rejected, because getReturnType
		// must be exactly boolean.
		if (isModifiedMethod.getReturnType() != Boolean.TYPE)
		    isModifiedMethod = null;
	    } catch (NoSuchMethodException ex) {
	    }
	}

	// Initialize the concurrency strategy policy.
	String s = entity.getProperty("concurrency-strategy");
	// Matching ignores case and a missing property means exclusive; "ReadOnly" selects the
	// read-only policy and also marks the container reentrant and read-only, so createContext and
	// getContext refuse create and remove; any other value makes init throw.
	if (s == null || s.equalsIgnoreCase("exclusive")) {
	    policy = new ExclusiveConcurrencyPolicy(this);
	} else if (s.equalsIgnoreCase("parallel")) {
	    policy = new ParallelConcurrencyPolicy(this);
	} else if (s.equalsIgnoreCase("readonly")) {
	    policy = new ReadOnlyConcurrencyPolicy(this);
	    isReentrant = true;
	    isReadOnly = true;
	} else {
	    throw new IllegalArgumentException("Unknown concurrency strategy: "
					       + s);
	}

        cache = manager.getEntityCache();
    }

    /**
     * Creates the persistence manager of a CMP bean, so that a bad EJB QL query fails the start.
     */
    @Override
    public void start() throws Exception {
	if (isCMP)
	    getPersistenceManager();
	super.start();
    }

    @Override
    public void stop() {
	// pm is null for BMP beans or when it was never requested; once cleared, a later
	// getPersistenceManager call would lazily build a new one.
	if (pm != null) {
	    pm.destroy();
	    pm = null;
	}
	if (policy != null) {
	    policy.destroy();
	    policy = null;
	}
        cache.removeAllComponents(this);
	super.stop();
    }

    public final boolean isCMP() {
	return isCMP;
    }

    public final boolean isCMP20() {
	// Always false when the model supplied no schema.
	return schema != null && schema.isCMP20;
    }

    public final AbstractSchema getAbstractSchema() {
	return schema;
    }

    /**
     * The unlocked read serves the common case; creation is checked again under the container's
     * monitor so two threads cannot each build a manager.
     */
    public final PersistenceManager getPersistenceManager() {
	assert isCMP;

	if (pm != null)
	    return pm;

	synchronized (this) {
	    if (pm == null) {
		try {
		    PersistenceManagerFactory pmf =
			getEJBModule().getPersistenceManagerFactory();
		    pm = pmf.newPersistenceManager(this);
		} catch (EJBException ex) {
		    // EJBException is rethrown as is so it is not wrapped twice; any other failure is
		    // wrapped.
		    throw ex;
		} catch (Exception ex) {
		    throw new EJBException(ex);
		}
	    }
	}

	return pm;
    }

    @Override
    public EJBStats getStats() {
	return stats;
    }

    // Bit mask of allowed operations, indexed by invocation type.
    private static final int[] validCall = {
	0, 513, 713, 975, 975, 647, 647, 975, 975, 975, 713, 975, 0, 0, 0
    };

    /**
     * mid selects an entry of validCall and op is tested as a bit of it; entries 0, 12, 13 and 14
     * are zero and refuse every op, and a mid outside 0..14 throws an index exception.
     */
    @Override
    public void checkAccess(int mid, int op) {
	if ((validCall[mid] & op) == 0)
	    throw new IllegalStateException("Operation not allowed");
	// For BMP beans, asking for the timer service during a finder is also refused, even when the
	// mask allows it.
	if (op == MethodOp.OP_GETTIMERSERVICE && !isCMP) {
	    EJBInvocation inv = (EJBInvocation)
		InvocationContext.currentInvocation();
	    if (inv.method != null && inv.method.isFind())
		throw new IllegalStateException("Operation not allowed");
	}
    }

    @Override
    public Component createComponent() {
	return new EntityComponent(this);
    }

    /**
     * Serves instance-method calls: read-only remove and components whose key was cleared are
     * rejected before any context is taken from the policy.
     */
    @Override
    Context getContext(EJBInvocation inv)
	throws RemoveException, EJBException {

	if (isReadOnly && inv.method.isRemove())
	    throw new RemoveException(
		"Remove is not allowed for readonly entity bean");

	EntityComponent comp = (EntityComponent) inv.component;
	if (comp.key == null)
	    throw new ContainerException.NO_SUCH_OBJECT(sm.get("ENTITY_REMOVED"));

	// The loop repeats only when the policy hands back a context that was destroyed between lookup
	// and lock.
	while (true) {
	    EntityContextImpl ctx =policy.getContext(comp.key, inv.method);
	    inv.context = ctx;
	    synchronized (ctx) {
		if (ctx.state == Context.DESTROYED) {
		    // We get the context while it was being evicted.  It
		    // may be used for new EJB instances.  We just retry.
		    continue;
		} else if (ctx.beingRemoved) {
		    throw new ContainerException.NO_SUCH_OBJECT(sm.get("ENTITY_REMOVED"));
		} else if (ctx.state == Context.INVOKING &&
			   !isReentrant && !isLocalCallBack(inv, ctx)) {
		    destroyEJB(ctx);
		    throw new EJBException(sm.get("REENTRANT_DETECTED"));
		}
		ctx.state = Context.INVOKING;
		// nested counts the calls now open on this context; releaseContext decrements it and
		// releases only when it reaches zero.
		ctx.nested++;
		ctx.component = comp;
		// -1 means no transaction completion has been seen during this call; afterCompletion
		// overwrites it while the context is INVOKING.
		ctx.txStatus = -1;
	    }
	    return ctx;
	}
    }

    /**
     * Serves create and home calls with a pooled instance that has no key yet.
     */
    @Override
    Context createContext(EJBInvocation inv)
	throws CreateException, EJBException {

	if (isReadOnly && inv.method.isCreate())
	    throw new CreateException(
		"Create is not allowed for readonly entity bean");

	EntityContextImpl ctx = (EntityContextImpl) getPooledContext();
	inv.context = ctx;
	if (isCMP && inv.method.isCreate()) {
	    PersistenceManager pm = getPersistenceManager();
            EntityBean ejb = (EntityBean) ctx.getEJB();
	    // For a CMP create, the persistence manager resets the bean's persistent state first, so a
	    // reused pooled instance carries none of its earlier fields.
	    pm.ejbReset(ejb);
	}
        if (inv.method.isCreate()) {
            // Only creates move an instance from the pooled to the ready count; a home call leaves
            // the counts as they are.
            stats.removePooledCount();
            stats.addReadyCount();
        }
	ctx.state = Context.INVOKING;
	ctx.component = inv.component;
	ctx.txStatus = -1;
	// Both flags are cleared so that no load or store runs before postCreateEJB binds a key.
	ctx.mustLoad = false;
	ctx.mustStore = false;
        return ctx;
    }

    /**
     * A context without a key (a home call or an unfinished create) goes straight back to the
     * pool.
     */
    @Override
    void releaseContext(EJBInvocation inv) {
	EntityContextImpl ctx = (EntityContextImpl) inv.context;
	if (ctx.state == Context.DESTROYED)
	    return;
	if (ctx.key == null) {
	    addPooledContext(ctx);
	    return;
	}

	// txStatus is read before the lock; when it is not -1, the transaction has already completed
	// during the call, so the policy releases the context at once.
	int status = ctx.txStatus;
	synchronized (ctx) {
	    ctx.nested--;
	    // Example: with nested at 2, the first release leaves 1 and returns. The last release
	    // marks the context INCOMPLETE while a transaction is still open, so afterCompletion
	    // releases it later.
	    if (status == -1) {
		if (ctx.nested > 0)
		    return;
		if (ctx.currentTx != null) {
		    ctx.state = Context.INCOMPLETE;
		    return;
		}
	    }
	}

	policy.releaseContext(ctx, status);
    }

    /**
     * Runs after the create with the key it returned; a transaction already marked or rolled back
     * stops it before any persistence work.
     */
    @Override
    void postCreateEJB(EJBInvocation inv, Object key)
	throws CreateException, EJBException {

	if (!isValidTx(inv.currentTx))
	    throw new CreateException(sm.get("TX_ROLLEDBACK"));

	EntityComponent comp = (EntityComponent) inv.component;
	EntityContextImpl ctx = (EntityContextImpl) inv.context;
	EntityBean ejb = (EntityBean) ctx.getEJB();

	// A CMP bean may return a null key, in which case the persistence manager reads it from the
	// bean's fields; if it is still null the create fails.
	if (key == null && isCMP)
	    key = getPersistenceManager().getPrimaryKey(ejb);
	if (key == null)
	    throw new CreateException("Primary key field not initialized");

	if (isCMP && isValidTx(inv.currentTx)) {
	    getPersistenceManager().ejbCreate(key, ejb);
	    // CMP 2.0 beans are flagged for a store, so postInvokeNoTx or beforeCompletion writes the
	    // fields set after the insert.
	    if (isCMP20())
		ctx.mustStore = true;
	}

	Transaction currentTx = inv.currentTx;
	if (currentTx != null) {
	    try {
		// Registers the context with the transaction table so that flushCache and the transaction
		// callbacks reach it.
		txTable.addEJBSync(currentTx, ctx);
	    } catch (Exception ex) {
		throw new EJBException(ex);
	    }
	    assert ctx.currentTx == null;
	    ctx.currentTx = currentTx;
	}
	
	comp.setKey(key);
	ctx.key = key;
	ctx.beingCreated = true;
	ctx.lastSyncTime = System.currentTimeMillis();
	// nested starts at 1 to match the single releaseContext call that ends this create.
	ctx.nested = 1;
	policy.afterCreate(ctx);
	ctx.state = Context.INVOKING;
    }

    /**
     * Does nothing when the invocation threw; a rolled-back transaction stops it before the
     * delete.
     */
    @Override
    void removeEJB(EJBInvocation inv, Throwable exception) throws Exception {
        if (exception != null)
            return;

	if (!isValidTx(inv.currentTx))
	    throw new RemoveException(sm.get("TX_ROLLEDBACK"));

	EntityContextImpl ctx = (EntityContextImpl) inv.context;

	if (isCMP) {
	    PersistenceManager pm = getPersistenceManager();
            EntityBean ejb = (EntityBean) ctx.getEJB();
	    pm.ejbRemove(ctx.key, ejb);
	}

        EJBTimerService timerService = EJBTimerService.getInstance();
        if (timerService != null)
            timerService.cancelTimers(this, ctx.key);

	// beingRemoved makes getContext and, within the same transaction, findComponent report the
	// entity as gone; clearing mustStore prevents a store after the delete.
	ctx.beingRemoved = true;
	ctx.mustStore = false;
    }

    /**
     * Without a transaction this always returns false; inside one, only a context the policy ties
     * to both key and transaction is checked.
     */
    boolean isEJBBeingRemoved(Object key) {
	Transaction tx = null;
	try {
	    TransactionManager tm = getTransactionManager();
	    if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
		return false;
	    tx = tm.getTransaction();
	} catch (SystemException ex) {
	    throw new EJBException(ex);
	}

	EntityContextImpl ctx = policy.getEJBWithTx(key, tx);
	return (ctx != null && ctx.beingRemoved);
    }

    /**
     * The check and the state change share the lock, so only the first caller counts the discard
     * and notifies the policy.
     */
    @Override
    void discardEJB(Context ctx) {
	// Multiple threads can discard the same EJB.
	synchronized (ctx) {
	    if (ctx.state == Context.DESTROYED)
		return;
	    ctx.state = Context.DESTROYED;
	    ctx.component = null;
	}
        stats.addDiscardCount();

	policy.destroyContext((EntityContextImpl) ctx);

	InvocationContext.closeResources(ctx);
    }

    /**
     * Without a transaction the state is loaded just before the call, and only when the context is
     * flagged.
     */
    @Override
    void preInvokeNoTx(EJBInvocation inv) {
	EntityContextImpl ctx = (EntityContextImpl) inv.context;
	if (ctx.state == Context.DESTROYED)
	    return;
	if (ctx.mustLoad) {
	    loadEJB(ctx);
	    ctx.mustLoad = false;
	}
    }

    /**
     * Without a transaction there is no commit to defer to, so pending state is stored as soon as
     * the call returns.
     */
    @Override
    void postInvokeNoTx(EJBInvocation inv) {
	EntityContextImpl ctx = (EntityContextImpl) inv.context;
	if (ctx.state == Context.DESTROYED)
	    return;
	if (ctx.mustStore)
	    storeEJB(ctx);
    }

    @Override
    void afterBegin(EJBInvocation inv) {
	EntityContextImpl ctx = (EntityContextImpl) inv.context;
	if (ctx.state == Context.DESTROYED)
	    return;
	// The policy is told about the new transaction before the mustLoad check.
	policy.afterBegin(ctx);
	if (ctx.mustLoad) {
	    loadEJB(ctx);
	    ctx.mustLoad = false;
	}
    }

    /**
     * Stores pending changes before commit, inside a fresh invocation with resources enlisted in
     * the transaction.
     */
    @Override
    void beforeCompletion(Context context) {
	EntityContextImpl ctx = (EntityContextImpl) context;
	if (ctx.state == Context.DESTROYED)
	    return;
	if (ctx.mustStore)
	    enlistResourcesAndStoreEJB(ctx);
    }

    /**
     * Every status other than committed is counted as a rollback.
     */
    @Override
    void afterCompletion(Context context, int status) {
	EntityContextImpl ctx = (EntityContextImpl) context;
	if (ctx.state == Context.DESTROYED)
	    return;

        // Statistics.
        if (status == Status.STATUS_COMMITTED)
            stats.addCommittedCount();
        else
            stats.addRolledbackCount();

	// While a call is still running, the status is only recorded and releaseContext passes it to
	// the policy. An idle or INCOMPLETE context is released now, inside a temporary invocation
	// that is always left.
	if (ctx.state == Context.INVOKING) {
	    ctx.txStatus = status;
	} else {
	    try {
		EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
		InvocationContext.enter(inv);
		policy.releaseContext(ctx, status);
	    } catch (Exception ex) {
		log.error("Error release entity bean context.", ex);
	    } finally {
		InvocationContext.leave(null);
	    }
	}
    }

    /**
     * No transaction counts as valid; marked, rolling or rolled back counts as invalid, and so
     * does a failure to read the status.
     */
    private boolean isValidTx(Transaction tx) {
	if (tx == null)
	    return true;
	try {
	    switch (tx.getStatus()) {
	    case Status.STATUS_MARKED_ROLLBACK:
	    case Status.STATUS_ROLLEDBACK:
	    case Status.STATUS_ROLLING_BACK:
		return false;
	    default:
		return true;
	    }
	} catch (SystemException ex) {
	    return false;
	}
    }

    void loadEJB(EntityContextImpl ctx) {
	EntityBean ejb = (EntityBean) ctx.getEJB();
	// For CMP the persistence manager fills the fields before the bean's own ejbLoad runs.
	if (isCMP) {
	    PersistenceManager pm = getPersistenceManager();
	    pm.ejbLoad(ctx.key, ejb);
	}
	try {
	    EJBInvocation inv = (EJBInvocation)
		InvocationContext.currentInvocation();
	    // The invocation type is set so that checkAccess applies the ejbLoad rules while the
	    // callback runs.
	    inv.invokeType = MethodOp.MID_EJBLOAD;
	    ejb.ejbLoad();
	} catch (RemoteException ex) {
	    // The RemoteException becomes an EJBException that keeps its message and stack trace but
	    // not its cause.
	    EJBException ex2 = new EJBException(ex.getMessage());
	    ex2.setStackTrace(ex.getStackTrace());
	    throw ex2;
	}
	ctx.lastSyncTime = System.currentTimeMillis();
    }

    /**
     * Gets the result from the generated CMPState status when there is one, otherwise from the
     * configured method; with neither, the bean counts as modified and is always stored.
     */
    boolean isEJBModified(EntityContextImpl ctx) {
	EntityBean ejb = (EntityBean) ctx.getEJB();
	boolean isModified = true;

	if (ejb instanceof CMPState) {
	    isModified = (
		((CMPState) ejb).__CMP_getStatus() == CMPState.MODIFIED);
	} else if (isModifiedMethod != null) {
	    try {
		Boolean b = (Boolean) isModifiedMethod.invoke(ejb);
		isModified = b;
	    } catch (Exception ex) {
		//
		// NOTE: WE NEED TO REPORT AN ERROR
		//
	    }
	}

	return isModified;
    }

    void storeEJB(EntityContextImpl ctx) {
	EntityBean ejb = (EntityBean) ctx.getEJB();

	// ejbStore runs for every CMP bean, but for a BMP bean only when it reports a change. Example:
	// a BMP bean whose method returns false gets no callback at all.
	if (isCMP || isEJBModified(ctx)) {
	    try {
		EJBInvocation inv = (EJBInvocation)
		    InvocationContext.currentInvocation();
		inv.invokeType = MethodOp.MID_EJBSTORE;
		ejb.ejbStore();
	    } catch (RemoteException ex) {
		EJBException ex2 = new EJBException(ex.getMessage());
		ex2.setStackTrace(ex.getStackTrace());
		throw ex2;
	    }
	    if (!isCMP)
		ctx.lastSyncTime = System.currentTimeMillis();
	}

	// The check comes after ejbStore because the callback may change fields. Example: a CMP bean
	// with no changes gets ejbStore but no database write.
	if (isCMP && isValidTx(ctx.currentTx) && isEJBModified(ctx)) {
	    PersistenceManager pm = getPersistenceManager();
	    pm.ejbStore(ctx.key, ejb);
	    ctx.lastSyncTime = System.currentTimeMillis();
	}
    }

    /**
     * Any failure destroys the instance before it is rethrown, with checked exceptions wrapped;
     * the invocation is left in every case.
     */
    private void enlistResourcesAndStoreEJB(EntityContextImpl ctx) {
	try {
	    EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
	    InvocationContext.enter(inv);
	    InvocationContext.enlistResources();
	    storeEJB(ctx);
	    InvocationContext.delistResources(XAResource.TMSUCCESS);
	    InvocationContext.releaseResources(ctx);
	} catch (RuntimeException ex) {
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

    /**
     * The context must already be the current invocation's context; a failed ejbActivate destroys
     * the instance.
     */
    void callEjbActivate(EntityContextImpl ctx) {
	EJBInvocation inv = (EJBInvocation) InvocationContext.currentInvocation();
	assert inv.context == ctx;
	try {
	    EntityBean ejb = (EntityBean) ctx.getEJB();
	    inv.invokeType = MethodOp.MID_EJBACTIVATE;
	    ejb.ejbActivate();
	} catch (Exception ex) {
	    destroyEJB(ctx);
	    throw new EJBException("Error activating entity bean.", ex);
	}
    }

    /**
     * Reports failure by returning false, after logging and closing the context's resources, so
     * the caller decides what happens next.
     */
    boolean callEjbPassivate(EntityContextImpl ctx) {
	EJBInvocation inv = (EJBInvocation)
	    InvocationContext.currentInvocation();
	assert inv.context == ctx;
	try {
	    EntityBean ejb = (EntityBean) ctx.getEJB();
	    inv.invokeType = MethodOp.MID_EJBPASSIVATE;
	    ejb.ejbPassivate();
	    return true;
	} catch (Throwable ex) {
	    log.error("Error passivating EJB.", ex);
	    InvocationContext.closeResources(ctx);
	    return false;
	}
    }

    @Override
    Context getPooledContext() {
	EJBInvocation inv = (EJBInvocation)
	    InvocationContext.currentInvocation();
	// A reused pooled context is not counted again; only newly built ones add to the pooled count.
	EntityContextImpl ctx = (EntityContextImpl) super.getPooledContext();
	if (ctx != null) {
	    assert ctx.state == Context.POOLED;
	    inv.context = ctx;
	    return ctx;
	}

	try {
	    inv.invokeType = MethodOp.MID_CONSTRUCTOR;
	    EntityBean ejb;
	    if (schema != null && schema.cmpClass != null)
		ejb = (EntityBean) schema.cmpClass.newInstance();
	    else
		ejb = (EntityBean) ejbClass.newInstance();

	    // Beans that implement CMPState are given the persistence manager before setEntityContext
	    // runs.
	    if (ejb instanceof CMPState) {
		PersistenceManager pm = getPersistenceManager();
		((CMPState) ejb).__CMP_setPersistenceManager(pm);
	    }

	    inv.context = ctx = new EntityContextImpl(this, ejb);
	    inv.invokeType = MethodOp.MID_SETCONTEXT;
	    ejb.setEntityContext(ctx);
	} catch (InstantiationException ex) {
	    throw new EJBException("Error creating entity bean.", ex);
	} catch (IllegalAccessException ex) {
	    throw new EJBException("Error creating entity bean.", ex);
	} catch (RemoteException ex) {
	    EJBException ex2 = new EJBException(ex.getMessage());
	    ex2.setStackTrace(ex.getStackTrace());
	    throw ex2;
	}

	ctx.state = Context.POOLED;
        stats.addPooledCount();
	return ctx;
    }

    /**
     * Marking the context destroyed first stops a second destroy from running the same steps
     * again.
     */
    @Override
    protected void destroyPooledContext(Context ctx) {
	if (ctx.state == Context.DESTROYED)
	    return;
	ctx.state = Context.DESTROYED;
	ctx.component = null;
        stats.removePooledCount();
	// A failing unsetEntityContext is only logged; resources are closed and the invocation is left
	// either way.
	try {
	    EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
	    InvocationContext.enter(inv);
	    EntityBean ejb = (EntityBean) ctx.getEJB();
	    inv.invokeType = MethodOp.MID_SETCONTEXT;
	    ejb.unsetEntityContext();
	} catch (Exception ex) {
	    log.error("Error destroying entity bean.", ex);
	} finally {
	    InvocationContext.closeResources(ctx);
	    InvocationContext.leave(null);
	}
    }

    void passivateEJB(EntityContextImpl ctx) {
	policy.passivateEJB(ctx);
    }

    /**
     * Every call must be followed by postInvoke on the same thread, since the invocation entered
     * here is left there; any failure arrives wrapped in PreInvokeException.
     */
    public final Context preInvoke(MethodDesc method) throws PreInvokeException {
	// This method is used by home methods to perform transaction treatment
	// on the beans associated within current transaction.  The finder will
	// then be able to get up-to-date data.
	try {
	    EJBInvocation inv = new EJBInvocation(this, null, null, method);
	    InvocationContext.enter(inv);
	    Context ctx = createContext(inv);
	    assert inv.context == ctx;
	    preInvokeTx(inv);
	    // Only finders other than findByPrimaryKey flush pending stores.
	    if (method.isFind() && method.isFindByPrimaryKey() == false)
	        flushCache();
	    inv.invokeType = MethodOp.MID_HOME;
	    return ctx;
	} catch (Throwable ex) {
	    throw new PreInvokeException(ex);
	}
    }

    /**
     * Runs transaction post-processing, then releases resources and the context; the result of
     * leave is what the caller should throw, if anything.
     */
    public final Throwable postInvoke(Throwable ex) {
	EJBInvocation inv = (EJBInvocation) InvocationContext.currentInvocation();
	ex = postInvokeTx(inv, ex);
	if (inv.context != null) {
	    InvocationContext.releaseResources(inv.context);
	    releaseContext(inv);
	}
	return InvocationContext.leave(ex);
    }

    public final void flushCache() {
	Transaction currentTx = null;
	try {
	    TransactionManager tm = getTransactionManager();
	    currentTx = tm.getTransaction();
	} catch (SystemException ex) {
	    throw new EJBException(ex);
	}
	// Without a transaction, or with no contexts registered for it, there is nothing to store.
	if (currentTx == null)
	    return;

	List<Context> ctxs = txTable.getRegisteredEJBs(currentTx);
	if (ctxs == null)
	    return;

	// Store the modified entity beans registered with the current
	// transaction, iterating in reverse.
	int i = ctxs.size();
	while (--i >= 0) {
	    Context ctx = ctxs.get(i);
	    if (ctx.state == Context.DESTROYED)
		continue;
	    if (ctx instanceof EntityContextImpl == false)
		continue;
	    EntityContextImpl context = (EntityContextImpl) ctx;
	    // The transaction may hold contexts of other entity containers, so each one is stored by
	    // its own container.
	    EntityContainer container = (EntityContainer) ctx.getContainer();
	    if (context.mustStore)
		container.enlistResourcesAndStoreEJB(context);
	}
    }

    /**
     * An entity removed in the current transaction is reported as not found; otherwise the policy
     * is asked first and the persistence manager's finder is the fallback.
     */
    public final Component findComponent(Object key) throws FinderException {
	if (isEJBBeingRemoved(key))
	    throw new ObjectNotFoundException(sm.get("ENTITY_REMOVED"));

	Component comp = policy.getComponent(key);
	if (comp == null) {
	    PersistenceManager pm = getPersistenceManager();
	    // The key returned by the finder, not the argument, is what locates the component.
	    key = pm.ejbFindByPrimaryKey(key);
	    comp = getComponent(key);
	}
	assert comp.container == this;
	return comp;
    }

    /**
     * Looks in the policy first, then in the shared cache by serialized key; a component missing
     * from the cache, or cached with a cleared key, is replaced by a new one.
     */
    @Override
    public final Component getComponent(Object primKey) {
        EntityComponent comp = policy.getComponent(primKey);
        if (comp == null) {
            ObjectKey key;
            try {
                byte[] oid = serializeObject(primKey);
                key = new ObjectKey(oid, this);
            } catch (IOException ex) {
                throw new EJBException("Cannot create object key.", ex);
            }
            //
            // Three cases to consider:
            //   1. Component found with non-null EJB key.
            //   2. Component found with but null EJB key.
            //   3. Component not found.
            //
            // The structure of the following code is to make case 1 and 2
            // lockless.
            //
            comp = cache.getComponent(key);
            if (comp == null || comp.key == null) {
                comp = new EntityComponent( this, primKey, key);
                cache.addComponent( key, comp);
            }
        }
	return comp;
    }

    @Override
    Servant getEJBObjectTie(byte[] oid) {
	// Starts from the object id, the serialized primary key, rather than from a key object.
	ObjectKey key = new ObjectKey(oid, this);

	//
	// Three cases to consider:
        //   1. Component found with non-null EJB key.
        //   2. Component found with null EJB key.
        //   3. Component not found.
	//
	// The structure of the following code is to make case 1 and 2
	// lockless.
	//
	EntityComponent comp = cache.getComponent(key);
	if (comp == null || comp.key == null) {
	    Object primKey;
	    try {
		// An id that cannot be deserialized is reported to the CORBA caller as OBJECT_NOT_EXIST.
		primKey = deserializeObject(oid);
	    } catch (IOException ex) {
		throw new OBJECT_NOT_EXIST("Invalid object ID");
	    } catch (ClassNotFoundException ex) {
		throw new OBJECT_NOT_EXIST("Invalid object ID");
	    }

            // A component the policy already holds is preferred over a new one, and whichever is
            // chosen goes into the cache.
            comp = policy.getComponent(primKey);
	    if (comp == null) {
		//
		// NOTE: WE NEED SOME WAY OF VERIFY THE KEY!
		//
		comp = new EntityComponent(this, primKey, key);
	    }

	    cache.addComponent(key, comp);
	}

	return comp.getEJBObjectTie();
    }
}
