package com.fensalor.invocation;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Something held by a component that InvocationContext tracks per component key. It is enlisted
 * into the transaction and suspended from it around nested calls, released after use, and closed
 * when the component is destroyed.
 */
public interface Resource {
    /**
     * Check if this Resource can be enlist into current XA transaction.
     *
     * @return  true if this Resource can be enlist, false otherwise.
     */
    public boolean isTransactional();

    /**
     * Enlist the XA related resources into current transaction.
     *
     * @return  true if remove from resource list after successful enlist,
     * false otherwise.
     * @throws SystemException A Transaction-related system exception occurred.
     */
    public boolean enlist(Transaction tx)
	    throws RollbackException,
	    IllegalStateException, SystemException;
    
    /**
     * Delist the XA related resources from transaction.
     *
     * @param	tx the current transaction.
     * @return True if removed from the list after delist.
     */
    public boolean delist(Transaction tx, int flags)
	    throws IllegalStateException, SystemException;
    
    /**
     * Close current resource, this method is called when the component
     * associated with this resource is about to be destroyed.
     */
    public void close();
    
    /**
     * Method is called when the associated component's resources are
     * released. Returns true if this resource is to be removed from the
     * resource list.
     */
    public boolean release();
}
