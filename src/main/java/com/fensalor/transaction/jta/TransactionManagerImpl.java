/*
 * Adapts the JTA transaction-manager API onto an OTS-style transaction current: each operation
 * forwards to the current and translates the CORBA or CosTransactions exceptions it raises into
 * the matching JTA or connector exceptions, with the original kept as the cause. Transaction
 * objects handed out by getTransaction and suspend come from getOrCreateTransaction, which caches
 * one TransactionImpl per XID through soft references. The cache, the reference queue and the
 * retain/remove pair share the same lock, and an entry is pinned with a strong reference once its
 * transaction has registered with OTS. commit and rollback also flag the caller's invocation as
 * completing for the duration of the call.
 */
package com.fensalor.transaction.jta;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;
import com.fensalor.transaction.ots.ControlImpl;
import com.fensalor.transaction.ots.TransactionCurrent;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;

import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_ACTIVITY;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;

/**
 * Implements the <code>TransactionManager</code> interface which
 * controls how Java Transaction System (JTS) transactions
 * begin and commit on the server.
 */
public class TransactionManagerImpl extends LocalObject implements TransactionManager
{
    /**
     * Cache entry whose soft reference lets an unregistered transaction be collected, with the XID
     * kept so the stale map entry can be found once the reference is queued.
     */
    private static class SoftRef extends SoftReference<TransactionImpl>
    {
        public XID xid;
        /**
         * Strong reference that pins the transaction while it is registered with OTS, so the
         * garbage collector cannot clear this soft reference in that state; it stays null until
         * retainTransaction and is nulled again by removeTransaction.
         */
        public TransactionImpl referent;

        public SoftRef(XID xid, TransactionImpl referent, ReferenceQueue q) {
            super(referent, q);
            this.xid = xid;
            this.referent = null; // not registered with OTS yet
        }
    }

    private TransactionCurrent current;
    private POA _poa;
    /**
     * Maps each XID to its cache entry; every read and write of it is done while synchronized on
     * this map.
     */
    private Map<XID, SoftRef> txXids;
    /**
     * Receives SoftRefs whose transactions were collected; drained in getOrCreateTransaction.
     */
    private ReferenceQueue queue;
    
    public TransactionManagerImpl(TransactionCurrent current) {
        txXids = Utils.newMap();
        queue = new ReferenceQueue();
        this.current = current;
    }

    public TransactionCurrent current() {
        return current;
    }

    public POA poa() {
        // Resolved lazily on first use; the POA manager is activated here so objects can be served
        // as soon as the POA is returned.
        if (_poa == null) {
            try {
                _poa = (POA) current.orb().resolve_initial_references("RootPOA");
                _poa.the_POAManager().activate();
            } catch (Exception ex) {
                // Any failure in lookup or activation, including a failed cast, is reported as
                // INTERNAL.
                throw new INTERNAL("Unable to resolve RootPOA");
            }
        }
        return _poa;
    }

    public void begin() throws NotSupportedException, SystemException {
        try {
            current.begin();
        } catch (SubtransactionsUnavailable ex) {
            throw new NotSupportedException();
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void recreate(Xid xid, long timeout)
        throws InvalidTransactionException, WorkException
    {
        // The incoming timeout is in milliseconds while the current takes whole seconds, rounded
        // down: 2500 becomes 2, and anything under 1000, zero or negative becomes 0.
        int seconds = 0;
        if (timeout > 0L)
            seconds = (int) (timeout / 1000);
        try {
            current.recreate(xid, seconds);
        } catch (INVALID_TRANSACTION ex) {
            InvalidTransactionException ex2 = new InvalidTransactionException();
            ex2.initCause(ex);
            throw ex2;
        } catch (INVALID_ACTIVITY ex) {
            // The two WorkException branches use distinct code strings, so a caller can tell an
            // INVALID_ACTIVITY failure from any other failure.
            WorkException ex2 = new WorkException("2");
            ex2.initCause(ex);
            throw ex2;
        } catch (Throwable ex) {
            WorkException ex2 = new WorkException("3");
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void release(Xid xid) throws InvalidTransactionException, WorkException {
        try {
            current.release(xid);
        } catch (INVALID_TRANSACTION ex) {
            InvalidTransactionException ex2 = new InvalidTransactionException();
            ex2.initCause(ex);
            throw ex2;
        } catch (INVALID_ACTIVITY ex) {
            WorkException ex2 = new WorkException("2");
            ex2.initCause(ex);
            throw ex2;
        } catch (Throwable ex) {
            WorkException ex2 = new WorkException("3");
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public XATerminator getXATerminator() {
        return current.getXATerminator();
    }

    /**
     * Completes the transaction associated with the current thread.
     */
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, 
        SecurityException, IllegalStateException, SystemException
    {
        // The completing flag is set before commit starts and cleared in finally, so it is reset
        // even when commit throws.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null) {
            inv.setTransactionCompleting(true);
        }
        try {
            // The true argument is passed straight to the current's commit.
            current.commit(true);
        } catch (TRANSACTION_ROLLEDBACK ex) {
            RollbackException ex2 = new RollbackException();
            ex2.initCause(ex);
            throw ex2;
        } catch (NoTransaction ex) {
            IllegalStateException ex2 = new IllegalStateException("Can't commit, because No Transaction");
            ex2.initCause(ex);
            throw ex2;
        } catch (HeuristicMixed ex) {
            HeuristicMixedException ex2 = new HeuristicMixedException();
            ex2.initCause(ex);
            throw ex2;
        } catch (HeuristicHazard ex) {
            // HeuristicHazard has no JTA counterpart, so it is reported as
            // HeuristicMixedException, since the outcome is not definite.
            HeuristicMixedException ex2 = new HeuristicMixedException();
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.NO_PERMISSION ex) {
            SecurityException ex2 = new SecurityException();
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        } finally {
            if (inv != null) {
                inv.setTransactionCompleting(false);
            }
        }
    }

    /**
     * Rolls back the current transaction.
     */
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        // Same completing-flag bracket as commit, also reset in finally.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv != null) {
            inv.setTransactionCompleting(true);
        }
        try {
            current.rollback();
        } catch (NoTransaction ex) {
            IllegalStateException ex2 = new IllegalStateException("Can't rollback, because No Transaction");
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.NO_PERMISSION ex) {
            SecurityException ex2 = new SecurityException();
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        } finally {
            if (inv != null) {
                inv.setTransactionCompleting(false);
            }
        }
    }

    /**
     * Marks the current transaction so that the only possible outcome
     * of the transaction is to roll back the transaction.
     */
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        try {
            current.rollback_only();
        } catch (NoTransaction ex) {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * Returns the current transaction status.
     */
    public int getStatus() throws SystemException {
        try {
            // getStatus reports the result of mapStatus as its JTA status.
            return TransactionManagerImpl.mapStatus(current.get_status());
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * Returns the <code>Transaction</code> object associated with the
     * current thread.
     */
    public Transaction getTransaction() throws SystemException {
        try {
            Control control = current.get_control();
            // A null control means the thread has no transaction, so null is returned and no cache
            // entry is created.
            if (control == null)
                return null;
            return getOrCreateTransaction(control);
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * Suspends the transaction currently associated with the thread.
     * The thread is then no longer associated with a
     * transaction. This method returns an opaque object representing
     * the suspended transaction.
     */
    public Transaction suspend() throws SystemException {
        try {
            Control control = current.suspend();
            // When no transaction was associated, suspend returns null instead of a Transaction.
            if (control == null)
                return null;
            return getOrCreateTransaction(control);
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * Resumes the use of the specified <code>Transaction</code> on the
     * calling thread.
     */
    public void resume(Transaction tobj)
        throws InvalidTransactionException, IllegalStateException, SystemException
    {
        // Resuming while the thread already has a transaction is rejected before the argument is
        // examined.
        if (current.get_control() != null)
            throw new IllegalStateException();
        // Only TransactionImpl instances carry a Control, so any other Transaction implementation
        // is reported as invalid.
        if (!(tobj instanceof TransactionImpl))
            throw new InvalidTransactionException();
        Control control = ((TransactionImpl) tobj).getControl();

        try {
            current.resume(control);
        } catch (InvalidControl ex) {
            InvalidTransactionException ex2 = new InvalidTransactionException();
            ex2.initCause(ex);
            throw ex2;
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * <code>Sets the transaction timeout.</code>
     */
    public void setTransactionTimeout(int seconds) throws SystemException {
        try {
            current.set_timeout(seconds);
        } catch (org.omg.CORBA.SystemException ex) {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    /**
     * Returns the transaction timeout specified by the user.
     */
    public int getTransactionTimeout() {
        return current.get_timeout();
    }

    /**
     * Returns the time left on the thread's transaction, or, when there is none, the configured
     * timeout. It returns -1 when the configured manager is absent or of another type. A
     * SystemException from getTransaction leaves trans null, so the configured timeout is
     * returned.
     */
    public static final int getTimeoutRemains() {
        TransactionManager tm = Config.getTransactionManager();
        if (tm != null && tm instanceof TransactionManagerImpl) {
            TransactionImpl trans = null;
            try {
                trans = (TransactionImpl) ((TransactionManagerImpl) tm).getTransaction();
            } catch (SystemException ex) {
            }
            
            if (trans == null) {
                return ((TransactionManagerImpl)tm).getTransactionTimeout();
            }
            
            return trans.getTimeoutRemains();
        }

        return -1;
    }

    public static final int mapStatus(Status ots_status) {
        // The OTS status value is returned unchanged, so getStatus reports the CosTransactions
        // numbering as the JTA status code.
        return ots_status.value();
    }

    TransactionImpl getOrCreateTransaction(Control control) throws SystemException {
        XID xid = null;
        // Local controls expose their XID directly; for any other control the XID is rebuilt from
        // the otid in the coordinator's propagation context.
        if (control instanceof ControlImpl) {
            xid = ((ControlImpl) control).get_xid();
        } else {
            try {
                PropagationContext pctx = control.get_coordinator().get_txcontext();
                xid = XID.importOtid(pctx.current.otid);
            } catch (Unavailable ex) {
                SystemException ex2 = new SystemException();
                ex2.initCause(ex);
                throw ex2;
            } catch (org.omg.CORBA.SystemException ex) {
                SystemException ex2 = new SystemException();
                ex2.initCause(ex);
                throw ex2;
            }
        }

        synchronized (txXids) {
            SoftRef ref;
            // Stale entries are purged first. A queued reference always has a null referent,
            // because a pinned transaction is strongly reachable and cannot be cleared. The entry
            // is removed only if the map still holds that same ref, since a newer SoftRef for the
            // same XID may have replaced it.
            while ((ref = (SoftRef) queue.poll()) != null) {
                assert(ref.referent == null);
                if (txXids.get(ref.xid) == ref)
                    txXids.remove(ref.xid);
            }

            ref = txXids.get(xid);
            TransactionImpl tx = null;
            if (ref != null) {
                tx = ref.get();
                if (tx != null) {
                    // A cached transaction whose control is gone has completed, so the thread's
                    // association is cleared, the entry dropped and null returned.
                    if (tx.getControl() == null) {
                        current.setCurrent(null);
                        removeTransaction(xid);
                        // transaction has been completed
                        return null;
                    } else {
                        return tx;
                    }
                }
            }

            // create new tx for the xid
            tx = new TransactionImpl(xid, control, this);
            txXids.put(xid, new SoftRef(xid, tx, queue));
            // Must follow the put, because retainTransaction expects the map entry for this XID to
            // refer to tx.
            retainTransaction(xid, tx);
            return tx;
        }
    }

    void removeTransaction(XID xid) {
        synchronized (txXids) {
            // Clearing referent unpins the transaction, so an outstanding SoftRef may then be
            // collected and queued.
            SoftRef ref = txXids.remove(xid);
            if (ref != null)
                ref.referent = null;
        }
    }

    /**
     * Registers the transaction with OTS at most once per entry: a non-null referent means it is
     * already registered. It requires an entry for the XID whose referent is tx.
     */
    void retainTransaction(XID xid, TransactionImpl tx) throws SystemException {
        synchronized (txXids) {
            SoftRef ref = txXids.get(xid);
            assert(ref != null && ref.get() == tx);
            if (ref.referent == null) {
                tx.registerWithOTS();
                ref.referent = tx;
            }
        }
    }
}
