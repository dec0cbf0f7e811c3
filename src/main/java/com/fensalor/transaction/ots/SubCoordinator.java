/*
 * Runs a subordinate transaction coordinator that is also a CosTransactions Resource, so the
 * superior's prepare, commit, rollback, commit_one_phase and forget calls drive this coordinator's
 * own resources. Instances come from a shared pool through recreate, and recycle puts them back;
 * reset clears the fields this class adds. prepare runs the before-completion callbacks and
 * records that in beforeCompletion, so a later rollback does not run them again. commit accepts
 * only the Prepared status. During recovery, reconstructSuperior restores the superior's
 * references from the log record, and recover asks that superior for the outcome whenever the
 * local status is not final.
 */
package com.fensalor.transaction.ots;

import com.fensalor.transaction.TransactionService;
import com.fensalor.util.Pool;

import java.util.List;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.ResourcePOATie;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Vote;
import org.omg.PortableServer.POA;

public class SubCoordinator extends CoordinatorImpl implements Resource {
    /**
     * Set by prepare once the before-completion callbacks have run, even if they failed, so
     * rollback skips them; cleared by reset.
     */
    private boolean beforeCompletion = false;
    /**
     * Superior's recovery coordinator, restored from the log by reconstructSuperior; while it is
     * null, recover can only answer Unknown.
     */
    private RecoveryCoordinator recoveryCoordinator = null;
    /**
     * Resource reference passed to the superior's replay_completion; it is either restored from
     * the log or built lazily by thisResourceObject.
     */
    private Resource recoveryResource = null;
    /**
     * Shared by every instance; recreate takes from it and recycle returns to it, so a reused
     * object must be fully reinitialized by init.
     */
    private static Pool<SubCoordinator> pool = new Pool<SubCoordinator>(100);

    /**
     * Takes a pooled instance when pool.get returns one and allocates otherwise; init then binds
     * it to this xid and control, so reset must have cleared everything left by the previous
     * transaction.
     */
    public static SubCoordinator recreate(XID xid, ControlImpl control) {
        SubCoordinator coord = pool.get();
        if (coord == null) {
            coord = new SubCoordinator();
        }
        coord.init(xid, control);
        return coord;
    }

    /**
     * Log-record variant: the xid is read from the record, and the record itself is handed to
     * init.
     */
    public static SubCoordinator recreate(LogRecord logRecord,
            ControlImpl control) {
        SubCoordinator coord = pool.get();
        if (coord == null) {
            coord = new SubCoordinator();
        }
        coord.init(logRecord.getXid(), logRecord, control);
        return coord;
    }

    /**
     * Runs the base reset first, then clears this class's fields, so a pooled instance starts with
     * no superior references and with before-completion not yet run.
     */
    protected void reset() {
        super.reset();
        beforeCompletion = false;
        recoveryCoordinator = null;
        recoveryResource = null;
    }

    protected void recycle() {
        pool.put(this);
    }

    /**
     * From Active, runs before-completion and then prepares the resources; a rollback vote rolls
     * every resource back with the same holders. Collected heuristics are thrown in place of the
     * vote, mixed before hazard. Example: a VoteRollback with a hazard recorded first rolls back,
     * then throws HeuristicHazard.
     */
    public synchronized Vote prepare() throws HeuristicMixed, HeuristicHazard {
        switch (get_status().value()) {
        case Status._StatusActive:
            setStatus(Status.StatusPreparing);
            boolean syncFailed = !do_before_completion();
            beforeCompletion = true;

            // Holds the resources lock across prepare, rollback and the heuristic checks, so the
            // resource set cannot change between those steps.
            synchronized (resources) {
                if (syncFailed) {
                    // A failed synchronization votes rollback at once; null holders mean
                    // heuristics from this rollback are not reported to the caller.
                    do_rollback(null, null);
                    return Vote.VoteRollback;
                }

                HeuristicMixedHolder mixed = new HeuristicMixedHolder();
                HeuristicHazardHolder hazard = new HeuristicHazardHolder();
                Vote vote = do_prepare(mixed, hazard);

                if (vote.value() == Vote._VoteRollback) {
                    // Roll back all resources when the vote is rollback.
                    do_rollback(mixed, hazard);
                }

                if (mixed.value != null) {
                    throw mixed.value;
                }

                if (hazard.value != null) {
                    throw hazard.value;
                }

                return vote;
            }

        // rollback here also runs before-completion, because beforeCompletion is still false on
        // this path.
        case Status._StatusMarkedRollback:
            this.rollback();
            return Vote.VoteRollback;

        // A second prepare after a successful one is rejected as a call-order error.
        case Status._StatusPrepared:
            throw new BAD_INV_ORDER();

        // Later prepare calls after completion report the outcome already reached.
        case Status._StatusCommitted:
            return Vote.VoteCommit;

        case Status._StatusRolledBack:
            return Vote.VoteRollback;

        // Any other status, such as Preparing or Committing, votes rollback.
        default:
            return Vote.VoteRollback;
        }
    }

    /**
     * Only Active and MarkedRollback actually roll back, passing through RollingBack; RolledBack
     * returns quietly, and every other status throws INVALID_TRANSACTION. Heuristics collected
     * from the resources are thrown, mixed before hazard.
     */
    public synchronized void rollback() throws HeuristicMixed, HeuristicHazard {
        switch (get_status().value()) {
        case Status._StatusActive:
        case Status._StatusMarkedRollback:
            setStatus(Status.StatusRollingBack);
            if (!beforeCompletion) {
                do_before_completion();
            }

            synchronized (resources) {
                HeuristicMixedHolder mixed = new HeuristicMixedHolder();
                HeuristicHazardHolder hazard = new HeuristicHazardHolder();
                do_rollback(mixed, hazard);

                if (mixed.value != null) {
                    throw mixed.value;
                }

                if (hazard.value != null) {
                    throw hazard.value;
                }
            }
            break;

        case Status._StatusRolledBack:
            break;

        case Status._StatusCommitted:
        case Status._StatusPrepared:
        case Status._StatusPreparing:
        case Status._StatusUnknown:
        case Status._StatusNoTransaction:
            throw new INVALID_TRANSACTION();

        default:
            throw new INVALID_TRANSACTION();
        }
    }

    /**
     * Returns without touching the resources when the status is already Committed, so calling it
     * again does no second commit.
     */
    protected synchronized void do_commit(HeuristicMixedHolder mixed,
            HeuristicHazardHolder hazard) {
        // Nothing to do if already committed.
        if (get_status() == Status.StatusCommitted) {
            return;
        }
        super.do_commit(mixed, hazard);
    }

    /**
     * Committed returns at once, any status other than Prepared throws NotPrepared, and otherwise
     * the resources are committed under their lock and the collected heuristics are rethrown.
     */
    public synchronized void commit() throws NotPrepared, HeuristicRollback,
            HeuristicMixed, HeuristicHazard {
        int s = get_status().value();
        if (s == Status._StatusCommitted) {
            return;
        } else if (s != Status._StatusPrepared) {
            throw new NotPrepared();
        }

        synchronized (resources) {
            HeuristicMixedHolder mixed = new HeuristicMixedHolder();
            HeuristicHazardHolder hazard = new HeuristicHazardHolder();
            do_commit(mixed, hazard);

            if (mixed.value != null) {
                throw mixed.value;
            }

            if (hazard.value != null) {
                throw hazard.value;
            }
        }
    }

    /**
     * Commits through the base one-phase path with heuristic reporting on; because this method
     * declares only HeuristicHazard, a HeuristicMixed is rewrapped with the original kept as its
     * cause.
     */
    public void commit_one_phase() throws HeuristicHazard {
        try {
            super.overall_commit(true);
        } catch (HeuristicMixed ex) {
            HeuristicHazard hh = new HeuristicHazard();
            hh.initCause(ex);
            throw hh;
        }
    }

    public synchronized void forget() {
        do_destroy();
    }

    /**
     * Returns Completed when RecoveryManager no longer has a control for the xid or the local
     * status is final; Committing and RollingBack map directly to Commit and Rollback. For any
     * other status it asks the superior.
     */
    protected RecoverResult recover() {
        Control control = RecoveryManager.getControl(xid);
        if (control == null) {
            // The transaction is no longer known.
            return RecoverResult.Completed;
        }

        // Check this coordinator's own status first.
        Status status = get_status();
        switch (status.value()) {
        case Status._StatusCommitted:
        case Status._StatusRolledBack:
            return RecoverResult.Completed;
        case Status._StatusCommitting:
            return RecoverResult.Commit;
        case Status._StatusRollingBack:
            return RecoverResult.Rollback;
        }

        // In other cases, inquire my parent's state.
        try {
            if (recoveryCoordinator == null) {
                return RecoverResult.Unknown;
            }

            status = recoveryCoordinator.replay_completion(recoveryResource);

            switch (status.value()) {
            // Superior reports Prepared, Committed or Committing: commit. Unknown stays Unknown;
            // everything else becomes Rollback.
            case Status._StatusPrepared:
            case Status._StatusCommitted:
            case Status._StatusCommitting:
                return RecoverResult.Commit;
            case Status._StatusUnknown:
                return RecoverResult.Unknown;
            default:
                // for Status._StatusNoTransaction
                // for Status._StatusMarkedRollback
                // for Status._StatusRolledBack
                return RecoverResult.Rollback;
            }
        } catch (Throwable e) {
            // COMM_FAILURE and TRANSIENT leave the outcome Unknown; any other throwable is logged
            // and treated as Rollback.
            if (e instanceof COMM_FAILURE || e instanceof TRANSIENT) {
                // The superior could not be reached; outcome still unknown.
                return RecoverResult.Unknown;
            } else {
                logger.warning("*** Recovery ***: "
                        + "SubCoordinator["
                        + xid
                        + "]: Exception occured in RecoveryCoordinator.replay_completion(...), "
                        + "so set status to ROLLEDBACK.", e);
                return RecoverResult.Rollback;
            }
        }
    }

    protected void reconstructSuperior() {
        // The "SU" objects are used only when there are exactly two: the first is narrowed to the
        // recovery coordinator and the second to the resource; any other count leaves both fields
        // unchanged.
        List<org.omg.CORBA.Object> suObjects = getLogRecord().getObjects("SU");
        if (suObjects.size() == 2) {
            recoveryCoordinator = RecoveryCoordinatorHelper
                    .narrow(suObjects.get(0));
            recoveryResource = ResourceHelper.narrow(suObjects.get(1));
        }
    }

    /**
     * Builds the reference on the "txResPOA" POA on first use and caches it. Returns null without
     * caching when the service or that POA is missing, so a later call tries again.
     */
    public Resource thisResourceObject() {
        if (recoveryResource == null) {
            boolean enableTxLog = false;
            TransactionService ts = TransactionService.getInstance();
            if (ts == null) {
                return null;
            }

            enableTxLog = ts.getEnableTxLog();
            POA poa = ts.getPOA("txResPOA");
            if (poa == null) {
                return null;
            }
            byte[] id = xid.toBytes();
            // With the transaction log enabled, the reference is built from the xid bytes as
            // object id and no servant is activated here; otherwise a tie wrapping this
            // coordinator is activated, and any failure surfaces as INTERNAL with its cause.
            if (enableTxLog) {
                org.omg.CORBA.Object obj = poa.create_reference_with_id(id,
                        ResourceHelper.id());
                recoveryResource = ResourceHelper.narrow(obj);
            } else {
                try {
                    ResourcePOATie resTie = new ResourcePOATie(this);
                    poa.activate_object(resTie);
                    recoveryResource = ResourceHelper.narrow(poa
                            .servant_to_reference(resTie));
                } catch (Exception e) {
                    INTERNAL ine = new INTERNAL();
                    ine.initCause(e);
                    throw ine;
                }
            }

        }
        return recoveryResource;
    }
}
