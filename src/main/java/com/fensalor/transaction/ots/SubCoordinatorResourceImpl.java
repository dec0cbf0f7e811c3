/*
 * Servant that forwards Resource calls for one xid to the SubCoordinator found through
 * RecoveryManager, looking it up lazily until found and then caching it. If no control is
 * registered for the xid, commit, commit_one_phase, forget and rollback do nothing, while prepare
 * votes rollback.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

public class SubCoordinatorResourceImpl extends ResourcePOA {
    private XID xid;
    private SubCoordinator coord;

    public SubCoordinatorResourceImpl(XID xid) {
        this.xid = xid;
    }

    /**
     * Leaves coord null when RecoveryManager has no control, so the next call looks again. The
     * local coordinator is cast to SubCoordinator, and Unavailable is rewrapped as INTERNAL with
     * its cause.
     */
    private void fetchCoordinator() {
        if (coord == null) {
            try {
                ControlImpl control = RecoveryManager.getControl(xid);
                if (control == null) {
                    return;
                }
                coord = (SubCoordinator) RecoveryManager
                        .getControl(xid).get_local_coordinator();
            } catch (Unavailable e) {
                INTERNAL ine = new INTERNAL();
                ine.initCause(e);
                throw ine;
            }
        }
    }

    // for ResourceOperations
    public void commit() throws NotPrepared, HeuristicRollback,
            HeuristicMixed, HeuristicHazard {
        fetchCoordinator();
        if (coord != null) {
            coord.commit();
        }
    }

    public void commit_one_phase() throws HeuristicHazard {
        fetchCoordinator();
        if (coord != null) {
            coord.commit_one_phase();
        }
    }

    public void forget() {
        fetchCoordinator();
        if (coord != null) {
            coord.forget();
        }
    }

    public Vote prepare() throws HeuristicMixed, HeuristicHazard {
        fetchCoordinator();
        // With no coordinator to ask, the safe answer to prepare is a rollback vote.
        if (coord == null) {
            return Vote.VoteRollback;
        }
        return coord.prepare();
    }

    public void rollback() throws HeuristicCommit, HeuristicMixed,
            HeuristicHazard {
        fetchCoordinator();
        if (coord != null) {
            coord.rollback();
        }
    }
}
