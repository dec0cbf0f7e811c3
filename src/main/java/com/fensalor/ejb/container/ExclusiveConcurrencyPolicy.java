/*
 * Gives each entity bean instance one owner at a time: one transaction, one call running its own
 * new transaction, or non-transactional callers (several at once only when the bean is reentrant).
 * getContext finds or creates the cached context for a key, locks it through lock, and activates
 * it if it is pooled. releaseContext then settles its state from the transaction outcome and
 * either calls unlock or destroys it. Blocked callers wait on the context's monitor and look the
 * key up again after each wakeup, while detectDeadLock keeps wait-for edges in the shared TxTable
 * and fails a transaction that would close a cycle.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.util.StringManager;

import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class
ExclusiveConcurrencyPolicy
    implements ConcurrencyPolicy
{
    private EntityContainer container;
    private EntityBeanStats stats;
    private EntityCache cache;
    private TxTable txTable;
    /**
     * Copied from the container; it lets several non-transactional calls hold the same context
     * together.
     */
    private boolean reentrant;
    /**
     * Set from the force-refresh property; it makes afterBegin demand a reload at the start of
     * every transaction.
     */
    private boolean forceLoad;
    /**
     * Milliseconds since the last sync after which afterBegin demands a reload; zero or less turns
     * the check off.
     */
    private long timeout;
    /**
     * Set by destroy so that a getContext retry after teardown throws instead of looping again.
     */
    private boolean destroyed;

    /**
     * Lock modes that getContext picks from the method's transaction attribute and the caller's
     * transaction: no transaction, the caller's transaction, or a transaction started for this
     * call.
     */
    private static final int NO_TX = 0;
    private static final int CLIENT_TX = 1;
    private static final int NEW_TX = 2;
    private static final long DEFAULT_TIMEOUT = 30000L; //ms
    
    private static Logger log = Logger.getLogger("ejb.lock");
    private static StringManager sm = StringManager.getManager();
    
    private void TRACE(String msg) {
        log.debug(msg);
    }

    public
    ExclusiveConcurrencyPolicy(EntityContainer container)
    {
        this.container = container;
        stats = (EntityBeanStats)container.getStats();
        cache = container.getEJBManager().getEntityCache();
        txTable = TxTable.getInstance();
        reentrant = container.isReentrant();
        
        EJBModel model = container.getEJBModel();
        String s = model.getProperty("force-refresh");
        if(s!=null && s.equalsIgnoreCase("true"))
            forceLoad = true;
        s = model.getProperty("expiration-time");
        if(s == null)
            timeout = DEFAULT_TIMEOUT;
        else{
            try{
                // The property is in seconds, and multiplying by 1000L gives a long, so "45"
                // becomes 45000 ms; an unparsable value falls back to 30000 ms.
                timeout = Integer.parseInt(s) * 1000L;
            }catch(NumberFormatException ex){
                timeout = DEFAULT_TIMEOUT;
            }
        }
    }

    /**
     * Returns the cached component only when its context is not destroyed and the component still
     * has a key; it takes no lock and loads nothing.
     */
    public EntityComponent getComponent(Object key)
    {
        EntityComponent comp = null;
        EntityContextImpl ctx = cache.get(key, container);
        if(ctx != null && ctx.state != Context.DESTROYED){
            comp = (EntityComponent)ctx.component;
            if(comp != null && comp.key != null){
                assert key.equals(comp.key);
                return comp;
            }
        }
        return null;
    }

    public EntityContextImpl getContext(Object key, MethodDesc method)
    {
        EntityContextImpl ctx = null;
        Transaction tx = null;
        int txCtx = NO_TX;

        try{
            TransactionManager tm = container.getTransactionManager();
            tx = tm.getTransaction();
        }catch(SystemException ex){
            throw new EJBException(ex);
        }

        // Turns the attribute code and the presence of a caller transaction into a lock mode: for
        // example, code 3 gives NEW_TX without a caller transaction and CLIENT_TX with one, while
        // codes 0 and 6 lock with no transaction even when one is active.
        int txAttr = method.getTxAttr();
        switch(txAttr){
        case 0:
        case 6:
            txCtx = NO_TX;
            break;
        case 2:
            txCtx = tx != null ? CLIENT_TX : NO_TX;
            break;
        case 3:
        case 5:
            txCtx = tx != null ? CLIENT_TX : NEW_TX;
            break;
        case 4:
            txCtx = NEW_TX;
            break;
        default:
            assert false;
        }

        // Lookup and insert share the cache monitor so that two callers for one key get the same
        // context; the lock is taken outside that monitor so a waiting caller does not block the
        // whole cache.
        while(true){
            synchronized(cache){
                ctx = cache.get(key, container);
                if(ctx == null){
                    ctx = (EntityContextImpl)container.getPooledContext();
                    ctx.key = key; 
                    cache.add(ctx);
                }
            }
            // False means the caller waited or the context was destroyed, so the key is looked up
            // again because the cached context may have been replaced.
            if(lock(ctx, txCtx, tx))
                break;
            if(destroyed)
                throw new ContainerException.NO_SUCH_OBJECT(sm.get("CONTAINER_UNDEPLOYED"));
        }
        
        cache.updateLru(ctx);
        
        // A context fresh from the pool has no bean state yet, so it is activated here and counted
        // as a cache miss.
        if(ctx.state == Context.POOLED){
            container.callEjbActivate(ctx);
            ctx.state = Context.READY;	
            stats.removePooledCount();
            stats.addReadyCount();
            stats.addCacheMissCount();
        }else
            stats.addCacheHitCount();

        ctx.mustStore = true;
        return ctx;
    }

    /**
     * Status -1 is handled like a commit. After a commit a removed bean is destroyed; after any
     * other outcome a bean created in that transaction is destroyed, and a surviving bean is
     * marked to reload. Destroyed contexts skip unlock because destroyContext wakes the waiters
     * itself.
     */
    public void releaseContext(EntityContextImpl ctx, int status)
    {
        ctx.currentTx = null;
        EntityComponent comp = (EntityComponent)ctx.component;
        if(status == -1 || status == Status.STATUS_COMMITTED){
            if(ctx.beingRemoved){
                comp.destroy();
                destroyEJB(ctx);
                destroyContext(ctx);
                return;
            }else{
                ctx.state = Context.READY;
                ctx.beingCreated = false;
            }
        }else{
            if(ctx.beingCreated){
                comp.destroy();
                destroyEJB(ctx);
                destroyContext(ctx);
                return;
            }else{
                ctx.state = Context.READY;
                ctx.mustLoad = true;
                ctx.beingRemoved = false;
            }
        }

        unlock(ctx);
    }

    /**
     * Returns true when the caller now owns the context, or false after a wait, a deadlock check
     * or on a destroyed context, so that the caller retries. Ownership lives in ts while a
     * transaction holds the context; otherwise invokers is -1 for a new-transaction call, a
     * positive count of non-transactional callers, or 0 when the context is free.
     */
    private boolean lock(EntityContextImpl ctx, int txCtx, Transaction tx)
    {
        synchronized(ctx){
            if(ctx.state == Context.DESTROYED)
                return false;

            TxTable.Entry ts = ctx.ts;
            int invokers = ctx.invokers;
            // The caller's own transaction already holds the context, so a re-entry from that
            // transaction passes without counting another lock.
            if(tx != null && ts != null && tx.equals(ts.tx)){
                TRACE("lock with client-tx");
                assert ctx.ts==txTable.get(tx);
                return true;
            }
            
            if(txCtx == NO_TX){
                if(reentrant){
                    if(ts == null && invokers >= 0){
                        TRACE("lock with no-tx (reentrant)");
                        ctx.invokers++;
                        stats.addLockedCount();
                        return true;
                    }
                }else{
                    if(ts == null && invokers == 0){
                        TRACE("lock with no-tx");
                        ctx.invokers++;
                        stats.addLockedCount();
                        return true;
                    }
                }
            }else if(txCtx == NEW_TX){
                if(ts == null && invokers == 0){
                    TRACE("lock with new-tx");
                    ctx.invokers = -1;
                    stats.addLockedCount();
                    return true;
                }
            }else{
                assert txCtx == CLIENT_TX && tx != null;
                // Another transaction holds the context; detectDeadLock either throws or waits,
                // and false then sends the caller back to retry.
                if(invokers == 0){
                    if(ts == null){
                        TRACE("lock with client-tx (first time)");
                        ctx.ts = txTable.add(tx);
                        stats.addLockedCount();
                        return true;
                    }
                    assert(!tx.equals(ts.tx));
                    detectDeadLock(ctx, tx);
                    return false;
                }
            }

            // Sleeps until unlock, destroyContext or a replacement in afterCreate notifies this
            // context; the waiter count lets those skip notify when nobody is waiting.
            ctx.waiters++;
            stats.addLockWaiterCount();
            try{
                long startTime = System.currentTimeMillis();
                ctx.wait();
                stats.addLockWaitTime(System.currentTimeMillis() - startTime);
            }catch(InterruptedException ex){
                throw new EJBException(ex);
            }finally{
                ctx.waiters--;
                stats.removeLockWaiterCount();
            }
        }
        return false;
    }

    /**
     * Runs while lock holds the context monitor, which the wait below needs. Each entry's edge
     * points to the entry it waits for. If the walk from the holder's edge reaches the caller's
     * entry, a cycle exists: for example, T1 holds A and waits for T2's B, so when T2 asks for A
     * the walk from T1 reaches T2 and T2 is rolled back.
     */
    private void detectDeadLock(EntityContextImpl ctx, Transaction tx)
    {
        TxTable.Entry holder = ctx.ts;
        boolean deadlocked = false;
        
        TxTable.Entry locker;
        synchronized(txTable){
            locker = txTable.get(tx);
            if(locker != null){
                TxTable.Entry ts = holder.edge;
                while(ts != null){
                    assert ts != holder;
                    if(ts == locker){
                        deadlocked = true;
                        break;
                    }
                    ts = ts.edge;
                }
            }
            if(!deadlocked){
                locker = txTable.add(tx);
                locker.edge = holder;
                holder.count++;
            }
        }
	
        // The transaction is marked rollback-only so it cannot commit; a failure to mark it is
        // ignored because the exception is thrown anyway.
        if(deadlocked){
            stats.addDeadLockCount();
            try{
                tx.setRollbackOnly();
            }catch(Throwable t){}
            String method = "";
            EJBInvocation inv = 
                (EJBInvocation)InvocationContext.currentInvocation();
            if(inv != null && inv.method != null)
                method = inv.method.getMethod().toString();
            String message = sm.get("DEAD_LOCK", method);
            container.log.error(message);
            throw new ContainerException.ROLLEDBACK(message);
        }
		
        ctx.waiters++;
        stats.addLockWaiterCount();
        try{
            long startTime = System.currentTimeMillis();
            ctx.wait();
            stats.addLockWaitTime(System.currentTimeMillis() - startTime);
        }catch(InterruptedException ex){
            throw new EJBException(ex);
        }finally{
            ctx.waiters--;
            stats.removeLockWaiterCount();
            // The wait has ended either way, so the edge and the entries taken for it are released
            // before lock returns false.
            synchronized(txTable){
                locker.edge = null;
                txTable.remove(locker);
                txTable.remove(holder);
            }
        }
    }

    /**
     * Undoes whichever mode lock or afterBegin recorded and wakes one waiter; that waiter returns
     * false from lock and retries, so one wakeup per release is enough.
     */
    private void unlock(EntityContextImpl ctx)
    {
        synchronized(ctx){
            if(ctx.ts != null){
                TRACE("unlock with tx");
                assert ctx.invokers==0;
                txTable.remove(ctx.ts);
                ctx.ts = null;
            }else{
                if(ctx.invokers == -1){
                    TRACE("unlock with new-tx");
                    ctx.invokers = 0;
                }else{
                    TRACE("unlock with no-tx");
                    assert ctx.invokers > 0;
                    ctx.invokers--;
                }
            }
            if(ctx.waiters > 0){
                TRACE("notify");
                ctx.notify();
            }
            stats.removeLockedCount();
        }
    }

    /**
     * A context without a key never entered the cache, so only the pooled count changes. Otherwise
     * it leaves the cache and every waiter is woken; each sees DESTROYED in lock and retries from
     * the cache.
     */
    public void destroyContext(EntityContextImpl ctx)
    {
        assert ctx.state == Context.DESTROYED;
        
        if(ctx.key == null){
            stats.removePooledCount();
            return;
        }

        cache.remove(ctx);

        synchronized(ctx){
            if(ctx.ts != null){
                txTable.remove(ctx.ts);
                ctx.ts = null;
            }

            TRACE("unlock when destroyed");

            if(ctx.waiters > 0)
                ctx.notifyAll();
        }

        stats.removeLockedCount();
        stats.removeReadyCount();
    }

    /**
     * A context locked with NEW_TX (invokers -1, no ts) is handed to the transaction the container
     * has just begun, so later calls in that transaction pass lock's same-transaction check. A
     * reload is then demanded when forced, or when the state is older than the timeout: with 30000
     * ms and a last sync 40000 ms ago, mustLoad is set.
     */
    public void afterBegin(EntityContextImpl ctx)
    {
        assert ctx.currentTx != null;

        if (ctx.ts==null) {
            synchronized(ctx){
                TRACE("relock with new-tx");
                assert ctx.ts == null && ctx.invokers == -1; 
                ctx.ts = txTable.add(ctx.currentTx);
                ctx.invokers = 0;
            }
        }

        if(forceLoad)
            ctx.mustLoad = true;
        else{
            long currentTime = System.currentTimeMillis();
            if(timeout > 0 && (currentTime - ctx.lastSyncTime) > timeout)
                ctx.mustLoad = true;
        }
    }

    /**
     * Locks a new context for its creator and then publishes it under its key. If a context for
     * that key is already cached, that old context is locked in the same mode, its bean is torn
     * down under a temporary invocation, and the new context takes its place. Waiters on the old
     * context are then woken to retry, and a failed lock on it loops back to a fresh lookup.
     */
    public void afterCreate(EntityContextImpl ctx)
        throws CreateException
    {
        Transaction tx = ctx.currentTx;
        assert ctx.ts == null && ctx.invokers == 0;
        if (tx == null) {
            TRACE("lock with no-tx");
            ctx.invokers++;
        }else{
            TRACE("lock with tx");
            ctx.ts = txTable.add(tx);
        }
            
        stats.addLockedCount();

        Object key = ctx.key;
        while(true){
            EntityContextImpl old = null;
            synchronized(cache){
                old = cache.get(key, container);
                if(old == null){
                    cache.add(ctx);
                    return;
                }
            }

            if(lock(old, tx==null?NO_TX:CLIENT_TX, tx)){
                try{
                    EJBInvocation inv = new EJBInvocation(container, old, null, null);
                    InvocationContext.enter(inv);
                    destroyEJB(old);
                }catch(Throwable ex){
                    container.log.error("Error destroying entity bean.", ex);
                }finally{
                    InvocationContext.leave(null);
                }

                synchronized(cache){
                    cache.remove(old);
                    cache.add(ctx);
                }

                synchronized(old){
                    if(old.ts != null){
                        txTable.remove(old.ts);
                        old.ts = null;
                    }

                    TRACE("unlock when replaced");
                    old.notifyAll();
                }
                
                stats.removeReadyCount();
                stats.removeLockedCount();
                break;
            }
        }
    }

    /**
     * Returns the cached context only if it is bound to the given transaction; tx must not be null
     * because equals is called on it.
     */
    public EntityContextImpl getEJBWithTx(Object key, Transaction tx)
    {
        EntityContextImpl ctx = cache.get(key, container);
        if(ctx != null){
            Transaction beanTx = ctx.currentTx;
            if(beanTx != null && tx.equals(beanTx))
                return ctx;
        }
        return null;
    }

    /**
     * Only an idle context is passivated, and setting invokers to -1 inside the monitor keeps lock
     * from handing it out meanwhile. If passivation or teardown throws, the container's destroyEJB
     * takes over and destroyContext is skipped.
     */
    public void passivateEJB(EntityContextImpl ctx)
    {
        synchronized(ctx){
            if(ctx.state == Context.DESTROYED)
                return;
            if(ctx.invokers != 0 || ctx.ts != null)
                return;
            ctx.invokers = -1;
        }

        EntityBean ejb = (EntityBean)ctx.getEJB();
        if(ejb instanceof CMPState)
            ((CMPState)ejb).__CMP_setStatus(CMPState.UNINITIALIZED);
            
        try{
            EJBInvocation inv = new EJBInvocation(container, ctx, null, null);
            InvocationContext.enter(inv);
            inv.invokeType = MethodOp.MID_EJBPASSIVATE;
            ejb.ejbPassivate();
            destroyEJB(ctx);
        }catch(Throwable ex){
            container.destroyEJB(ctx);
            return;
        }finally{
            InvocationContext.leave(null);
        }
        
        destroyContext(ctx);
    }

    public void destroy()
    {
        destroyed = true;

        List<EntityContextImpl> v = cache.getAll(container);
        int size = v.size();
        for(int i=0; i<size; i++){
            container.destroyEJB(v.get(i));
        }
    }

    /**
     * Marks the context DESTROYED first so that lock refuses it; a failure in unsetEntityContext
     * is logged, and the context's resources are closed in every case.
     */
    private void destroyEJB(EntityContextImpl ctx)
    {
        ctx.state = Context.DESTROYED;
        ctx.component = null;
        EntityBean ejb = (EntityBean)ctx.getEJB();
        if(ejb instanceof CMPState)
            ((CMPState)ejb).__CMP_setStatus(CMPState.UNINITIALIZED);

        try{
            EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
            inv.invokeType = MethodOp.MID_SETCONTEXT;
            ejb.unsetEntityContext();
        }catch(Exception ex){
            container.log.error("Error destroying entity bean.", ex);
        }finally{
            InvocationContext.closeResources(ctx);
        }
    }
}
