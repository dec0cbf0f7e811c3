package com.fensalor.transaction.jta;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Implements the <code>TransactionSynchronizationRegistry</code>
 * interface.
 */
public class TransactionSynchronizationRegistryImpl
    implements TransactionSynchronizationRegistry
{
    private TransactionManagerImpl txmgr;

    /**
     * Constructs a <code>TransactionSynchronizationRegistryImpl</code>.
     * @param txmgr the transaction manager for managing a transaction
     */
    public TransactionSynchronizationRegistryImpl(TransactionManager txmgr) {
        // Needs this package's manager; any other TransactionManager fails here with
        // ClassCastException.
        this.txmgr = (TransactionManagerImpl) txmgr;
    }

    /**
     * Returns an object that can be used as a key to associate
     * resources with the current transaction. The current transaction
     * is the transaction that will be involved in a subsequent call
     * to <code>registerInterposedSynchronization</code>. This method
     * may only be called when a transaction is active.
     * @return an object to be used as a key to associate resources
     * with the current transaction; null if there is no active
     *         transaction
     */
    public Object getTransactionKey() {
        try {
            // The key is the shared TransactionImpl instance, so all calls within one transaction
            // get the same object; the key is null if none is active.
            return txmgr.getTransaction();
        } catch (SystemException ex) {
            return null;
        }
    }
 
    /**
     * Puts the specified resource into a map that is internal
     * to the transaction manager with a key obtained by calling 
     * <code>getTransactionKey</code>. The map is made inactive when
     * the current transaction completes.
     * @param key resource key
     * @param value resource value to be associated with the key
     * @exception IllegalStateException if there is no active transaction
     */
    public void putResource(Object key, Object value) {
        try {
            TransactionImpl tx = (TransactionImpl) txmgr.getTransaction();
            if (tx == null)
                throw new IllegalStateException("No transaciton is active");
            tx.putUserResource(key, value);
        } catch (SystemException ex) {
            // A SystemException during lookup is reported the same way as having no transaction.
            throw new IllegalStateException("No transaction is active");
        }
    }

    /**
     * Gets this resource from the map that is internal
     * to the transaction manager corresponding to the current
     * transaction and the specified key.The internal map is made
     * inactive when the current transaction completes. The key
     * is generated using the transaction manager.
     * @param key resource key
     * @return the resource value previously associated with the key
     * @exception IllegalStateException if there is no active transaction
     */
    public Object getResource(Object key) {
        try {
            TransactionImpl tx = (TransactionImpl) txmgr.getTransaction();
            if (tx == null)
                throw new IllegalStateException("No transaction is active");
            return tx.getUserResource(key);
        } catch (SystemException ex) {
            throw new IllegalStateException("No transaction is active");
        }
    }
 
    /**
     * Registers an interposed synchronization with the
     * current transaction. Interposed synchronization
     * objects will be called before the synchronization
     * objects regsitered using <code>registerSynchronization</code>.
     * @param sync javax.transaction.Synchronization instance
     * @exception IllegalStateException if there is no active
     * transaction or the TransactionSynchronizationRegistry instance
     * is no active (e.g the transaction has rolled back while this
     * transaction is still active).
     */
    public void registerInterposedSynchronization(Synchronization sync) {
        try {
            TransactionImpl tx = (TransactionImpl) txmgr.getTransaction();
            if (tx == null)
                throw new IllegalStateException("No transaction is active");
            tx.registerInterposedSynchronization(sync);
        } catch (SystemException ex) {
            throw new IllegalStateException("No transaction is active");
        }
    }

    /**
     * Gets the current transaction status. This method behaves the same
     * as TransactionManager.getTransaction().getStatus(), except
     * an internal transaction manager reference does not
     * need to be looked up in jndi.
     * @return transaction status; STATUS_NO_TRANSACTION is returned
     * if the there is no current transaction
     */
    public int getTransactionStatus() {
        try {
            return txmgr.getStatus();
        } catch (SystemException ex) {
            // A failure to read the status is reported as no transaction, not thrown.
            return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }
    }
 
    /**
     * Applications may use this method to force a transaction rollback.
     * An example of its use is when application feels that
     * incorrect data was entered and it wants to
     * force a transaction rollback. This method behaves the same as
     * TransactionManager.getTransaction().setRollbackOnly().
     * @exception IllegalStateException if there is no active transaction 
     */
    public void setRollbackOnly() {
        try {
            txmgr.setRollbackOnly();
        } catch (SystemException ex) {
            throw new IllegalStateException("No transaction is active");
        }
    }
 
    /**
     * Call to this method will return the rollback-only status of
     * the current transaction. Some component may have already
     * called TransactionManager.getTransaction().setRollbackOnly()
     * or ServletUserTransaction.setRollbackOnly().
     * @return transaction rollback status
     * @exception IllegalStateException if there is no active transaction
     */
    public boolean getRollbackOnly() {
        int status;
        try {
            status = txmgr.getStatus();
            // The no-transaction check sits inside the try, but an IllegalStateException is not a
            // SystemException, so it propagates unchanged.
            if (status == Status.STATUS_NO_TRANSACTION)
                throw new IllegalStateException("No transaction is active");
        } catch (SystemException ex) {
            throw new IllegalStateException("No transaction is active");
        }
        // Rolling back also counts as rollback-only, because the outcome can no longer be commit.
        return (status == Status.STATUS_MARKED_ROLLBACK ||
                status == Status.STATUS_ROLLING_BACK);
    }
}
