/*
 * Manages shared read-only entity bean contexts in the container's EntityCache. getContext finds
 * or creates the context for a key, counts the caller in invokers and activates the context while
 * it is still POOLED; releaseContext counts the caller out. passivateEJB retires a context only
 * when invokers is zero: it marks the context DESTROYED under the context lock, so getContext
 * retries, then runs the passivation callbacks and removes the context from the cache.
 * checkExpired decides freshness on each access by flagging mustLoad, and create is refused.
 */
package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.invocation.InvocationContext;

import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.transaction.Transaction;

/**
 * Policy of read-only entity beans: one cached instance per primary key is shared by all callers
 * and transactions without locking; it is never stored, and it is reloaded when its state is
 * older than "expiration-time" seconds (default 600) or always when "force-refresh" is true.
 */
public class ReadOnlyConcurrencyPolicy implements ConcurrencyPolicy {

    private static final long DEFAULT_TIMEOUT = 600000L; // ms

    private EntityContainer container;
    private EntityBeanStats stats;
    private EntityCache cache;
    private boolean forceLoad;
    private long timeout = DEFAULT_TIMEOUT;

    public ReadOnlyConcurrencyPolicy(EntityContainer container) {
        this.container = container;
        stats = (EntityBeanStats)container.getStats();
        cache = container.getEJBManager().getEntityCache();
        EJBModel model = container.getEJBModel();
        forceLoad = "true".equalsIgnoreCase(model.getProperty("force-refresh"));
        String s = model.getProperty("expiration-time");
        if (s != null) {
            try {
                // Converts seconds to milliseconds, multiplying as long so large values cannot
                // overflow int arithmetic; for example, "30" gives 30000. A value of 0 or below
                // turns expiry off in checkExpired.
                timeout = Integer.parseInt(s) * 1000L;
            } catch (NumberFormatException ex) {
                // keep the default
            }
        }
    }

    public EntityComponent getComponent(Object key) {
        EntityContextImpl ctx = cache.get(key, container);
        if (ctx != null && ctx.state != Context.DESTROYED) {
            EntityComponent comp = (EntityComponent)ctx.component;
            if (comp != null && comp.key != null)
                return comp;
        }
        return null;
    }

    public EntityContextImpl getContext(Object key, MethodDesc method) {
        EntityContextImpl ctx;
        while (true) {
            // Lookup and insertion share the cache lock, so two callers for the same key cannot
            // both add a new context.
            synchronized (cache) {
                ctx = cache.get(key, container);
                if (ctx == null) {
                    ctx = (EntityContextImpl)container.getPooledContext();
                    ctx.key = key;
                    cache.add(ctx);
                }
            }
            synchronized (ctx) {
                // A DESTROYED context is being passivated. The caller yields and retries until the
                // cache gives it a live context.
                if (ctx.state != Context.DESTROYED) {
                    ctx.invokers++;
                    break;
                }
            }
            Thread.yield();
        }
        cache.updateLru(ctx);
        synchronized (ctx) {
            // A pooled context is activated once, moving one instance from the pooled count to the
            // ready count and recording a cache miss.
            if (ctx.state == Context.POOLED) {
                container.callEjbActivate(ctx);
                ctx.state = Context.READY;
                stats.removePooledCount();
                stats.addReadyCount();
                stats.addCacheMissCount();
            } else {
                stats.addCacheHitCount();
            }
            checkExpired(ctx);
            // Read-only state is never written back.
            ctx.mustStore = false;
        }
        return ctx;
    }

    private void checkExpired(EntityContextImpl ctx) {
        // Example: with the default 600000 ms, a context last synced 700000 ms ago gets mustLoad
        // set. With force-refresh, it is set on every access.
        if (forceLoad || (timeout > 0 && System.currentTimeMillis() - ctx.lastSyncTime > timeout))
            ctx.mustLoad = true;
    }

    public void releaseContext(EntityContextImpl ctx, int status) {
        synchronized (ctx) {
            ctx.currentTx = null;
            // invokers never goes below zero here, so a passivated context keeps its -1 and stays
            // DESTROYED.
            if (ctx.invokers > 0)
                ctx.invokers--;
            if (ctx.state != Context.DESTROYED)
                ctx.state = Context.READY;
        }
    }

    public void destroyContext(EntityContextImpl ctx) {
        // A keyless context is counted as pooled rather than ready, so only that count changes.
        if (ctx.key == null) {
            stats.removePooledCount();
            return;
        }
        cache.remove(ctx);
        stats.removeReadyCount();
    }

    public void afterBegin(EntityContextImpl ctx) {
        synchronized (ctx) {
            checkExpired(ctx);
        }
    }

    public void afterCreate(EntityContextImpl ctx) throws CreateException {
        throw new CreateException("Create is not allowed for readonly entity bean");
    }

    public EntityContextImpl getEJBWithTx(Object key, Transaction tx) {
        EntityContextImpl ctx = cache.get(key, container);
        // Returns a context only when it is bound to the same transaction.
        if (ctx != null && ctx.currentTx != null && ctx.currentTx.equals(tx))
            return ctx;
        return null;
    }

    public void passivateEJB(EntityContextImpl ctx) {
        synchronized (ctx) {
            // If the context is in use or already retired, passivation is skipped.
            if (ctx.state == Context.DESTROYED || ctx.invokers != 0)
                return;
            ctx.invokers = -1;   // keeps callers out while passivating
            ctx.state = Context.DESTROYED;
            ctx.component = null;
        }
        EntityBean ejb = (EntityBean)ctx.getEJB();
        // CMP state is marked uninitialized before the callbacks run.
        if (ejb instanceof CMPState)
            ((CMPState)ejb).__CMP_setStatus(CMPState.UNINITIALIZED);
        try {
            EJBInvocation inv = new EJBInvocation(container, ctx, null, null);
            // The invocation is entered so the callbacks run with invokeType set to the operation
            // in progress. Failures are logged rather than thrown, and the finally block always
            // leaves the invocation and closes the context's resources.
            InvocationContext.enter(inv);
            inv.invokeType = MethodOp.MID_EJBPASSIVATE;
            ejb.ejbPassivate();
            inv.invokeType = MethodOp.MID_SETCONTEXT;
            ejb.unsetEntityContext();
        } catch (Throwable ex) {
            container.log.error("Error passivating entity bean.", ex);
        } finally {
            InvocationContext.leave(null);
            InvocationContext.closeResources(ctx);
        }
        destroyContext(ctx);
    }

    public void destroy() {
        List<EntityContextImpl> v = cache.getAll(container);
        // Each cached context of this container is destroyed through the container.
        for (int i = 0, size = v.size(); i < size; i++)
            container.destroyEJB(v.get(i));
    }
}
