/*
 * Holds the counters and the timing statistic of the transaction service and of recovery, and
 * exposes them through the JTAStats lookups by name. Callers report events through the add
 * methods, each of which changes one live statistic object. The getters hand out those same
 * objects, so readers see later updates without asking again. Committed and rolled-back counts
 * have no add methods of their own and are raised only by addTransactionTime, from the final
 * status of a finished transaction.
 */
package com.fensalor.transaction.ots;

import com.fensalor.management.statistics.ConcurrentTimeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.TimeStater;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JTAStats;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

import org.omg.CosTransactions.Status;

/**
 * Counters of the transaction service and of recovery; each getter returns the live statistic.
 */
public class TransactionStats implements JTAStats, Serializable {
    private CountStatisticImpl activeCount = new CountStatisticImpl(
        "ActiveCount", "", "The number of active transactions");
    private CountStatisticImpl committedCount = new CountStatisticImpl(
        "CommittedCount", "", "The number of committed transactions");
    private CountStatisticImpl rolledbackCount = new CountStatisticImpl(
        "RolledbackCount", "", "The number of rolled back transactions");
    private CountStatisticImpl timedOutCount = new CountStatisticImpl(
        "TimedOutCount", "", "The number of timed out transactions");
    /**
     * Samples are recorded in milliseconds, so callers of addTransactionTime must pass the elapsed
     * time in that unit.
     */
    private TimeStater transactionTime = new ConcurrentTimeStatisticImpl(
        "TransactionTime", "MILLISECOND", "The time from begin to completion of transactions");
    private CountStatisticImpl needRecoveredStandaloneXAResourceCount = new CountStatisticImpl(
        "NeedRecoveredStandaloneXAResourceCount", "", "The number of in-doubt XA branches without a logged transaction");
    private CountStatisticImpl rolledbackStandaloneXAResourceCount = new CountStatisticImpl(
        "RolledbackStandaloneXAResourceCount", "", "The number of such XA branches rolled back");
    private CountStatisticImpl forgottenStandaloneXAResourceCount = new CountStatisticImpl(
        "ForgottenStandaloneXAResourceCount", "", "The number of such XA branches forgotten");
    /**
     * Nothing in this class changes this count; only its getter and the statistics array reach it.
     */
    private CountStatisticImpl needRecoveredTxCount = new CountStatisticImpl(
        "NeedRecoveredTxCount", "", "The number of transactions to recover");
    private CountStatisticImpl committedRecoveredTxCount = new CountStatisticImpl(
        "CommittedRecoveredTxCount", "", "The number of recovered transactions committed");
    private CountStatisticImpl rolledbackRecoveredTxCount = new CountStatisticImpl(
        "RolledbackRecoveredTxCount", "", "The number of recovered transactions rolled back");
    private CountStatisticImpl indoubtRecoveredTxCount = new CountStatisticImpl(
        "IndoubtRecoveredTxCount", "", "The number of recovered transactions left in doubt");
    private CountStatisticImpl resolvedIndoubtTxCount = new CountStatisticImpl(
        "ResolvedIndoubtTxCount", "", "The number of in-doubt transactions resolved later");
    private CountStatisticImpl failingRecoveredTxCount = new CountStatisticImpl(
        "FailingRecoveredTxCount", "", "The number of transactions whose recovery failed");
    private CountStatisticImpl successfulRecoveredTxCount = new CountStatisticImpl(
        "SuccessfulRecoveredTxCount", "", "The number of transactions recovered");

    /**
     * This array fixes the order of getStatisticNames and getStatistics and is the only list that
     * getStatistic searches, so a new statistic field has to be added here as well to be found by
     * name.
     */
    private Statistic[] statistics = new Statistic[] {
        activeCount, committedCount, rolledbackCount, timedOutCount, transactionTime,
        needRecoveredStandaloneXAResourceCount, rolledbackStandaloneXAResourceCount,
        forgottenStandaloneXAResourceCount, needRecoveredTxCount, committedRecoveredTxCount,
        rolledbackRecoveredTxCount, indoubtRecoveredTxCount, resolvedIndoubtTxCount,
        failingRecoveredTxCount, successfulRecoveredTxCount
    };

    /**
     * Builds a fresh array on each call, in the same order as the statistics array, so names[i]
     * matches getStatistics()[i].
     */
    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++)
            names[i] = statistics[i].getName();
        return names;
    }

    public Statistic[] getStatistics() {
        // Cloning copies only the array, so callers can reorder or replace slots without touching
        // the internal list, but the statistic objects in it are the same live ones.
        return statistics.clone();
    }

    /**
     * Linear search by exact, case-sensitive name; an unknown name gives null and a null name
     * throws NullPointerException from the equals call.
     */
    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++)
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        return null;
    }

    public CountStatistic getActiveCount() {
        return activeCount;
    }

    public void addActiveCount() {
        activeCount.add();
    }

    public void removeActiveCount() {
        // Counterpart of addActiveCount: it passes -1 to the same statistic, so the count stays
        // right only if each increase is matched by one call here.
        activeCount.add(-1);
    }

    public CountStatistic getCommittedCount() {
        return committedCount;
    }

    public CountStatistic getRolledbackCount() {
        return rolledbackCount;
    }

    public CountStatistic getTimedOutCount() {
        return timedOutCount;
    }

    public void addTimedOutCount() {
        timedOutCount.add();
    }

    public TimeStatistic getTransactionTime() {
        return transactionTime;
    }

    /**
     * Times a finished transaction and counts it as committed or rolled back by its final status.
     */
    public void addTransactionTime(Status status, long time) {
        transactionTime.addTime(time);
        // Only StatusCommitted and StatusRolledBack are counted; any other final status is timed
        // but counted in neither, for example status StatusRolledBack with time 120 adds one 120
        // ms sample and raises RolledbackCount by one.
        if (status == Status.StatusCommitted)
            committedCount.add();
        else if (status == Status.StatusRolledBack)
            rolledbackCount.add();
    }

    public CountStatistic getNeedRecoveredStandaloneXAResourceCount() {
        return needRecoveredStandaloneXAResourceCount;
    }

    public void addNeedRecoveredStandaloneXAResourceCount() {
        needRecoveredStandaloneXAResourceCount.add();
    }

    public CountStatistic getRolledbackStandaloneXAResourceCount() {
        return rolledbackStandaloneXAResourceCount;
    }

    public void addRolledbackStandaloneXAResourceCount() {
        rolledbackStandaloneXAResourceCount.add();
    }

    public CountStatistic getForgottenStandaloneXAResourceCount() {
        return forgottenStandaloneXAResourceCount;
    }

    public void addForgottenStandaloneXAResourceCount() {
        forgottenStandaloneXAResourceCount.add();
    }

    public CountStatistic getNeedRecoveredTxCount() {
        return needRecoveredTxCount;
    }

    public CountStatistic getCommittedRecoveredTxCount() {
        return committedRecoveredTxCount;
    }

    public void addCommittedRecoveredTxCount() {
        committedRecoveredTxCount.add();
    }

    public CountStatistic getRolledbackRecoveredTxCount() {
        return rolledbackRecoveredTxCount;
    }

    public void addRolledbackRecoveredTxCount() {
        rolledbackRecoveredTxCount.add();
    }

    public CountStatistic getIndoubtRecoveredTxCount() {
        return indoubtRecoveredTxCount;
    }

    public void addIndoubtRecoveredTxCount() {
        indoubtRecoveredTxCount.add();
    }

    public CountStatistic getResolvedIndoubtTxCount() {
        return resolvedIndoubtTxCount;
    }

    public void addResolvedIndoubtTxCount() {
        resolvedIndoubtTxCount.add();
    }

    public CountStatistic getFailingRecoveredTxCount() {
        return failingRecoveredTxCount;
    }

    public void addFailingRecoveredTxCount() {
        failingRecoveredTxCount.add();
    }

    public CountStatistic getSuccessfulRecoveredTxCount() {
        return successfulRecoveredTxCount;
    }

    public void addSuccessfulRecoveredTxCount() {
        successfulRecoveredTxCount.add();
    }
}
