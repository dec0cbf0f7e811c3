/*
 * Drives crash recovery for the transaction service and holds the process-wide map from
 * transaction id to ControlImpl. start launches a RecoveryThread that runs recover. recover reads
 * the log records, waits until recoverXAResources has supplied a deduplicated XAResource set, and
 * collects the in-doubt branches whose branch qualifier starts with this server's ID. It then
 * rebuilds controls from the log and commits, rolls back or defers each coordinator. Three waiters
 * order these phases: lookups wait for the rebuild when transaction logging is on, and
 * recoverXAResources and shutdown wait for the end of recovery, which is held back while any
 * transaction stays in doubt.
 */
package com.fensalor.transaction.ots;

import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.jta.ResourceImpl;
import com.fensalor.util.ThreadWaiter;
import com.fensalor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicHazardHolder;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicMixedHolder;
import org.omg.CosTransactions.Unavailable;

/**
 * 事务恢复管理类。
 *
 */
public class RecoveryManager {
    /**
     * Guards start so a second call does not spawn another recovery thread; shutdown clears it so
     * a later start runs recovery again.
     */
    private static boolean started = false;
    /**
     * Keyed by the result of getXidIgnoreFormatID; every access in this class synchronizes on the
     * map itself.
     */
    private static Map<XID_IgnoreFormatID, ControlImpl> controlMap = Utils.newMap();
    /**
     * Null until recoverXAResources builds it; recover reads it only after
     * waitForRecoverXAResources returns.
     */
    private static Set<XAResource> xaResources = null;
    /**
     * Signalled by recoverXAResources once the resource set is built; recover waits on it before
     * scanning resources.
     */
    private static ThreadWaiter recoverXAResourcesWaiter = new ThreadWaiter();
    /**
     * Signalled by recover after the log records are turned into controls; getControl and
     * getAllControls wait on it when transaction logging is enabled.
     */
    private static ThreadWaiter reconstructControlsWaiter = new ThreadWaiter();
    /**
     * Signalled at the end of recover if nothing is in doubt, otherwise by decreaseIndoubtCnt when
     * the last in-doubt transaction clears, or directly by postRecoveryEnd.
     */
    private static ThreadWaiter recoveryEndWaiter = new ThreadWaiter();
    static Logger logger = Logger.getLogger("service.Transaction");
    /**
     * Volatile so that a replacement made by resetStats is seen by every thread that calls
     * stats().
     */
    private static volatile TransactionStats stats = new TransactionStats();
    // 初始值一定需要是0
    private static volatile int indoubtCnt = 0;
    /**
     * decreaseIndoubtCnt signals the end only once this is true, so in-doubt transactions
     * resolving before the pass finishes cannot release waiters early.
     */
    private static volatile boolean recoverMethodEnd = false;

    /**
     * 事务恢复线程启动。
     *
     */
    public static void start() {
        if (started) {
            return;
        }

        started = true;
        // Resetting all three waiters before the thread starts makes the waitFor methods wait for
        // this run rather than a previous one.
        recoverXAResourcesWaiter.reset();
        reconstructControlsWaiter.reset();
        recoveryEndWaiter.reset();

        RecoveryThread recoveryThread = new RecoveryThread();
        recoveryThread.start();
    }

    /**
     * 关闭事务恢复服务。
     *
     */
    public static void shutdown() {
        // Cleanup of the log happens only after recovery has ended, so records are not discarded
        // while they are still being replayed.
        waitForRecoveryEnd();
        LogRecord.renew();

        try {
            LogRecord.cleanup();
        } catch (LogException e) {
            logger.error(e.getMessage(), e);
        }

        started = false;
    }

    /**
     * 参数xid对应的Control对象的映射关系。
     *
     * @param xid
     * @param control
     */
    public static void addControl(XID xid, ControlImpl control) {
        synchronized (controlMap) {
            // put returns the previous mapping; the active count rises only for a new key, so
            // registering the same xid twice counts once.
            Control old = controlMap.put(xid.getXidIgnoreFormatID(), control);

            if (old == null) {
                stats.addActiveCount();
            }
        }
    }

    /**
     * 参数xid对应的Control对象的映射关系。
     *
     * @param xid
     */
    public static void removeControl(XID xid) {
        synchronized (controlMap) {
            ControlImpl control = controlMap.remove(xid.getXidIgnoreFormatID());

            // The control is destroyed and the active count lowered only if it was mapped, so
            // removing an unknown or already removed xid does nothing.
            if (control != null) {
                control.destroy();
                stats.removeActiveCount();
            }
        }
    }

    /**
     * 获取参数xid对应的Control对象。
     *
     * @param xid
     * @return xid对应的Control对象
     */
    public static ControlImpl getControl(XID xid) {
        // Logging counts as off when no TransactionService instance exists, and then there is no
        // wait.
        boolean enableTxLog = false;
        TransactionService ts = TransactionService.getInstance();

        if (ts != null) {
            enableTxLog = ts.getEnableTxLog();
        }

        if (enableTxLog) {
            //必须等到恢复重构的ControlMap执行完成，否则map里数据为未恢复时的数据
            waitForReconstructControls();
        }

        ControlImpl ctrl;

        synchronized (controlMap) {
            // Null is returned when no control is mapped for the xid.
            ctrl = controlMap.get(xid.getXidIgnoreFormatID());
        }

        return ctrl;
    }

    /**
     * 获取所有Control。
     *
     * @return 所有Control的集合
     */
    public static Collection<ControlImpl> getAllControls() {
        boolean enableTxLog = false;
        TransactionService ts = TransactionService.getInstance();

        if (ts != null) {
            enableTxLog = ts.getEnableTxLog();
        }

        if (enableTxLog) {
            //必须等到恢复重构的ControlMap执行完成，否则map里数据为未恢复时的数据
            waitForReconstructControls();
        }

        Collection<ControlImpl> collection;

        synchronized (controlMap) {
            // A copy is taken under the lock, so callers can iterate it while the map changes.
            collection = new ArrayList<ControlImpl>(controlMap.values());
        }

        return collection;
    }

    /**
     * 恢复参数xaResourcesList中的xaResource。
     *
     * @param xaResourcesList 需要进行恢复的XAResource集合
     */
    public static void recoverXAResources(List<XAResource> xaResourcesList) {
        // A fresh set is built, and a resource is kept only if isSameRM is false against every
        // resource already kept; for the list [A, B, A2], where A2 is the same RM as A, the set
        // ends with A and B.
        RecoveryManager.xaResources = Utils.newSet();

        for(XAResource xar : xaResourcesList) {
            boolean same = false;

            for(XAResource xarInSet : RecoveryManager.xaResources) {
                try {
                    if(xar.isSameRM(xarInSet)) {
                        same = true;
                        break;
                    }
                } catch(XAException e) {
                    // A failing comparison counts as not the same, so the resource can still be
                    // added if no other comparison matches.
                    logger.debug(e.getMessage(), e);
                }
            }

            if(!same) {
                RecoveryManager.xaResources.add(xar);
            }
        }

        // Lets the recovery thread continue, then blocks this caller until recovery has ended.
        recoverXAResourcesWaiter.signalAll();
        waitForRecoveryEnd();
    }

    /**
     * 执行事务恢复。
     *
     */
    static void recover() {
        try {
            // Cleared at the start so decreaseIndoubtCnt cannot signal the end before this pass is
            // complete.
            recoverMethodEnd = false;
            // The records are read before waiting for resources; their count later decides whether
            // the log is renewed.
            Collection<LogRecord> records = LogRecord.readAllRecords();
            int recordCnt = records.size();

            //需要保证事务管理已经置入了xaresource对象
            waitForRecoverXAResources();

            List<ResourceImpl> otsResList = Utils.newList();
            Set<Xid> uniqueXids = Utils.newSet();

            for(XAResource xares: RecoveryManager.xaResources) {
                try {
                    Xid[] indoubtBranches = xares.recover(XAResource.TMSTARTRSCAN);

                    for(Xid xid: indoubtBranches) {
                        XID fensalorXid = XID.importXid(xid);
                        String branchStr = "";

                        try {
                            branchStr = new String(fensalorXid.getBranchQualifier(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            //使用得到的是标准的编码，所以此处的异常在实际中不可能发生的
                        }

                        String txServerID = TransactionService.getInstance().getTxServerID();

                        //我们需要处理那些由本TransactionService中TransactionManager管理的事务，
                        //但有可能一事务执行的EJB A在另外一个集群中的EJB B，EJB A通过RMI调用EJB B，
                        //这时候本集群宕掉了，我们恢复的时候不可能恢复由另外一个集群中的TS产生的事务，
                        //所以需要跌过。
                        if(branchStr.startsWith(txServerID) && !uniqueXids.contains(fensalorXid)) {
                            // Only branches whose qualifier starts with this server's ID are
                            // taken, and uniqueXids drops one reported again, judged by XID
                            // equality, so each is wrapped in a ResourceImpl once.
                            uniqueXids.add(fensalorXid);
                            ResourceImpl res = new ResourceImpl(xid, xares);
                            otsResList.add(res);
                        }
                    }
                } catch(XAException e) {
                    // A failing resource is logged and skipped; the remaining resources are still
                    // scanned.
                    logger.error("XA recover failed", e);
                }
            }

            if (recordCnt > 0) {
                for (LogRecord logRec : records) {
                    //根据日志记录重建Control
                    try {
                        // The object is not kept here; records that need no recovery throw
                        // NeedNotRecoverException and are skipped.
                        new ControlImpl(logRec);
                    } catch(NeedNotRecoverException e) {
                        //可以跳过
                    }
                }
            }

            //解开Control等待
            reconstructControlsWaiter.signalAll();

            // commitCnt and rollbackCnt later count transactions with resources, txTotalCnt counts
            // those transactions, and failRecovery counts controls whose recovery threw.
            int txTotalCnt = 0, commitCnt = 0, rollbackCnt = 0, failRecovery = 0, forgetCnt = 0;

            for(ResourceImpl resourceImpl: otsResList) {
                Xid resXid = resourceImpl.getXid();
                byte[] resGtid = resXid.getGlobalTransactionId();

                // The lookup XID uses the branch's format ID and its global transaction id, passed
                // for both id arguments, so branches sharing a global id find the same control.
                XID xid = XID.create(resXid.getFormatId(), resGtid, resGtid);
                ControlImpl controlImpl = null;

                // getControl may wait on reconstructControlsWaiter, which was signalled above, so
                // this lookup does not block; a branch with no control is rolled back on its own.
                if((controlImpl = getControl(xid)) == null) {
                    stats().addNeedRecoveredStandaloneXAResourceCount();

                    //非ots的控制的单独xares恢复需要单独回滚掉
                    try {
                        resourceImpl.rollback();
                        rollbackCnt++;
                        stats().addRolledbackStandaloneXAResourceCount();
                    } catch(Throwable e) {
                        logger.warning(e.getMessage(), e);

                        // Only a heuristic outcome leads to forget; any other failure leaves the
                        // branch as it is.
                        if(e instanceof HeuristicCommit || e instanceof HeuristicMixed || e instanceof HeuristicHazard) {
                            resourceImpl.forget();
                            forgetCnt++;
                            stats().addForgottenStandaloneXAResourceCount();
                        }
                    }
                } else {
                    try {
                        CoordinatorImpl coord = (CoordinatorImpl)controlImpl.get_local_coordinator();
                        // A branch with a control is attached to its coordinator as a prepared
                        // resource and completed in the coordinator loop below.
                        coord.register_prepared_resource(resourceImpl);
                    } catch(Unavailable e) {
                        logger.debug(e.getMessage(), e);
                    }
                }
            }

            if(rollbackCnt > 0) {
                 logger.info("*** Recovery ***: Rolledback " + rollbackCnt + " XA transaction branches.");
                 // Reset so that from here rollbackCnt counts recovered transactions, not the
                 // standalone branches already logged.
                 rollbackCnt = 0;
            }

            if(forgetCnt > 0) {
                 logger.info("*** Recovery ***: Forgot " + forgetCnt + " XA transaction branches.");
            }

            int totalSize = getAllControls().size();

            // With no control to recover, the log is renewed only if there were records; the
            // finally block still marks the end.
            if (totalSize == 0) {
                if (recordCnt > 0) {
                    LogRecord.renew();
                }

                return;
            }

            CountStatisticImpl cTxTotal = (CountStatisticImpl)stats().getNeedRecoveredTxCount();

            //为防止并发冲突，需要把所有controls重新复制一份，并通过执行迭代处理
            List<ControlImpl> controlsCopy = new ArrayList<ControlImpl>(getAllControls());

            for (ControlImpl controlImpl : controlsCopy) {
                try {
                    CoordinatorImpl coord = (CoordinatorImpl)controlImpl.get_local_coordinator();
                    int countOfResources = coord.getCountOfResources();

                    // Only coordinators holding resources count toward the totals and the commit
                    // and rollback tallies, though recover runs on all of them.
                    if(countOfResources > 0) {
                        txTotalCnt++;
                        cTxTotal.add();
                    }

                    CoordinatorImpl.RecoverResult rst = coord.recover();

                    // Unknown defers the transaction: an in-doubt timer starts with the retry
                    // interval and indoubtCnt rises, holding back recoveryEndWaiter until
                    // decreaseIndoubtCnt brings it back to zero.
                    if(rst == CoordinatorImpl.RecoverResult.Unknown) {
                        long period_second = TransactionService.getInstance().getRetryInterval();
                        logger.warning("*** Recovery ***: Transaction status unknown: [" + coord.xid +
                                "]. May be due to communication failure. Transaction recovery pauses, " +
                                "next recovery will start in " + period_second + " seconds. ");
                        coord.startIndoubtTimer(period_second);
                        increaseIndoubtCnt();
                        stats().addIndoubtRecoveredTxCount();
                    } else if(rst == CoordinatorImpl.RecoverResult.Commit) {
                        HeuristicMixedHolder mixed = new HeuristicMixedHolder();
                        HeuristicHazardHolder hazard = new HeuristicHazardHolder();

                        //重要的是HeuristicMixed和HeuristicHazard在这里生成，但不需要抛出，也就是执行异常，但恢复明确执行的接口不能出现异常
                        coord.do_commit(mixed, hazard);

                        if(mixed.value != null) {
                            logger.warning(mixed.value.getMessage(), mixed.value);
                        }

                        if(hazard.value != null) {
                            logger.warning(hazard.value.getMessage(), hazard.value);
                        }

                        if(countOfResources > 0) {
                            commitCnt++;
                            stats().addCommittedRecoveredTxCount();
                            stats().addSuccessfulRecoveredTxCount();
                        }
                    } else if(rst == CoordinatorImpl.RecoverResult.Rollback) {
                        HeuristicMixedHolder mixed = new HeuristicMixedHolder();
                        HeuristicHazardHolder hazard = new HeuristicHazardHolder();

                        //重要的是HeuristicMixed和HeuristicHazard在这里生成，但不需要抛出，也就是执行异常，但恢复明确执行的接口不能出现异常
                        coord.do_rollback(mixed, hazard);

                        if(mixed.value != null) {
                            logger.warning(mixed.value.getMessage(), mixed.value);
                        }

                        if(hazard.value != null) {
                            logger.warning(hazard.value.getMessage(), hazard.value);
                        }

                        if(countOfResources > 0) {
                            rollbackCnt++;
                            stats().addRolledbackRecoveredTxCount();
                            stats().addSuccessfulRecoveredTxCount();
                        }
                    }
                } catch(Throwable e) {
                    // Catching Throwable keeps one failing control from stopping the rest; it is
                    // counted as a failed recovery.
                    failRecovery++;
                    stats().addFailingRecoveredTxCount();
                    //不影响其他的Control恢复执行，可继续执行
                    logger.warning(e.getMessage(), e);
                }
            }

            recoverMethodEnd = true;

            if(txTotalCnt > 0) {
                // Locks the class like increaseIndoubtCnt and decreaseIndoubtCnt do, so indoubtCnt
                // is read consistently; with 2 committed, 0 rolled back and 1 in doubt the message
                // reads "Committed 2 and rolledback 0 transaction(s) and 1 transaction(s) in
                // doubt", prefixed by totalSize, the number of controls.
                synchronized(RecoveryManager.class) {
                    if(commitCnt > 0 || rollbackCnt > 0 || indoubtCnt > 0 || failRecovery > 0) {
                        String msg = "*** Recovery ***: Total amount of transactions to be recovered is " + totalSize + ". ";

                        if(commitCnt > 0 || rollbackCnt > 0) {
                            msg += "Committed " + commitCnt + " and rolledback " + rollbackCnt + " transaction(s)";
                        }

                        if(indoubtCnt > 0) {
                            if(commitCnt > 0 || rollbackCnt > 0) {
                                msg += " and ";
                            }

                            msg += indoubtCnt + " transaction(s) in doubt";
                        }

                        if(failRecovery > 0) {
                            if(commitCnt > 0 || rollbackCnt > 0 || indoubtCnt > 0) {
                                msg += " and ";
                            }

                            msg += failRecovery + " uncompleted transaction recovery";
                        }

                        logger.info(msg);
                    }
                }
            }

            // The log is renewed only when some transaction was actually committed or rolled back.
            if(commitCnt > 0 || rollbackCnt > 0) {
                LogRecord.renew();
            }
        } finally {
            // Runs also after the early return or an exception; the end is signalled here only if
            // nothing is in doubt, otherwise decreaseIndoubtCnt does it.
            recoverMethodEnd = true;

            if(indoubtCnt == 0) {
                recoveryEndWaiter.signalAll();
            }
        }
    }

    static boolean recoverMethodEnd() {
        return recoverMethodEnd;
    }

    static synchronized void decreaseIndoubtCnt() {
        // Synchronized on the class like increaseIndoubtCnt; the end is signalled only after the
        // pass has finished and the count reaches zero.
        indoubtCnt--;

        if(recoverMethodEnd && indoubtCnt == 0) {
            recoveryEndWaiter.signalAll();
        }
    }

    static synchronized void increaseIndoubtCnt() {
        indoubtCnt++;
    }

    /**
     * 等待恢复所需的XAResource对象。
     *
     */
    public static void waitForRecoverXAResources() {
        try {
            recoverXAResourcesWaiter.await();
        } catch (InterruptedException e) {
            // An interrupt becomes the unchecked CORBA INTERNAL exception, so callers need no
            // checked handling.
            throw new INTERNAL("recoverXAResourcesWaiter is interrupted: " + e.toString());
        }
    }

    /**
     * 等待恢复所需的xid与Control的映射关系Map对象重建完毕。
     *
     */
    public static void waitForReconstructControls() {
        try {
            reconstructControlsWaiter.await();
        } catch (InterruptedException e) {
            throw new INTERNAL("reconstructControlsWaiter is interrupted: " + e.toString());
        }
    }

    /**
     * 等待事务恢复完成。
     *
     */
    public static void waitForRecoveryEnd() {
        try {
            recoveryEndWaiter.await();
        } catch (InterruptedException e) {
            throw new INTERNAL("recoveryEndWaiter is interrupted: " + e.toString());
        }
    }

    /**
     * 事务恢复完成后处理。
     *
     */
    public static void postRecoveryEnd() {
        // Signals the end directly, whatever the current indoubtCnt.
        recoveryEndWaiter.signalAll();
    }


    public static TransactionStats stats() {
        return stats;
    }

    public static void resetStats() {
        // Replaces the object instead of clearing it; references taken earlier from stats() keep
        // the old counts.
        stats = new TransactionStats();
    }
}
