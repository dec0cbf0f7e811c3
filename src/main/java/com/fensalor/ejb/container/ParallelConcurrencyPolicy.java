package com.fensalor.ejb.container;

import com.fensalor.ejb.persistence.CMPState;

import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A parallel concurrency policy (which allows the same instance of a
 * specific entity bean to be active in more than one concurrent transaction
 * at any given point in time).
 *
 * <ul>
 * <li> If the first method is <em>ejbCreate</em>, the entity bean
 * instance is brought into the <em>ready</em>
 * state (<em>ejbCreate</em> and <em>ejbPostCreate</em> are called).
 * The Entity instance is enlisted with the transaction after creation.
 * <li> For any other business method, the entity is taken from the
 * transaction cache if present; otherwise it is taken from the pool
 * and brought into the <em>ready</em> state (<em>ejbActivate</em> is called).
 * </ul>
 */
public class ParallelConcurrencyPolicy
    implements ConcurrencyPolicy
{
    // The managed container associated with the entity data class.
    private EntityContainer container;

    // Entity bean statistics.
    private EntityBeanStats stats;

    private EntityCache cache;

    public ParallelConcurrencyPolicy(EntityContainer container) {
        this.container = container;
        this.stats = (EntityBeanStats) container.getStats();
        this.cache = new EntityCache(0);
    }

    /**
     * This policy does not keep components by primary key, so
     * <em>null</em> is always returned.
     *
     * @param key the primary key of the enterprise bean instance.
     * @return <em>null</em>
     */
    public EntityComponent getComponent(Object key) {
        return null;
    }

    /**
     * Return an entity context for the given method with given primary
     * key.
     */
    public EntityContextImpl getContext(Object key, MethodDesc method) {
        // Try transaction cache.
        EntityContextImpl ctx = null;
        Transaction tx = null;
        int txAttr = method.getTxAttr();
        // The current transaction is looked up only for these attribute values. For any other
        // value the transaction cache is never consulted and a pooled instance is always used.
        if (txAttr == 2 ||
            txAttr == 3 ||
            txAttr == 5) {
            try {
                TransactionManager tm = container.getTransactionManager();
                tx = tm.getTransaction();
            } catch (SystemException ex) {
                throw new EJBException(ex);
            }
        }
        if (tx != null) {
            ctx = cache.get(key, tx, container);
            if (ctx != null) {
                // A cached context is reused within its transaction and is still marked to be
                // stored.
                ctx.mustStore = true;
                return ctx;
            }
        }

        // Remove instance from pool and set primary key.
        ctx = (EntityContextImpl)container.getPooledContext();

        // The key must be set before ejbActivate so the bean can see its identity during
        // activation.
        ctx.key = key;
        container.callEjbActivate(ctx);
        ctx.state = Context.READY;
        ctx.mustStore = true;

        // Adjust instance counters.
        stats.removePooledCount();
        stats.addReadyCount();

        return ctx;
    }

    public void releaseContext(EntityContextImpl ctx, int state) {
        // Remove instance from the transaction cache.
        if (ctx.currentTx != null) {
            cache.remove(ctx);
            ctx.currentTx = null;
        }

        // Determine whether the instance has been removed.
        boolean isRemoved = false;
        // For states -1 and 3, removal depends on beingRemoved. For every other state it depends
        // on beingCreated, which covers a create that did not complete.
        switch(state) {
        case -1:
        case Status.STATUS_COMMITTED:
            isRemoved = ctx.beingRemoved;
            break;
        default:
            isRemoved = ctx.beingCreated;
        }

        if (isRemoved) {
            ctx.component.destroy();
            ctx.component = null;
        }

        // Reset the CMP status of the bean.
        EntityBean ejb = (EntityBean)ctx.getEJB();
        if (ejb instanceof CMPState) {
            ((CMPState)ejb).__CMP_setStatus(CMPState.UNINITIALIZED);
        }

        // If the instance has not been removed, ejbPassivate must be
        // called before it is returned to the pool.

        // Adjust instance counters to reflect return to pool.
        stats.removeReadyCount();
        // The ready count drops even when passivation fails. In that case the instance is not
        // returned to the pool and the pooled count is not raised.
        if (!isRemoved && !container.callEjbPassivate(ctx))
            return;

        // Add the EJB instance back into the pool of free instances.
        container.addPooledContext(ctx);
        stats.addPooledCount();
    }

    public void destroyContext(EntityContextImpl ctx) {
        // Adjust instance counters.
        if (ctx.key != null)
            stats.removeReadyCount();
        else
            stats.removePooledCount();

        // Remove instance from the transaction cache.
        if (ctx.currentTx != null) {
            cache.remove(ctx);
            ctx.currentTx = null;
        }
    }

    public void afterBegin(EntityContextImpl ctx) {
        assert ctx.currentTx != null;
        // Puts the context into the transaction cache under its current transaction, and forces a
        // reload before first use in it.
        cache.add(ctx, ctx.currentTx);
        ctx.mustLoad = true;
    }

    public void afterCreate(EntityContextImpl ctx)
        throws CreateException
    {
        if (ctx.currentTx == null)
            return;

        // The lookup and add run under one lock so two creates with the same key in the same
        // transaction cannot both enter the cache.
        synchronized (cache) {
            EntityContextImpl old =
                cache.get(ctx.key, ctx.currentTx, container);
            if (old != null) {
                // The new instance is destroyed before throwing, so it never reaches the cache.
                container.destroyEJB(ctx);
                throw new DuplicateKeyException("duplicate key exist");
            }
            cache.add(ctx, ctx.currentTx);
        }
    }

    /**
     * Locate an entity context in the transaction cache.
     *
     * <p>Returns the instance associated with the given key in the
     * given <em>Transaction</em>, or <em>null</em> if none is present.
     */
    public EntityContextImpl getEJBWithTx(Object key, Transaction tx) {
        return cache.get(key, tx, container);
    }

    /**
     * Passivation is not a valid operation for the parallel
     * concurrency policy; an <code>InternalError</code> is thrown.
     */
    public void passivateEJB(EntityContextImpl ctx) {
        throw new InternalError();
    }

    /**
     * Invoked when the container is being destroyed.  The concurrency
     * policy must remove all cached bean entities.
     */
    public void destroy() {
        // Only contexts still held in the transaction cache are destroyed. Pooled contexts are not
        // touched here.
        List<EntityContextImpl> v = cache.getAll(container);
        for (int i = 0, size = v.size(); i < size; i++) {
            container.destroyEJB(v.get(i));
        }
    }
}
