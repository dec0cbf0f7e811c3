package com.fensalor.ejb.container;

import javax.ejb.CreateException;
import javax.transaction.Transaction;

/**
 * This interface declares a family of algorithms to manage
 * concurrent access to EJB Objects within same thread or
 * different threads.
 */
public interface ConcurrencyPolicy {
    /**
     * Return the EJB Object corresponding to the key.
     */
    EntityComponent getComponent(Object key);

    /**
     * Get the context of the EJB Object for the key.
     *  
     * @param key - the primary key of the object
     * @param md  - the invoked method
     * @return EJB context object
     */
    EntityContextImpl getContext(Object key, MethodDesc md);

    /**
     * Release the EJB context.
     *  
     * @param ctx  - the ejb context
     * @param flag - the release flag
     */
    void releaseContext(EntityContextImpl ctx, int flag);

    /**
     * Discards a context instead of returning it to the policy.
     */
    void destroyContext(EntityContextImpl ctx);

    void afterBegin(EntityContextImpl ctx);

    /**
     * May reject the newly created context with a CreateException.
     */
    void afterCreate(EntityContextImpl ctx) throws CreateException;

    /**
     * Looks up the context already bound to the key within the given transaction.
     */
    EntityContextImpl getEJBWithTx(Object key, Transaction tx);

    void passivateEJB(EntityContextImpl ctx);

    void destroy();
}
