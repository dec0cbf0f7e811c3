package com.fensalor.invocation;

import com.fensalor.logging.Logger;
import com.fensalor.security.Security;
import com.fensalor.server.Config;
import com.fensalor.util.Pair;
import com.fensalor.util.Utils;
import com.fensalor.web.container.WebComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * It contains the top of invocation stack.
 *
 */
public class InvocationContext {
    /**
     * Set this system property to "true" (any case) to give child threads a copy of the parent's
     * invocation stack top. It is read once, when the class loads.
     */
    public static final String InheritContextPropertyName = "com.fensalor.invocation.InheritContext";
    
    /** This field holds the top of invocation stack. */
    public Invocation top;  
    
    private static Logger log = Logger.getLogger("InvocationContext");
    
    /**
     * Either a plain ThreadLocal or an InvocationLocal, chosen once in the static block below.
     */
    private static ThreadLocal<InvocationContext> threadContext;

    /**
     * Maps a component key (see getComponentKey) to the resources registered while that component
     * was running.
     */
    private static Map<Object, List<Resource>> resourceTable;

    static {
        String InheritContextInChildThread = System.getProperty(
            InheritContextPropertyName);

        if (InheritContextInChildThread != null && 
            InheritContextInChildThread.equalsIgnoreCase("True"))
            threadContext = new InvocationLocal<InvocationContext>();
        else
            threadContext = new ThreadLocal<InvocationContext>();

        resourceTable = new ConcurrentHashMap<Object, List<Resource>>();
    }

    /**
     * Pushes the invocation onto the current thread's invocation stack
     * before invocation.
     *
     * @param	inv the Invocation object that represent this invocation.
     */
    public static final void enter(Invocation inv) throws Exception {
        InvocationContext context = threadContext.get();
        if (context == null) {
            context = new InvocationContext();
            threadContext.set(context);
        }
        // Push onto this thread's stack: the new invocation links to the old top.
        inv.prev = context.top;
        context.top = inv;

        // The realm is set after the push. If currentRealm throws, the invocation stays pushed and
        // preInvoke is not run.
        Security.setCurrentRealm(inv.currentRealm());
        Security.setPwdTransEncrypted(inv.isPwdTransEncrypted());
            
        //delist previous component's resources if transaction is not completing.                                                                                                             
        if (inv.prev != null && !inv.prev.isTransactionCompleting()) {
            try {
                InvocationContext.delistResources(inv.prev,
                    javax.transaction.xa.XAResource.TMSUSPEND);
            } catch (Throwable t) {
                // A delist failure is only logged, so it never blocks the nested call.
                log.warning(t.getMessage(), t);
            }
        }
 
        inv.preInvoke();
    }
    
    /**
     * Pops the current invocation from the current thread's invocation
     * stack after invocation.
     * @param	t the exception throw from business method, it is
     *		null if there is no exception.
     */
    public static final Throwable leave(Throwable t) {
        InvocationContext context = threadContext.get();
        // leave must match an earlier enter on the same thread; otherwise context or top is null.
        assert context != null;

        Invocation inv = context.top;
        Invocation prev = inv.prev;
        
        try {
            // Listeners are notified before postInvoke, while the invocation is still the top of
            // the stack.
            try {
                inv.fireInvocationCompletedEvent();
            } finally {
                t = inv.postInvoke(t);
            }
        } catch (Throwable t2) {
            // An exception from a listener or from postInvoke replaces the business exception
            // passed in. postInvoke still runs if a listener throws, so the classloader is
            // restored.
            t = t2;
        }
        // The pop always happens, even when completion handling failed, so the stack stays
        // balanced.
        context.top = prev;
        // Unlinks the popped invocation so it does not keep the caller chain reachable.
        inv.prev = null;
        
        // enlist previous component's resources
        if (prev != null && !prev.isTransactionCompleting()) {
            try {
                InvocationContext.enlistResources(prev);
            } catch (Throwable t2) {
                log.warning(t2.getMessage(), t2);
            }
        }
        
        return t;
    }

    /**
     * Returns the current invocation instance associated with current thread.
     *
     * @return the current invocation instance.
     */
    public static final Invocation currentInvocation() {
        InvocationContext context = threadContext.get();
        if (context == null) return null;
        return context.top;
    }
    
    /**
     * Register the input resource into the list of resources. The
     * resources registered in this list can be released when leaving
     * current invocation or destroy the associated running instance.
     *
     * @param	resource the resource to be registered.
     */
    public static final void registerResource(Resource resource) {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null && inv.getComponent() != null) {
            Object key = getComponentKey(inv.getComponent());
            List<Resource> rl;
            // The lookup and insert are done together under the lock, so two threads registering
            // under one key cannot create two separate lists.
            synchronized (resourceTable) {
                rl = resourceTable.get(key);
                if (rl == null) {
                    rl = Utils.createList();
                    resourceTable.put(key, rl);
                }
                // The add happens under the lock, so the list cannot be removed and returned
                // between the lookup and the add.
                rl.add(resource);
            }
        }
    }
    
    /**
     * Remove the resource from resource table.
     *
     * @param	resource the resource to be removed.
     */
    public static final void unregisterResource(Resource resource) {
        Invocation inv = InvocationContext.currentInvocation();
        
        if (inv != null && inv.getComponent() != null) {
            Object key = getComponentKey(inv.getComponent());
            synchronized (resourceTable) {
            List<Resource> rl = resourceTable.get(key);
            if (rl != null) {
                rl.remove(resource);
                // An empty list is removed from the table and handed back to Utils.returnList. A
                // holder that still references it must not use it afterwards.
                if (rl.isEmpty()) {
                    resourceTable.remove(key);
                    Utils.returnList(rl);
                }
            }
            }
        }
    }
    
    /**
     * Returns the list of resources associated with specified invocation.
     *
     * @param	inv the invocation to be checked.
     * @return  a copy of the resource list, null is returned if there is
     *		no resource associated with this invocation.
     */
    public static final Collection<Resource> getRegisteredResources(Invocation inv) {
        if (inv.getComponent() == null)
            return null;

        Object key = getComponentKey(inv.getComponent());
        List<Resource> rl = resourceTable.get(key);
        if (rl != null) {
            // Returns a copy, so callers can iterate it while resources are being registered or
            // removed.
            return new ArrayList<Resource>(rl);
        }        
                                            
        return null;
    }
        
    /**
     * Closes all resource associated with specified component.
     *
     * @param	component the component whose resource to be closed.
     */
    public static final void closeResources(Object component) {
        assert component != null;
        Object key = getComponentKey(component);
        // The entry is removed first, so resources registered during close go into a new list and
        // are not closed here.
        List<Resource> rl = resourceTable.remove(key);
        if (rl != null) {
            for (int i = 0; i < rl.size(); i++) {
                Resource res = rl.get(i);
                res.close();
            }
            Utils.returnList(rl);
        }
    }
    
    /**
     * Releases all resources associated with specified component.
     *
     * @param	component the component whose resources to be released.
     */
    public static final void releaseResources(Object component) {
        assert component != null;
        Object key = getComponentKey(component);
        List<Resource> rl = resourceTable.get(key);
        if (rl != null) {
            Iterator<Resource> it = rl.iterator();
            while (it.hasNext()) {
                Resource res = it.next();
                // Only resources whose release() returns true leave the list; the others stay
                // registered for later closeResources.
                if (res.release())
                    it.remove();
            }
            synchronized (resourceTable) {
                if (rl.isEmpty()) {
                    resourceTable.remove(key);
                    Utils.returnList(rl);
                }
            }
        }
    }
       
    /**
     * Enlist the current invocation's resources into the current transaction.
     *
     * @throws RollbackException
     * @throws SystemException
     */
    public static final void enlistResources()
	    throws RollbackException, SystemException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null)
            enlistResources(inv);
    }

    /**
     * Delist the current invocation's resources from the current transaction.
     *
     * @throws SystemException
     */
    public static final void delistResources(int flags) throws SystemException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null)
            delistResources(inv, flags);
    }
    
    private static final void enlistResources(Invocation inv)
	    throws RollbackException, SystemException {
        if (inv.getComponent() == null)
            return;
		
        Transaction tx = Config.getTransactionManager().getTransaction();
        if (tx == null)
            return;

        Object key = getComponentKey(inv.getComponent());
        List<Resource> rl = resourceTable.get(key);
        if (rl != null) {
            // Nothing is enlisted once the transaction is marked for rollback. The tx != null test
            // is always true here because of the earlier return.
            if (tx != null && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                for (int i = 0; i < rl.size(); i++) {
                    Resource res = rl.get(i);
                    if (res.isTransactional()) {
                        try {
                            res.enlist(tx);
                        } catch (IllegalStateException ex) {
                            log.warning(ex.getMessage(), ex);
                        }
                    }
                }
            }
        }
    }

    private static final void delistResources(Invocation inv, int flags)
            throws SystemException {
        if (inv.getComponent() == null)
            return;

        Transaction tx = Config.getTransactionManager().getTransaction();
        if (tx == null)
            return;
	
        Object key = getComponentKey(inv.getComponent());
        List<Resource> rl = resourceTable.get(key);
        if (rl != null) {
            // Mirrors enlistResources: delisting is skipped when the transaction is marked for
            // rollback.
            if (tx != null && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK) {
                for (int i = 0; i < rl.size(); i++) {
                    Resource res = rl.get(i);
                    if (res.isTransactional()) {
                        try {
                            res.delist(tx, flags);
                        } catch (IllegalStateException ex) {
                            log.warning(ex.getMessage(), ex);
                        }
                    }
                }
            }
        }
    }
   
    // Non single-thread web components are keyed per thread.
    private static final Object getComponentKey(Object component) {
        // The key for a multi-threaded web component is a Pair of component and current thread.
        // Resources registered on one thread are therefore invisible to the same servlet on
        // another thread.
        if (component instanceof WebComponent) {
            if (((WebComponent) component).isSingleThreadModel())
                return component; 
            else
                return new Pair<Object, Thread>(
                    component, Thread.currentThread());
                        
        } else {
            return component;
        }
    }
}
