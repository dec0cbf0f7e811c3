/*
 * Holds the statistics common to all bean kinds: create, remove, invoke and discard counts plus
 * committed and rolled-back transaction counts. Subclasses must fill the statistics array in their
 * constructors, and getStatistics, getStatisticNames and getStatistic read only that array. The
 * add methods and afterCompletion increment the counters.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

public abstract class EJBStats implements javax.management.j2ee.statistics.EJBStats, Serializable 
{
	protected CountStatisticImpl createCount = new CountStatisticImpl("CreateCount",
		"", "Number of times the bean create method was called");

	protected CountStatisticImpl removeCount = new CountStatisticImpl("RemoveCount",
		"", "Number of times the bean remove method was called");

	protected CountStatisticImpl invokeCount = new CountStatisticImpl("InvokeCount",
		"", "Number of times the bean business method was called");

	protected CountStatisticImpl discardCount = new CountStatisticImpl("DiscardCount",
		"", "Number of times the bean being discarded by container");

	protected CountStatisticImpl committedCount = new CountStatisticImpl("CommittedCount",
		"", "Number of transactions committed");

	protected CountStatisticImpl rolledbackCount = new CountStatisticImpl("RolledbackCount",
		"", "Number of transactions rolledback");

	/**
	 * Must be assigned by each subclass constructor; the three lookup methods below dereference it
	 * directly.
	 */
	protected Statistic[] statistics;

	public Statistic[] getStatistics() {
		// Returns a new array so callers cannot replace entries, though the statistic objects
		// inside are the same instances the counters update.
		return statistics.clone();
	}

	/**
	 * Names come out in the same order as the statistics array.
	 */
	public String[] getStatisticNames() {
		String[] names = new String[statistics.length];
		for (int i = 0; i < names.length; i++)
			names[i] = statistics[i].getName();
		return names;
	}

	/**
	 * Linear search by exact name, returning null when nothing matches; name must be non-null
	 * because equals is called on it.
	 */
	public Statistic getStatistic(String name) {
		for (int i = 0; i < statistics.length; i++)
			if (name.equals(statistics[i].getName()))
				return statistics[i];
		return null;
	}

	public CountStatistic getCreateCount() {
		return (CountStatistic)createCount;
	}

	public void addCreateCount() {
		createCount.add();
	}

	public CountStatistic getRemoveCount() {
		return (CountStatistic)removeCount;
	}

	public void addRemoveCount() {
		removeCount.add();
	}

	public CountStatistic getInvkeCount() {
		return (CountStatistic)invokeCount;
	}

	public void addInvokeCount() {
		invokeCount.add();
	}

	public CountStatistic getDiscardCount() {
		return (CountStatistic)discardCount;
	}

	public void addDiscardCount() {
		discardCount.add();
	}

	public CountStatistic getCommittedCount() {
		return (CountStatistic)committedCount;
	}

	public CountStatistic getRolledbackCount() {
		return (CountStatistic)rolledbackCount;
	}

	public void addCommittedCount() {
		committedCount.add();
	}

	public void addRolledbackCount() {
		rolledbackCount.add();
	}

	public void afterCompletion(int status) {
		// Any status other than STATUS_COMMITTED counts as a rollback, so STATUS_ROLLEDBACK and
		// STATUS_UNKNOWN both raise rolledbackCount.
		if (status == javax.transaction.Status.STATUS_COMMITTED)
			committedCount.add();
		else
			rolledbackCount.add();
	}
}
