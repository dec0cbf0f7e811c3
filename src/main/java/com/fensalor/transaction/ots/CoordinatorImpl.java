/*
 * Implements a CosTransactions Coordinator for flat, top-level transactions. Resources and
 * synchronizations register while the status is Active; overall_commit then runs before_completion
 * and picks a plain commit, a one-phase commit or a two-phase prepare/commit, and overall_rollback
 * runs the rollback path. Each finished outcome ends in do_after_completion, which calls
 * do_destroy to stop the timers, drop the control and log entry, and may return the object to a
 * shared pool for create or recreate to reuse. When transaction logging is on, status changes and
 * prepared or heuristic resources go into a LogRecord, and recreate rebuilds a coordinator from
 * one. A one-shot timer rolls back timed-out transactions, and a periodic in-doubt timer drives
 * recovery through recover(); both timer paths run through synchronized methods, so they never
 * interleave with a commit holding the coordinator's monitor.
 */
package com.fensalor.transaction.ots;

import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.jta.ResourceImpl;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.TRANSIENT;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.Vote;

/**
 * This is the Coordinator Interface implementation class of the CosTransaction module.
 *
 */
public class CoordinatorImpl extends LocalObject implements Coordinator {

    /**
     * Source of the propagation context and the timeout in seconds; reset sets it to null before
     * pooling.
     */
    protected ControlImpl control;

    /**
     * Current CosTransactions status; read and written under the coordinator's monitor, and
     * persisted only through setStatus.
     */
    private Status status;

    /**
     * Wall-clock start in milliseconds, set in init; used for the timeout check, the trace calls
     * and the transaction-time statistic.
     */
    protected long startTime;

    protected XID xid;

    /**
     * Parallel to resourceStatus: entry i of one list always describes entry i of the other,
     * because every add and set goes to both at the same index.
     */
    protected List<Resource> resources;

    /**
     * Per-resource progress: Init entries still get commit or rollback, Heuristic entries still
     * need forget, Completed entries are skipped by all three.
     */
    private List<ResourceStatus> resourceStatus;

    /**
     * Count of registrations through register_resource, passed to each RecoveryCoordinatorImpl as
     * its index, so the first registered resource gets 1.
     */
    private int numRes = 0;

    protected List<Synchronization> syncs;

    /**
     * Created lazily on the first non-ResourceImpl registration; null means no recovery
     * coordinators need destroying.
     */
    private List<RecoveryCoordinatorImpl> rcList;

    /**
     * Handle of the one-shot timeout task; timedOut treats null as already cancelled or already
     * fired.
     */
    protected ScheduledFuture timerTask;

    /**
     * Handle of the periodic in-doubt task; a non-null value makes startIndoubtTimer a no-op and
     * lets stopIndoubtTimer record statistics.
     */
    private ScheduledFuture indoubtTimerTask;

    /**
     * Time the in-doubt timer started, in milliseconds, compared against the retry timeout to fall
     * back to the heuristic decision.
     */
    private long indoubtStartTime;

    private boolean enableTxLog;

    /**
     * Null when logging is off; setStatus and do_prepare skip all log writes in that case.
     */
    private LogRecord logRecord;

    /**
     * Set when any resource reports a heuristic outcome during prepare, commit, rollback or
     * recovery; do_commit and do_rollback then call do_forget.
     */
    protected boolean heuristic = false;

    /**
     * Init: needs a commit or rollback; Completed: nothing more to send; Heuristic: needs forget
     * before it counts as Completed.
     */
    private enum ResourceStatus {
        Init,
        Completed,
        Heuristic
    }

    /**
     * Outcome of recover(): Commit or Rollback is applied by the in-doubt timer, Unknown waits for
     * the next run, Completed stops the timer.
     */
    enum RecoverResult {
        Commit,
        Rollback,
        Unknown,
        Completed
    }

    /**
     * Shared pool of finished coordinators; do_destroy puts objects back only when they held fewer
     * than 100 resources and synchronizations combined.
     */
    private static Pool<CoordinatorImpl> pool = new Pool<>(100);

    Logger logger = Logger.getLogger("service.Transaction");

    protected CoordinatorImpl() {}

    /**
     * Create a coordinator.
     */
    public static CoordinatorImpl create(XID xid, ControlImpl control) {
        // Reuses a pooled instance when the pool yields one, otherwise builds a fresh one; init
        // then overwrites the per-transaction fields.
        CoordinatorImpl coord = pool.get();
        if (coord == null) {
            coord = new CoordinatorImpl();
        }
        coord.init(xid, control);
        return coord;
    }

    /**
     * Recreate a coordinator.
     * @param logRecord all the transaction log.
     * @param control the control for the coordinator.
     * @return new coordinator object.
     */
    public static CoordinatorImpl recreate(LogRecord logRecord, ControlImpl control) {
       // Same pooling as create, but init reads the status and resources back from the log; it
       // throws NeedNotRecoverException when the log shows Committed or MarkedRollback.
       CoordinatorImpl coord = pool.get();
       if (coord == null) {
           coord = new CoordinatorImpl();
       }
       coord.init(logRecord.getXid(), logRecord, control);
       return coord;
    }

    protected void init(XID xid, ControlImpl control) {
        init(xid, null, control);
    }

    /**
     * Resets xid, control, start time and the three lists, then takes one of two paths: with a log
     * record it rebuilds status, resources and superior from it; without one it starts a fresh
     * Active transaction and opens a new log entry if the service enables logging. Any
     * LogException surfaces as a CORBA INTERNAL.
     */
    protected synchronized void init(XID xid, LogRecord logRecord, ControlImpl control) {
        this.control = control;
        this.xid     = xid;
        this.startTime = System.currentTimeMillis();

        if(JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Begin", null, startTime, null, xid.toString(), null);
        }

        this.resources      = Utils.newList();
        this.resourceStatus = Utils.newList();
        this.syncs          = Utils.newList();

        try {
            if (logRecord != null) {
                this.enableTxLog = true;
                this.logRecord = logRecord;
                // Status must be rebuilt first, because the next check decides whether the
                // resources are worth rebuilding at all.
                reconstructStatus();

                if (status == Status.StatusCommitted || status == Status.StatusMarkedRollback) {
                    //No recovery needed
                    LogRecord.removeLog(logRecord.getXid());
                    throw new NeedNotRecoverException();
                }

                // Resources go in before the superior so that reconstructSuperior in a subclass
                // sees the full resource list.
                reconstructResource();
                reconstructSuperior();

            } else {
                // A pooled instance may carry the flag from its last transaction, so it is cleared
                // for the new one.
                this.heuristic = false;
                TransactionService ts = TransactionService.getInstance();
                this.enableTxLog = ts.getEnableTxLog();
                if (enableTxLog) {
                    this.logRecord = new LogRecord();
                    this.logRecord.setXid(xid);
                    LogRecord.addLog(this.logRecord);
                }
                // Set only after the log entry is added, so a fresh coordinator is Active with its
                // log already registered.
                this.status = Status.StatusActive;
            }

        } catch (LogException e) {
            throw new INTERNAL(e.getMessage());
        }
    }

    /**
     * Empties the lists and drops the control and recovery coordinators before pooling; status,
     * xid and the log record stay until the next init.
     */
    protected void reset() {
        this.resources.clear();
        this.resourceStatus.clear();
        this.syncs.clear();
        this.rcList = null;
        this.control = null;
    }

    /**
     * Return the coordinator to the pool.
     * This method is called as the transaction is completed.
     */
    protected void recycle() {
        pool.put(this);
    }

    LogRecord getLogRecord() {
        return logRecord;
    }

    /**
     * Always updates the field, but writes to the log only when a log record exists and the status
     * is one recovery needs: Prepared, Committed, RolledBack, or Committing and RollingBack for
     * SubCoordinator instances.
     */
    protected synchronized void setStatus(Status status) {
        this.status = status;
        if (logRecord == null) {
            return;
        }
        if (status == Status.StatusPrepared || status == Status.StatusCommitted
                       || status == Status.StatusRolledBack
                       || (status == Status.StatusCommitting && this instanceof SubCoordinator)
                       || (status == Status.StatusRollingBack && this instanceof SubCoordinator)) {
            // Encodes the status as a one-hot bit over two bytes, low byte first: Committed (value
            // 3) gives 1<<3 = 8, stored as {0x08, 0x00}; Committing (value 8) gives 256, stored as
            // {0x00, 0x01}.
            byte[] bytes = new byte[2];
            bytes[0] = (byte) ((1 << status.value()) & 0xFF);
            bytes[1] = (byte) (((1 << status.value()) & 0xFF00) >> 8);
            logRecord.addData("ST", bytes);
            if (status == Status.StatusPrepared) {
                // Only the Prepared record passes true to write; every other persisted status
                // passes false.
                logRecord.write(true);
            } else {
                logRecord.write(false);
            }
        }
    }

    /**
     * Rebuilds the status by OR-ing every "ST" record written by setStatus into one bit set, then
     * choosing by a fixed priority: RolledBack, Committed, Prepared, Active, MarkedRollback,
     * NoTransaction, Preparing, Committing, RollingBack, else Unknown. With no records the result
     * is Unknown.
     */
    void reconstructStatus() {
        int statusInt = 0;

        List<byte[]> bytesList = logRecord.getData("ST");

        for (byte[] bytes: bytesList) {
            if(bytes.length == 2) {
                // Example: records Prepared {0x04,0x00} and Committing {0x00,0x01} OR to 260; the
                // Committed bit is clear, the Prepared bit is set, so the status becomes Prepared.
                statusInt |= (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);

            } else {
                // Any record that is not exactly two bytes aborts recovery rather than yielding a
                // guessed status.
                throw new INTERNAL("Error log data format: transaction status");
            }
        }

        if ((statusInt & (1 << Status._StatusRolledBack)) != 0) { //RolledBack
            this.status = Status.StatusRolledBack;

        } else if ((statusInt & (1 << Status._StatusCommitted)) != 0) { //Commited
            this.status = Status.StatusCommitted;

        } else if ((statusInt & (1 << Status._StatusPrepared)) != 0) { //Prepared
            this.status = Status.StatusPrepared;

        } else if ((statusInt & (1 << Status._StatusActive)) != 0) { //Active
            this.status = Status.StatusActive;

        } else if ((statusInt & (1 << Status._StatusMarkedRollback)) != 0) { //MarkedRollback
            this.status = Status.StatusMarkedRollback;

        } else if ((statusInt & (1 << Status._StatusNoTransaction)) != 0) { //NoTransaction
            this.status = Status.StatusNoTransaction;

        } else if ((statusInt & (1 << Status._StatusPreparing)) != 0) { //Preparing
            this.status = Status.StatusPreparing;

        } else if ((statusInt & (1 << Status._StatusCommitting)) != 0) { //Committing
            this.status = Status.StatusCommitting;

        } else if ((statusInt & (1 << Status._StatusRollingBack)) != 0) { //RollingBack
            this.status = Status.StatusRollingBack;

        } else { //StatusUnknown
            this.status = Status.StatusUnknown;
        }
    }

    /**
     * Registers every logged resource again, retrying over the service's retry settings; "RE"
     * entries come back as Init so they still get a decision, "HR" entries as Heuristic so they
     * still get forget.
     */
    protected final void reconstructResource() {
        TransactionService ts = TransactionService.getInstance();
        int retryTimeout  = ts.getRetryTimeout();
        int retryInterval = ts.getRetryInterval();

        List<org.omg.CORBA.Object> rlist = logRecord.getObjects("RE");
        for(org.omg.CORBA.Object o : rlist) {
            register_resource_on_recovery(o, retryTimeout, retryInterval, false);
        }

        List<org.omg.CORBA.Object> heurlist = logRecord.getObjects("HR");
        // The heuristic flag is set before the loop so that a later do_commit or do_rollback runs
        // do_forget for these entries.
        if(heurlist.size() > 0) {
            this.heuristic = true;
            for(org.omg.CORBA.Object o : heurlist) {
                register_resource_on_recovery(o, retryTimeout, retryInterval, true);
            }
        }
    }

    /**
     * Narrows the stored object and registers it, retrying only on TRANSIENT or COMM_FAILURE; any
     * other failure is wrapped in INTERNAL at once. A retryTimeout of zero or less means no time
     * limit.
     */
    private void register_resource_on_recovery(
                 org.omg.CORBA.Object resObject, int retryTimeout, int retryInterval, boolean heuristic) {
        long startTime = System.currentTimeMillis();

        Resource res = null;
        boolean gotIt = false;
        while (!gotIt) {
            try {
                res = ResourceHelper.narrow(resObject);
                if (heuristic) {
                    register_prepared_resource(res, ResourceStatus.Heuristic);
                } else {
                    register_prepared_resource(res);
                }
                gotIt = true;
            } catch (Throwable e) {
                if (!(e instanceof TRANSIENT || e instanceof COMM_FAILURE)) {
                    INTERNAL iex = new INTERNAL();
                    iex.initCause(e);
                    throw iex;
                }
                long currentTime = System.currentTimeMillis();
                // retryTimeout is in seconds: with 30, the loop gives up once more than 30000 ms
                // have passed since the first attempt.
                if ((retryTimeout > 0) && ((currentTime - startTime) > retryTimeout * 1000)) {
                    INTERNAL iex = new INTERNAL("*** Recovery ***: [" + xid
                                                + "] Retry timed out after " + retryTimeout
                                                + " seconds while reconstruct resource: "
                                                + resObject + ".");
                    iex.initCause(e);
                    throw iex;
                }
                try {
                    // The logged interval is read again from the service, while the sleep uses the
                    // retryInterval argument taken at the start.
                    long period_second = TransactionService.getInstance().getRetryInterval();
                    logger.warning("*** Recovery ***: [" + xid
                                   + "] Communication with resource fails , retry will start in "
                                   + period_second + " seconds. \n"
                                   + "Resource: [" + resObject + "]");
                    Thread.sleep(retryInterval * 1000);
                } catch(InterruptedException e1) {
                    // An interrupted sleep is printed and the loop continues with the next
                    // attempt.
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty here; reconstructSuperior runs after the resources are rebuilt and does nothing at
     * this level.
     */
    protected void reconstructSuperior() {}

    @Override
    public synchronized Status get_status() {
        return this.status;
    }

    /**
     * With no subtransactions the parent and top-level transaction are this one, so both status
     * queries return the coordinator's own status.
     */
    @Override
    public synchronized Status get_parent_status() {
        return this.status;
    }

    @Override
    public synchronized Status get_top_level_status() {
        return this.status;
    }

    @Override
    public boolean is_same_transaction(Coordinator tc) {
        if (tc == null) return false;
        // Local coordinators compare by XID; others fall back to the transaction name, which here
        // is the XID's string form.
        if (tc instanceof CoordinatorImpl) {
            return this.xid.equals(((CoordinatorImpl)tc).xid);
        }
        return get_transaction_name().equals(tc.get_transaction_name());
    }

    @Override
    public boolean is_ancestor_transaction(Coordinator tc) {
        // Since no subtransactions exist, ancestor, descendant and related all reduce to being the
        // same transaction.
        return is_same_transaction(tc);
    }

    @Override
    public boolean is_descendant_transaction(Coordinator tc) {
        return is_same_transaction(tc);
    }

    @Override
    public boolean is_related_transaction(Coordinator tc) {
        return is_same_transaction(tc);
    }

    @Override
    public boolean is_top_level_transaction() {
        // Always true, consistent with create_subtransaction refusing to create children.
        return true;
    }

    @Override
    public int hash_transaction() {
        return this.xid.hashCode();
    }

    @Override
    public int hash_top_level_tran() {
        return hash_transaction();
    }

    @Override
    public synchronized RecoveryCoordinator register_resource(Resource res) throws Inactive {
        switch (this.status.value()) {
            case Status._StatusActive:
                // Adds to both parallel lists at once, keeping their indexes aligned.
                resources.add(res);
                resourceStatus.add(ResourceStatus.Init);
                this.numRes++;
                RecoveryCoordinator rc = null;
                // Only resources that are not ResourceImpl get a recovery coordinator; for
                // ResourceImpl the method returns null.
                if (! (res instanceof ResourceImpl)) {
                    RecoveryCoordinatorImpl rcImpl = new RecoveryCoordinatorImpl(xid, this.numRes);
                    if (rcList == null) rcList = Utils.newList();
                    rcList.add(rcImpl);
                    rc = rcImpl.thisObject();
                }
                return rc;

            case Status._StatusMarkedRollback:
            case Status._StatusRolledBack:
            case Status._StatusRollingBack:
                throw new TRANSACTION_ROLLEDBACK();
        }
        throw new Inactive();
    }

    /**
     * Used during recovery, with no status check, to add a resource that already voted; it starts
     * as Init so the recovered decision is still sent to it.
     */
    public synchronized RecoveryCoordinator register_prepared_resource(Resource res) {
        return register_prepared_resource(res, ResourceStatus.Init);
    }

    public synchronized RecoveryCoordinator register_prepared_resource(Resource res, ResourceStatus resStatus) {
        resources.add(res);
        resourceStatus.add(resStatus);
        return null;
    }

    @Override
    public synchronized void register_synchronization(Synchronization sync) throws Inactive {
        // Same status rules as register_resource: Active accepts, rollback states throw
        // TRANSACTION_ROLLEDBACK, and all others throw Inactive.
        switch (this.status.value()) {
            case Status._StatusActive:
                this.syncs.add(sync);
                return;

            case Status._StatusMarkedRollback:
            case Status._StatusRolledBack:
            case Status._StatusRollingBack:
                throw new TRANSACTION_ROLLEDBACK();
        }
        throw new Inactive();
    }

    @Override
    public void register_subtran_aware(SubtransactionAwareResource r) throws NotSubtransaction {
        throw new NotSubtransaction();
    }

    @Override
    public synchronized void rollback_only() throws Inactive {
        // Active moves to MarkedRollback; the three rollback states are left as they are, and any
        // other status throws Inactive.
        switch (this.status.value()) {
            case Status._StatusActive:
                this.status = Status.StatusMarkedRollback;
                break;

            case Status._StatusMarkedRollback:
            case Status._StatusRolledBack:
            case Status._StatusRollingBack:
                break;

            default:
                throw new Inactive();
        }
    }

    @Override
    public String get_transaction_name() {
        return this.xid.toString();
    }

    @Override
    public Control create_subtransaction() throws SubtransactionsUnavailable {
        throw new SubtransactionsUnavailable();
    }

    /**
     * Returns the control's context with timeout set to the seconds remaining; if a positive
     * timeout has already passed, it runs the timeout rollback and throws TRANSACTION_ROLLEDBACK
     * instead.
     */
    @Override
    public synchronized PropagationContext get_txcontext() throws Unavailable {
        PropagationContext txctx = control.get_txcontext();
        long currTime = System.currentTimeMillis();
        // control.getTimeout() is in seconds; zero or less means no timeout, which keeps leftTime
        // at 0.
        long timeout  = control.getTimeout() * 1000;
        long leftTime = (timeout > 0) ? (timeout - (currTime - startTime)) : 0;
        if(leftTime <= 0 && timeout > 0) {  //Timeout
            try {
                timedOut();
            } catch(Inactive e) {
                logger.error(e.getMessage(), e);
            }
            throw new TRANSACTION_ROLLEDBACK(0, CompletionStatus.COMPLETED_NO);
        }
        // The cast applies to leftTime before dividing: with a 30 s timeout and 12500 ms elapsed,
        // leftTime is 17500 and the context gets 17.
        txctx.timeout = (int) leftTime/1000;
        return txctx;
    }

    /**
     * Drives commit from the Active status; MarkedRollback rolls back and throws
     * TRANSACTION_ROLLEDBACK, RolledBack throws it directly, and any other status throws
     * INVALID_TRANSACTION. Heuristic outcomes are thrown only when report_heuristics is true.
     */
    public synchronized void overall_commit(boolean report_heuristics) throws HeuristicMixed, HeuristicHazard {
        switch (this.status.value()) {
            case Status._StatusActive:
                // Fails when any synchronization throws or when a synchronization marked the
                // transaction for rollback; either one sends it down the rollback path.
                boolean syncFailed = !do_before_completion();
                if(syncFailed) { //Synchronization failed
                    do_rollback(null, null);
                    throw new TRANSACTION_ROLLEDBACK();
                }

                // With no resources there is nothing to prepare, so the status goes straight to
                // Committed.
                if (resources.size() == 0) {
                    setStatus(Status.StatusCommitted);
                    do_after_completion();

                } else if (resources.size() == 1) {
                    try {
                        // A single resource skips prepare; a HeuristicHazard is swallowed unless
                        // the caller asked for heuristics.
                        do_commit_one_phase(resources.get(0));
                    } catch (HeuristicHazard ex) {
                       if (report_heuristics) {
                           throw ex;
                       }
                    }
                } else {
                    // With two or more resources, two-phase commit collects heuristic exceptions
                    // into the holders instead of throwing them mid-protocol.
                    HeuristicMixedHolder  mixed  = new HeuristicMixedHolder();
                    HeuristicHazardHolder hazard = new HeuristicHazardHolder();
                    Vote vote = do_prepare(mixed, hazard);
                    // A ReadOnly vote matches neither case because do_prepare has already
                    // committed and completed the transaction.
                    switch (vote.value()) {
                        case Vote._VoteCommit:
                            // Once all resources are prepared the timeout must not fire a
                            // rollback, so the timeout timer is cancelled before commit starts.
                            stopTimeoutTimer();
                            do_commit(mixed, hazard);
                            break;

                        case Vote._VoteRollback:
                            do_rollback(mixed, hazard);
                            throw new TRANSACTION_ROLLEDBACK();
                    }
                    // Mixed takes priority over hazard when both were recorded.
                    if(report_heuristics) {
                        if (mixed.value != null) {
                            throw mixed.value;
                        } else if(hazard.value != null) {
                            throw hazard.value;
                        }
                    }
                }
                break;

            case Status._StatusMarkedRollback:
                overall_rollback();
                //fall through

            case Status._StatusRolledBack:
                throw new TRANSACTION_ROLLEDBACK();

            default:
                throw new INVALID_TRANSACTION();
        }
    }

    /**
     * Active or MarkedRollback move to RollingBack and roll back; RolledBack is a no-op, and any
     * other status throws INVALID_TRANSACTION.
     */
    public synchronized void overall_rollback() {
        switch (this.status.value()) {
            case Status._StatusActive:
            case Status._StatusMarkedRollback:
                // Assigned directly instead of through setStatus, so this step writes nothing to
                // the log.
                this.status = Status.StatusRollingBack;
                // Synchronizations still get before_completion, but its result is ignored because
                // the outcome is already rollback.
                do_before_completion();
                do_rollback(null, null);
                break;

            case Status._StatusRolledBack:
                break;

            default:
                throw new INVALID_TRANSACTION();
        }
    }

    /**
     * Schedules a single timeout run after timeout seconds; timedOut checks timerTask, so
     * cancelling through stopTimeoutTimer prevents a late rollback.
     */
    protected synchronized void startTimer(int timeout) {
        Runnable worker = new Runnable() {
            public void run() {
                try {
                    timedOut();
                } catch(Throwable ex) {
                    logger.error(ex.getMessage() + " " + xid.toString() + " Status: " + status.value());
                }
            }
        };
        // Seconds are turned into milliseconds as a long, so large timeouts do not overflow int
        // arithmetic.
        timerTask = Config.getTimer().schedule(worker, (timeout * 1000L), TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the periodic recovery task at most once per coordinator; the first run happens one
     * period after the call.
     */
    protected synchronized void startIndoubtTimer(long period_second) {
        if(this.indoubtTimerTask != null) {
            return;
        }
        this.indoubtStartTime = System.currentTimeMillis();

        Runnable worker = new Runnable() {
            public void run() {
                try {
                    indoubtTimedOut();
                } catch(Throwable ex) {
                    logger.error(ex.getMessage() + " " + xid.toString() + " Status: " + status.value());
                }
            }
        };

        indoubtTimerTask = Config.getTimer().scheduleAtFixedRate(worker, period_second, period_second, TimeUnit.SECONDS);
    }

    protected synchronized void stopTimer() {
        stopTimeoutTimer();
        stopIndoubtTimer();
    }

    protected synchronized void stopTimeoutTimer() {
        if(timerTask != null) {
            // cancel(true) may interrupt a run already in progress, and timedOut returns early
            // when it sees the interrupt flag.
            timerTask.cancel(true);
            timerTask = null;
        }
    }

    protected synchronized void stopIndoubtTimer() {
        // The bookkeeping below runs only when an in-doubt task was active, so stopping twice
        // counts the transaction once.
        if(indoubtTimerTask != null) {
            indoubtTimerTask.cancel(false);
            indoubtTimerTask = null;
            // Decrease the count of in-doubt transactions.
            RecoveryManager.decreaseIndoubtCnt();

            logger.info("*** Recovery ***: Transaction[" + xid + "] has been completed with Status["
                    + statusString(status) + "] by it's superior coordinator.");
            // Statistics
            if (status.value() == Status._StatusCommitted) {
                // Any final status other than Committed is counted as a rolled-back recovery.
                RecoveryManager.stats().addCommittedRecoveredTxCount();
            } else {
                RecoveryManager.stats().addRolledbackRecoveredTxCount();
            }
            RecoveryManager.stats().addResolvedIndoubtTxCount();
            RecoveryManager.stats().addSuccessfulRecoveredTxCount();
        }
    }

    /**
     * Fires once per transaction: it clears timerTask first so a second call returns early, and
     * only Active or MarkedRollback transactions are rolled back; other statuses are only logged.
     */
    private synchronized void timedOut() throws Inactive {
        // Thread.interrupted also clears the interrupt flag, so the skip applies only to this run.
        if (timerTask == null || Thread.interrupted()) {
            return;
        }
        timerTask = null;
        logger.warning("Transaction timeout. " + xid + ". Timeout value : " + control.getTimeout() + " seconds.");
        if(JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Timeout", "", startTime, null,
                    xid.toString(), "Transaction Complete. Status is: " + status.value());
        }

        switch (this.status.value()) {
        case Status._StatusActive:
        case Status._StatusMarkedRollback:
            // Statistics : Timeout
            RecoveryManager.stats().addTimedOutCount();

            overall_rollback();
            break;

        default:
            break;
        }
    }

    /**
     * Each run asks recover() for a decision and applies it; heuristic outcomes and failures are
     * only logged, so the task keeps running and retries next period until the transaction
     * completes.
     */
    private synchronized void indoubtTimedOut() {
        if(indoubtTimerTask == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        TransactionService ts = TransactionService.getInstance();
        int retryTimeout = ts.getRetryTimeout();

        RecoverResult rst = recover();
        // Completed means the outcome arrived by other means, so the timer stops without acting.
        if (rst == RecoverResult.Completed) {
            stopIndoubtTimer();
            return;
        }
        // After more than retryTimeout seconds of Unknown results, the configured heuristic
        // decision replaces Unknown: "commit" in any letter case commits, and any other value
        // rolls back.
        if (rst == RecoverResult.Unknown && (retryTimeout > 0) && (currentTime - indoubtStartTime) > retryTimeout * 1000) {
            String hd = ts.getHeuristicDecision();
            if ("commit".equalsIgnoreCase(hd)) {
                rst = RecoverResult.Commit;
            } else {
                rst = RecoverResult.Rollback;
            }
            logger.warning("*** Recovery ***: In-doubt transaction[" + xid + "] retry timed out(" + retryTimeout
                    + " seconds), so the heuritic decision '"+ hd
                    + "' will be taken. You can configure it in TransactionService of fensalor.conf");
        }
        try {
            if (rst == RecoverResult.Unknown) {
                logger.warning("*** Recovery ***: Transaction replay_completion, StatusUnknown: " + xid);
            } else if (rst == RecoverResult.Commit) {
                HeuristicMixedHolder  mixed  = new HeuristicMixedHolder();
                HeuristicHazardHolder hazard = new HeuristicHazardHolder();
                // A successful commit ends in do_after_completion and do_destroy, which stop this
                // same timer and record the recovery statistics.
                do_commit(mixed, hazard);
                if (mixed.value != null) logger.warning(mixed.value.getMessage(), mixed.value);
                if (hazard.value != null) logger.warning(hazard.value.getMessage(), hazard.value);
            } else if (rst == RecoverResult.Rollback) {
                HeuristicMixedHolder  mixed  = new HeuristicMixedHolder();
                HeuristicHazardHolder hazard = new HeuristicHazardHolder();
                do_rollback(mixed, hazard);
                if (mixed.value != null) logger.warning(mixed.value.getMessage(), mixed.value);
                if (hazard.value != null) logger.warning(hazard.value.getMessage(), hazard.value);
            }
        } catch (Throwable t) {
            logger.warning(t.getMessage(), t);
        }
    }

    /**
     * One-phase commit of a single resource: OBJECT_NOT_EXIST counts as committed,
     * TRANSACTION_ROLLEDBACK ends the transaction as rolled back and is rethrown, and other system
     * exceptions leave the status Committing and surface as INTERNAL.
     */
    protected void do_commit_one_phase(Resource res) throws HeuristicHazard {
        HeuristicHazard hh = null;
        Throwable outEx = null;
        try {
            // Through setStatus, Committing is logged only for SubCoordinator instances.
            setStatus(Status.StatusCommitting);
            res.commit_one_phase();
        } catch (HeuristicHazard ex) {
            hh = ex;
        } catch (SystemException ex) {
            if (ex instanceof OBJECT_NOT_EXIST) {
                setStatus(Status.StatusCommitted);
                do_after_completion();
                return;
            } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
                setStatus(Status.StatusRolledBack);
                do_after_completion();
                throw new TRANSACTION_ROLLEDBACK();
            } else {
                if (outEx == null) outEx = ex;
            }
        }
        // do_forget acts only on entries marked Heuristic; a failure there stops the transaction
        // from being marked Committed.
        if(hh != null) {
            try {
                do_forget();
            } catch (Throwable t) {
                if(outEx == null) {
                    outEx = t;
                }
            }
        }
        if (outEx == null) {
            setStatus(Status.StatusCommitted);
            do_after_completion();
        }
        // HeuristicHazard wins over a forget failure, so the caller sees the heuristic rather than
        // the INTERNAL.
        if (hh != null) {
            throw hh;
        }
        if (outEx != null) {
            INTERNAL iex = new INTERNAL();
            iex.initCause(outEx);
            throw iex;
        }
    }

    /**
     * Phase one: asks each resource to prepare in order and folds the votes into a result that
     * starts as ReadOnly. Example: votes Commit, ReadOnly, Commit give VoteCommit with statuses
     * Init, Completed, Init; a Rollback vote stops the loop and leaves later resources Init for
     * do_rollback.
     */
    protected Vote do_prepare(HeuristicMixedHolder mixed, HeuristicHazardHolder hazard) {
        // Set directly, so Preparing is never written to the log.
        this.status = Status.StatusPreparing;
        Vote result = Vote.VoteReadOnly;

        boolean heuristicException = false;

        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            Vote vote;
            try {
                vote = res.prepare();
            } catch (HeuristicMixed ex) {
                mixed.value = ex;
                vote = Vote.VoteRollback;
                heuristic = true;
                heuristicException = true;
            } catch (HeuristicHazard ex) {
                hazard.value = ex;
                vote = Vote.VoteRollback;
                heuristic = true;
                heuristicException = true;
            } catch (Exception ex) {
                logger.warning(ex.getMessage(), ex);
                vote = Vote.VoteRollback;
            }
            // On a heuristic outcome the method returns without setting a status; earlier
            // resources that voted commit stay Init and are rolled back by the caller.
            if (heuristicException) {
                resourceStatus.set(i, ResourceStatus.Heuristic);
                if (logRecord != null && !(res instanceof ResourceImpl)) {
                    logRecord.addObject("HR", res);
                }
                // A heuristic outcome rolls back the whole transaction.
                return Vote.VoteRollback;
            }
            // The log records only committing resources that are not ResourceImpl, under "RE", for
            // reconstructResource.
            if (vote == Vote.VoteCommit) {
                if (result == Vote.VoteReadOnly) {
                    result = Vote.VoteCommit;
                }
                if (logRecord != null && !(res instanceof ResourceImpl)) {
                    logRecord.addObject("RE", res);
                }
            } else if (vote == Vote.VoteRollback) {
                resourceStatus.set(i, ResourceStatus.Completed);
                result = Vote.VoteRollback;
                break;
            } else if (vote == Vote.VoteReadOnly) {
                resourceStatus.set(i, ResourceStatus.Completed);
            }
        }
        // All read-only: the transaction is done, so it completes and destroys itself here.
        if (result == Vote.VoteReadOnly) {
            setStatus(Status.StatusCommitted);
            do_after_completion();
        } else if (result == Vote.VoteCommit) {
            setStatus(Status.StatusPrepared);
        }

        return result;
    }

    /**
     * Phase two: commits every Init resource and collects heuristics into the holders. Example:
     * one resource raising HeuristicRollback sets mixed and outEx but not errors, so the status
     * still becomes Committed, after_completion runs, and INTERNAL is thrown afterwards.
     */
    protected synchronized void do_commit(HeuristicMixedHolder mixed, HeuristicHazardHolder hazard) {
        int errors = 0;
        Throwable outEx = null;

        setStatus(Status.StatusCommitting);

        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            if(resourceStatus.get(i) != ResourceStatus.Init) continue;

            try {
                res.commit();
            } catch(HeuristicRollback ex) {
                if (outEx == null) outEx = ex;
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                // Report a heuristic rollback as HeuristicMixed.
                HeuristicMixed hm = new HeuristicMixed();
                hm.initCause(ex);
                mixed.value = hm;

            } catch (HeuristicMixed ex) {
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                mixed.value = ex;

            } catch (HeuristicHazard ex) {
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                hazard.value = ex;

            } catch (NotPrepared ex) {
                errors++;
                if (outEx == null) outEx = ex;

            } catch (Throwable ex){
                // OBJECT_NOT_EXIST means the resource is gone, and it is treated as committed.
                if (!(ex instanceof OBJECT_NOT_EXIST)) {
                    errors++;
                    if (outEx == null) outEx = ex;
                }

            }
        }
        // The flag may also have been set by prepare or by recovery, not only by this loop.
        if (heuristic) {
            try {
                do_forget();
            } catch(Throwable ex) {
                errors++;
                if (outEx == null) {
                    outEx = ex;
                }
            }
        }

        // Any failed commit or forget leaves the status Committing and skips destroy, so the
        // coordinator stays for recovery.
        if (errors == 0) {
            setStatus(Status.StatusCommitted);
            do_after_completion();
        }
        if (outEx != null) {
            INTERNAL intnEx = new INTERNAL();
            intnEx.initCause(outEx);
            throw intnEx;
        }
    }

    /**
     * Rolls back every Init resource; the holders may be null, and then heuristic outcomes only
     * mark the resource. Mixed and hazard keep the first exception, while a HeuristicCommit
     * overwrites mixed.
     */
    protected synchronized void do_rollback(HeuristicMixedHolder mixed, HeuristicHazardHolder hazard) {
        int errors = 0;
        Throwable outEx = null;

        setStatus(Status.StatusRollingBack);

        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            ResourceStatus curs = resourceStatus.get(i);

            // Resources that voted rollback or read-only are Completed and skipped.
            if(curs != ResourceStatus.Init) continue;
            try {
                res.rollback();

            } catch (HeuristicMixed ex) {
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                if (mixed != null && mixed.value == null) {
                    mixed.value = ex;
                }
            } catch (HeuristicHazard ex) {
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                if (hazard != null && hazard.value == null) {
                    hazard.value = ex;
                }
            } catch (HeuristicCommit ex) {
                heuristic = true;
                resourceStatus.set(i, ResourceStatus.Heuristic);
                if (mixed != null) {
                    HeuristicMixed hm = new HeuristicMixed();
                    hm.initCause(ex);
                    mixed.value = hm;
                }
            } catch (Exception ex) {
                if (!(ex instanceof OBJECT_NOT_EXIST)) {
                    errors++;
                    if (outEx == null) outEx = ex;
                }
            }
        }
        if (heuristic) {
            try {
                do_forget();
            } catch(Throwable ex) {
                errors++;
                if (outEx == null) {
                    outEx = ex;
                }
            }
        }

        if(errors == 0) {
            setStatus(Status.StatusRolledBack);
            do_after_completion();
        }
        if (outEx != null) {
            INTERNAL intnEx = new INTERNAL();
            intnEx.initCause(outEx);
            throw intnEx;
        }
    }

    /**
     * Sends forget to every Heuristic entry, trying them all before throwing the first failure;
     * each success, or OBJECT_NOT_EXIST, turns the entry Completed so a later call skips it.
     */
    private void do_forget() throws Throwable {
        Throwable outEx = null;

        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            if(resourceStatus.get(i) == ResourceStatus.Heuristic) {
                boolean error = false;
                try {
                    res.forget();
                } catch (Throwable ex) {
                    if(!(ex instanceof OBJECT_NOT_EXIST)) {
                        error = true;
                        if (outEx == null) outEx = ex;
                    }
                }
                if(!error) resourceStatus.set(i, ResourceStatus.Completed);
            }
        }
        if(outEx != null) {
            throw outEx;
        }
    }

    /**
     * Final cleanup after completion: stops both timers, records time and trace, removes the
     * control and log entry, and destroys the recovery coordinators. The statistics use the status
     * at this moment.
     */
    protected synchronized void do_destroy() {
        stopTimer();

        // Statistics
        long txTime = (System.currentTimeMillis() - startTime);
        RecoveryManager.stats().addTransactionTime(status, txTime);
        if(JDBCTracer.tracing) {
            JDBCTracer.trace("Transaction.Complete", "", startTime, null,
                    xid.toString(), "Transaction Complete. Status is: " + status.value());
        }

        RecoveryManager.removeControl(xid);

        LogRecord.removeLog(xid);

        if (rcList != null) {
            for(RecoveryCoordinatorImpl rcImpl : rcList) {
                rcImpl.destroy();
            }
        }

        // Coordinators that grew large are not pooled, so their lists are never reused.
        if (resources.size() + syncs.size() < 100) {
            reset();
            recycle();
        }
    }

    /**
     * Calls every synchronization even after one fails, then also fails if the status is
     * MarkedRollback, so a rollback_only from a callback forces rollback.
     */
    protected boolean do_before_completion() {
        // Iterates over a snapshot, so synchronizations registered during a callback are not
        // called in this pass.
        List<Synchronization> syncList = new ArrayList<>(this.syncs);
        boolean error = false;

        for (Synchronization sync : syncList) {
            try {
                sync.before_completion();
            } catch(Exception ex) {
                logger.warning(ex.getMessage(), ex);
                error = true;
            }
        }
        if (status.value() == Status._StatusMarkedRollback) {
            error = true;
        }
        return (!error);
    }

    /**
     * Passes the final status to each synchronization, logs failures without stopping, then always
     * destroys the coordinator.
     */
    protected void do_after_completion() {
        List<Synchronization> syncList = new ArrayList<>(syncs);
        for (Synchronization sync : syncList) {
            try {
                sync.after_completion(status);

            } catch(Exception ex) {
               logger.warning(ex.getMessage(), ex);
            }
        }
        do_destroy();
    }

    boolean isEnableTxLog() {
        return enableTxLog;
    }

    /**
     * Decides an in-doubt outcome: Prepared commits and every other status rolls back; this level
     * never returns Unknown or Completed.
     */
    protected RecoverResult recover() {
        if(this.status == Status.StatusPrepared) {
            return RecoverResult.Commit;
        } else {
            return RecoverResult.Rollback;
        }
    }

    int getCountOfResources() {
        return resources.size();
    }

    /**
     * Names for log messages; a value no case matches falls back to "Unknown".
     */
    private static String statusString(Status status) {
        switch (status.value()) {
        case Status._StatusActive:
            return "Active";
        case Status._StatusMarkedRollback:
            return "MarkedRollback";
        case Status._StatusPrepared:
            return "Prepared";
        case Status._StatusCommitted:
            return "Committed";
        case Status._StatusRolledBack:
            return "RolledBack";
        case Status._StatusUnknown:
            return "Unknown";
        case Status._StatusNoTransaction:
            return "NoTransaction";
        case Status._StatusPreparing:
            return "Preparing";
        case Status._StatusCommitting:
            return "Committing";
        case Status._StatusRollingBack:
            return "RollingBack";
        }
        return "Unknown";
    }
}
