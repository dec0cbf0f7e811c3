/*
 * Completes transactions that a resource adapter brought in, by turning each XATerminator call
 * into a call on the subordinate coordinator found for the imported xid. Lookup failures and the
 * coordinator's CORBA and heuristic exceptions are mapped to XAException error codes, with the
 * original exception attached as the cause. recover lists the prepared subordinate transactions
 * from the recovery registry, only when a scan starts.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

/**
 * Lets a resource adapter complete the transactions it imported (TransactionManagerImpl.recreate):
 * each call drives the subordinate coordinator of the imported xid.
 */
public class XATerminatorImpl implements XATerminator {
    private TransactionFactoryImpl factory;

    public XATerminatorImpl(TransactionFactoryImpl factory) {
        this.factory = factory;
    }

    /**
     * Shared lookup of every operation: a null xid gives XAER_INVAL, an xid with no control or an
     * unavailable coordinator gives XAER_NOTA, and a coordinator that is not a SubCoordinator
     * gives XAER_PROTO.
     */
    private SubCoordinator coordinator(Xid xid) throws XAException {
        if (xid == null)
            throw new XAException(XAException.XAER_INVAL);
        ControlImpl control = factory.getControl(XID.importXid(xid));
        if (control == null)
            throw new XAException(XAException.XAER_NOTA);
        try {
            return (SubCoordinator) control.get_local_coordinator();
        } catch (Unavailable ex) {
            throw new XAException(XAException.XAER_NOTA);
        } catch (ClassCastException ex) {
            throw new XAException(XAException.XAER_PROTO);
        }
    }

    /**
     * initCause keeps the CORBA or heuristic exception reachable for the caller's logs, as
     * XAException has no constructor taking a cause.
     */
    private static XAException xaException(int errorCode, Throwable cause) {
        XAException ex = new XAException(errorCode);
        ex.initCause(cause);
        return ex;
    }

    public int prepare(Xid xid) throws XAException {
        SubCoordinator coord = coordinator(xid);
        try {
            Vote vote = coord.prepare();
            if (vote == Vote.VoteCommit)
                return XAResource.XA_OK;
            if (vote == Vote.VoteReadOnly)
                return XAResource.XA_RDONLY;
            // Any vote other than commit or read-only means the branch rolled back, reported as
            // XA_RBROLLBACK with no cause attached.
            throw new XAException(XAException.XA_RBROLLBACK);
        } catch (HeuristicMixed ex) {
            throw xaException(XAException.XA_HEURMIX, ex);
        } catch (HeuristicHazard ex) {
            throw xaException(XAException.XA_HEURHAZ, ex);
        } catch (org.omg.CORBA.SystemException ex) {
            throw xaException(XAException.XAER_RMERR, ex);
        }
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        SubCoordinator coord = coordinator(xid);
        try {
            if (onePhase)
                coord.commit_one_phase();
            else
                coord.commit();
        } catch (NotPrepared ex) {
            // NotPrepared comes from a two-phase commit sent before prepare succeeded, so it is
            // reported as a protocol error.
            throw xaException(XAException.XAER_PROTO, ex);
        } catch (HeuristicRollback ex) {
            throw xaException(XAException.XA_HEURRB, ex);
        } catch (HeuristicMixed ex) {
            throw xaException(XAException.XA_HEURMIX, ex);
        } catch (HeuristicHazard ex) {
            throw xaException(XAException.XA_HEURHAZ, ex);
        } catch (TRANSACTION_ROLLEDBACK ex) {
            // TRANSACTION_ROLLEDBACK and INVALID_TRANSACTION must be caught before
            // SystemException, their superclass, or they would all turn into XAER_RMERR.
            throw xaException(XAException.XA_RBROLLBACK, ex);
        } catch (INVALID_TRANSACTION ex) {
            throw xaException(XAException.XAER_PROTO, ex);
        } catch (org.omg.CORBA.SystemException ex) {
            throw xaException(XAException.XAER_RMERR, ex);
        }
    }

    public void rollback(Xid xid) throws XAException {
        SubCoordinator coord = coordinator(xid);
        try {
            coord.rollback();
        } catch (HeuristicMixed ex) {
            throw xaException(XAException.XA_HEURMIX, ex);
        } catch (HeuristicHazard ex) {
            throw xaException(XAException.XA_HEURHAZ, ex);
        } catch (INVALID_TRANSACTION ex) {
            throw xaException(XAException.XAER_PROTO, ex);
        } catch (org.omg.CORBA.SystemException ex) {
            throw xaException(XAException.XAER_RMERR, ex);
        }
    }

    public void forget(Xid xid) throws XAException {
        // Only the lookup errors of coordinator are mapped to XA codes here; whatever forget
        // itself throws passes through unchanged.
        coordinator(xid).forget();
    }

    /**
     * The imported transactions that are prepared and wait for commit or rollback; returned once
     * per scan, on TMSTARTRSCAN.
     */
    public Xid[] recover(int flag) throws XAException {
        List<Xid> xids = Utils.newList();
        // Without the TMSTARTRSCAN bit the result is empty, so TMENDRSCAN alone returns no xids
        // while TMSTARTRSCAN|TMENDRSCAN runs the full scan.
        if ((flag & XAResource.TMSTARTRSCAN) != 0) {
            // Iterates over a copy, so controls added or removed during the scan do not affect
            // this loop; a control whose coordinator became unavailable meanwhile is skipped.
            for (ControlImpl control : new ArrayList<ControlImpl>(RecoveryManager.getAllControls())) {
                try {
                    CoordinatorImpl coord = (CoordinatorImpl) control.get_local_coordinator();
                    if (coord instanceof SubCoordinator && coord.get_status() == Status.StatusPrepared)
                        xids.add(control.get_xid());
                } catch (Unavailable ex) {
                    // completed meanwhile
                }
            }
        }
        return xids.toArray(new Xid[xids.size()]);
    }
}
