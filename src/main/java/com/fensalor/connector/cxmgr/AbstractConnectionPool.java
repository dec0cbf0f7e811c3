/*
 * Keeps a per-transaction list of the ResourceHandlers enlisted in each JTA transaction, so that
 * later requests made in the same transaction can reuse a connection already taking part in it.
 * resourceEnlisted adds a handler to its transaction's list. The first time a transaction is seen,
 * it also registers a Synchronization, whose afterCompletion drops the list and tells each handler
 * that the transaction has ended. The txMap lookups and changes in this class are made while
 * holding the pool's monitor.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public abstract class AbstractConnectionPool implements ConnectionPool {
    /**
     * Maps each transaction to its enlisted handlers in enlistment order. Entries are created in
     * resourceEnlisted and removed only in transactionCompleted.
     */
    protected Map<Transaction, List<ResourceHandler>> txMap = Utils.newMap();

    /**
     * Determine whether a transaction is valid.
     */
    protected boolean isValidTx(Transaction tx, int[] statusHolder)
        throws ResourceException 
    {
        //
        // Under normal situations, getConnection must be called in an active
        // transaction context.
        //
        if (tx == null)
            return false;

        // The caller must pass an array of length at least one. It receives the raw status so the
        // caller can report it. An active transaction gives true. A transaction marked for
        // rollback throws instead of returning false. Any other status gives false, and so does a
        // SystemException from getStatus, in which case statusHolder is left unwritten.
        try {
            int status = tx.getStatus();
            statusHolder[0] = status;
            switch (status) {
            case Status.STATUS_ACTIVE:
                return true;
            case Status.STATUS_MARKED_ROLLBACK:
                throw new ResourceException(tx + " has been marked ROLLBACK "
                    + "ONLY somewhere!", new RollbackException());
            default:
                return false;
            }
        } catch (SystemException ex) {
            return false;
        }
    }

    //
    // Returns an existing connection in a transaction that matches the
    // connection request, or null if there is no such connection.
    //
    protected synchronized ResourceHandler getConnectionWithTx(Transaction tx, 
        ResourceHandler handler) 
    {
        // An inactive handler already in the transaction is reused for any request it matches. An
        // active one is reused only when both it and the request are shareable. The first match in
        // enlistment order wins, and it is returned without being activated.
        List<ResourceHandler> txList = txMap.get(tx);
        if (txList != null) {
            int count = txList.size();
            for (int i = 0; i < count; i++) {
                ResourceHandler r = txList.get(i);
                if (!r.isActive()) {
                    if (handler.matchConnection(r))
                        return r;
                } else if (r.isShareable() && handler.isShareable()) {
                    if (handler.matchConnection(r))
                        return r;
                }
            }
        }
        return null;
    }
    /**
     * Remove a resource handler from the Tx map
     */
    protected synchronized void removeFromTx(ResourceHandler resource) {
        // The list is found through the handler's own transaction. A handler with no transaction,
        // or whose transaction has already left txMap, is ignored.
        Transaction tx = resource.getTransaction();
        if (tx != null){
            List<ResourceHandler> txList = txMap.get(tx);
            if (txList != null){
                txList.remove(resource);
            }
        }
    }
    public void resourceEnlisted(Transaction tx, ResourceHandler resource)
        throws RollbackException, IllegalStateException, SystemException
    {
        // Only the thread that creates the list for a new transaction sets this flag, so that
        // thread alone registers the listener. Enlisting the same handler twice leaves a single
        // entry.
        boolean seeNewTx = false;

        synchronized(this) {
            List<ResourceHandler> txList = txMap.get(tx);
            if (txList == null) {
                seeNewTx = true;
                txList = new ArrayList<ResourceHandler>();
                txMap.put(tx, txList);
            }
            if (!txList.contains(resource))
                txList.add(resource);
        }

        //
        // The Synchronization is registered outside of the mutex, only for
        // a transaction seen for the first time.
        //
        if (seeNewTx)
            tx.registerSynchronization(new SynchronizationListener(tx));
    }

    /**
     * Unlike getConnectionWithTx, only shareable handlers qualify, whether active or not. An
     * inactive match is touched and activated before it is returned. A null transaction or a
     * non-shareable request throws IllegalStateException.
     */
    public synchronized ResourceHandler getSharedConnection(Transaction tx, ResourceHandler handler) {
        if (tx == null)
            throw new IllegalStateException("Get shared connection, Tx must not null");
        if (!handler.isShareable())
            throw new IllegalStateException("Get shared connection, but handler"
                + " is not sharable");
        List<ResourceHandler> txList = txMap.get(tx);
        if (txList != null) {
            int count = txList.size();
            for (int i = 0; i < count; i++) {
                ResourceHandler r = txList.get(i);
                if (r.isShareable() && handler.matchConnection(r)) {
                    if (!r.isActive()) {
                        r.touch();
                        r.setActive(true);
                    }
                    return r;
                }
            }
        }
        return null;
    }

    public synchronized int getSharedConnectionCount(
        ManagedConnectionFactory mcf, Transaction tx) 
    {
        // Adds up getSharedCount over the handlers in the transaction that came from mcf. For
        // example, handlers from mcf with counts 2 and 1, plus one from another factory, give 3.
        // An unknown transaction gives 0.
        List<ResourceHandler> txList = txMap.get(tx);
        int result = 0;
        if (txList != null) {
            int count = txList.size();
            for (int i = 0; i < count; i++) {
                ResourceHandler r = txList.get(i);
                if (mcf.equals(r.getManagedConnectionFactory())) 
                    result += r.getSharedCount();
            }
        }
        return result;
    }

    /**
     * Remembers the transaction it was registered for, so afterCompletion can find the list. It
     * runs the cleanup whatever the completion status is.
     */
    private class SynchronizationListener implements Synchronization {
        private Transaction tx;

        SynchronizationListener(Transaction tx) {
            this.tx = tx;
        }

        public void beforeCompletion() {}

        public void afterCompletion(int status) {
            transactionCompleted(tx);
        }
    }

    /**
     * The list is taken out of txMap under the lock, and the handlers are then notified outside
     * it, so their callbacks run without holding the pool's monitor. A second call for the same
     * transaction finds no list and returns.
     */
    private void transactionCompleted(Transaction tx) {
        List<ResourceHandler> txList;
        synchronized(this) {
            txList = txMap.get(tx);
            if (txList == null)
                return;
            txMap.remove(tx);
        }
        int count = txList.size();
        for (int i = 0; i < count; i++) {
            ResourceHandler r = txList.get(i);
            // Checked only when assertions are enabled.
            assert r.isTransactional() && tx.equals(r.getTransaction());
            r.transactionCompleted(tx);
        }
    }
}
