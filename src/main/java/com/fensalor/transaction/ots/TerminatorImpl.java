/*
 * Local Terminator that passes commit, with its report_heuristics flag, and rollback straight to
 * the coordinator's overall_commit and overall_rollback.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Terminator;

public class TerminatorImpl extends LocalObject implements Terminator {
    private CoordinatorImpl coord;

    public TerminatorImpl(CoordinatorImpl coord) {
        this.coord = coord;
    }

    public void commit(boolean report_heuristics) throws HeuristicMixed,
            HeuristicHazard {
        coord.overall_commit(report_heuristics);
    }

    public void rollback() {
        coord.overall_rollback();
    }
}
