/*
 * Gives tests a JTA TransactionManager and synchronization registry that bind a Tx to the calling
 * thread from begin until commit or rollback. Each Tx keeps its enlisted XA resources, two
 * synchronization lists and a key-value map. Commit calls beforeCompletion on the standard list
 * and then the interposed one; a RuntimeException there turns the commit into a rollback.
 * Otherwise each resource is committed in one phase, in enlistment order. afterCompletion then
 * runs on the interposed list first. Registry calls act on the thread's current Tx, so they need
 * one to have been begun or resumed.
 */
package com.fensalor.persistence.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A one-phase, single-JVM JTA transaction manager and synchronization registry for tests that need
 * the JTA contract without the server's OTS.
 */
class LocalJta implements TransactionManager, TransactionSynchronizationRegistry {
    /**
     * Holds the thread's transaction; suspend and resume move it between threads.
     */
    private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

    /**
     * Tx is its own Xid, so the same object is passed to every XA start, end, commit and rollback.
     */
    static class Tx implements Transaction, Xid {
        private int status = Status.STATUS_ACTIVE;
        private final List<XAResource> resources = new ArrayList<XAResource>();
        private final List<Synchronization> syncs = new ArrayList<Synchronization>();
        private final List<Synchronization> interposed = new ArrayList<Synchronization>();
        private final Map<Object, Object> data = new HashMap<Object, Object>();
        /**
         * The same bytes serve as both the global id and the branch qualifier.
         */
        private final byte[] id = Long.toString(System.nanoTime()).getBytes();

        public int getFormatId() { return 4711; }
        public byte[] getGlobalTransactionId() { return id; }
        public byte[] getBranchQualifier() { return id; }

        public boolean enlistResource(XAResource xa) throws RollbackException {
            // A transaction already marked for rollback refuses new resources.
            if (status == Status.STATUS_MARKED_ROLLBACK)
                throw new RollbackException();
            try {
                // A resource enlisted again is restarted with TMJOIN so it continues its branch;
                // the first time it gets TMNOFLAGS.
                xa.start(this, resources.contains(xa) ? XAResource.TMJOIN : XAResource.TMNOFLAGS);
            } catch (XAException ex) {
                throw new IllegalStateException(ex);
            }
            // Each resource is kept once, so commit and rollback reach it once.
            if (!resources.contains(xa))
                resources.add(xa);
            return true;
        }

        public boolean delistResource(XAResource xa, int flags) {
            try {
                // The caller's flags are passed through; the resource stays in the list and still
                // takes part in commit or rollback.
                xa.end(this, flags);
            } catch (XAException ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        }

        public void registerSynchronization(Synchronization sync) {
            syncs.add(sync);
        }

        public int getStatus() { return status; }

        /**
         * Sets the mark whatever the current status is.
         */
        public void setRollbackOnly() { status = Status.STATUS_MARKED_ROLLBACK; }

        public void commit() throws RollbackException, SystemException {
            if (status == Status.STATUS_ACTIVE) {
                try {
                    // The loops run over copies, so a synchronization that registers another does
                    // not break the iteration; the new one is not called in this pass.
                    for (Synchronization s : new ArrayList<Synchronization>(syncs)) s.beforeCompletion();
                    for (Synchronization s : new ArrayList<Synchronization>(interposed)) s.beforeCompletion();
                } catch (RuntimeException ex) {
                    // Only RuntimeExceptions are caught; they turn the commit into a rollback.
                    status = Status.STATUS_MARKED_ROLLBACK;
                }
            }
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                // Covers both setRollbackOnly and a failed beforeCompletion: resources roll back,
                // afterCompletion gets STATUS_ROLLEDBACK, and the caller still receives
                // RollbackException.
                rollback();
                throw new RollbackException();
            }
            try {
                // The true argument asks for one-phase commit, so there is no prepare step; an
                // XAException becomes a SystemException and complete is not reached.
                for (XAResource xa : resources) xa.commit(this, true);
            } catch (XAException ex) {
                throw new SystemException(ex.toString());
            }
            complete(Status.STATUS_COMMITTED);
        }

        public void rollback() throws SystemException {
            try {
                for (XAResource xa : resources) xa.rollback(this);
            } catch (XAException ex) {
                throw new SystemException(ex.toString());
            }
            complete(Status.STATUS_ROLLEDBACK);
        }

        private void complete(int end) {
            // Set first, so afterCompletion callbacks see the final status.
            status = end;
            // Interposed callbacks run first here, the reverse of the beforeCompletion order.
            for (Synchronization s : new ArrayList<Synchronization>(interposed)) s.afterCompletion(end);
            for (Synchronization s : new ArrayList<Synchronization>(syncs)) s.afterCompletion(end);
        }
    }

    /**
     * Any transaction already on the thread is replaced, not completed.
     */
    public void begin() { current.set(new Tx()); }

    /** The transaction stays the thread's own until it has completed, as synchronizations expect. */
    public void commit() throws RollbackException, SystemException {
        try {
            current.get().commit();
        } finally {
            // Cleared even when commit throws, so the thread is left without a transaction.
            current.remove();
        }
    }

    public void rollback() throws SystemException {
        try {
            current.get().rollback();
        } finally {
            current.remove();
        }
    }

    public int getStatus() {
        Tx tx = current.get();
        // With no transaction on the thread this reports STATUS_NO_TRANSACTION instead of failing.
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    public Transaction getTransaction() { return current.get(); }

    /**
     * The cast accepts only a Tx from this class.
     */
    public void resume(Transaction tx) { current.set((Tx) tx); }

    /**
     * Detaches the transaction from the thread and returns it; returns null when there is none.
     */
    public Transaction suspend() {
        Tx tx = current.get();
        current.remove();
        return tx;
    }

    public void setRollbackOnly() { current.get().setRollbackOnly(); }

    /**
     * Timeouts are not kept or enforced.
     */
    public void setTransactionTimeout(int seconds) { }

    /**
     * The Tx object itself is the key; null outside a transaction.
     */
    public Object getTransactionKey() { return current.get(); }

    /**
     * Entries live in the Tx and go away with it.
     */
    public void putResource(Object key, Object value) { current.get().data.put(key, value); }

    public Object getResource(Object key) { return current.get().data.get(key); }

    public void registerInterposedSynchronization(Synchronization sync) { current.get().interposed.add(sync); }

    public int getTransactionStatus() { return getStatus(); }

    /**
     * True only while the current transaction is marked for rollback; outside one it is false.
     */
    public boolean getRollbackOnly() { return getStatus() == Status.STATUS_MARKED_ROLLBACK; }
}
