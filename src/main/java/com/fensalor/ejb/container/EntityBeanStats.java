/*
 * Extends the common bean statistics with figures specific to entity beans. These cover ready and
 * pooled instance gauges, cache hit and miss counts, locked-bean and lock-waiter gauges, total
 * lock wait time and a deadlock count. The constructor publishes all fourteen statistics, the six
 * inherited ones first, through the inherited array so the name-based lookups see them. Range
 * gauges move up through add and down through remove, so callers must pair the two calls for the
 * current value to stay correct.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class EntityBeanStats extends EJBStats implements javax.management.j2ee.statistics.EntityBeanStats
{
	/**
	 * Range statistics track a current level that both rises and falls, unlike the count
	 * statistics which only increase.
	 */
	protected RangeStatisticImpl readyCount = new RangeStatisticImpl("ReadyCount",
		"", "Number of bean instances in the ready state");

	protected RangeStatisticImpl pooledCount = new RangeStatisticImpl("PooledCount",
		"", "Number of bean instances in the pooled state");

	/**
	 * Hit and miss counts only grow; their ratio over time gives the cache hit rate.
	 */
	protected CountStatisticImpl cacheHitCount = 
				new CountStatisticImpl("CacheHitCount", "", "Number of times a bean is successfully found in the cache");

	protected CountStatisticImpl cacheMissCount =
				new CountStatisticImpl("CacheMissCount", "", "Number of times a bean is not found in the cache");

	protected RangeStatisticImpl lockedCount = new RangeStatisticImpl("LockedCount",
		"", "Number of beans currently locked");

	protected RangeStatisticImpl lockWaiterCount = new RangeStatisticImpl("LockWaiterCount",
		"", "Number of clients currently waiting on a lock");

	/**
	 * Accumulates lock wait durations reported by callers rather than measuring time itself.
	 */
	protected TimeStatisticImpl lockWaitTime = new TimeStatisticImpl("LockWaitTime",
		"", "Time spent by a client waiting for a lock being released");

	protected CountStatisticImpl deadLockCount = new CountStatisticImpl("DeadLockCount",
		"", "Number of dead locks detected");


	public EntityBeanStats() {
		// This array alone drives getStatistics, getStatisticNames and getStatistic; a new field
		// not added here is invisible to name lookup.
		statistics = new Statistic[]
			{ createCount, removeCount, invokeCount, discardCount, committedCount,
				rolledbackCount, readyCount, pooledCount, cacheHitCount, cacheMissCount,
				lockedCount, lockWaiterCount, lockWaitTime, deadLockCount };
	}

	public RangeStatistic getReadyCount() {
		return (RangeStatistic)readyCount;
	}

	public void addReadyCount() {
		readyCount.add();
	}

	/**
	 * Lowers the ready gauge; each call should match an earlier addReadyCount.
	 */
	public void removeReadyCount() {
		readyCount.remove();
	}

	public RangeStatistic getPooledCount() {
		return (RangeStatistic)pooledCount;
	}

	public void addPooledCount() {
		pooledCount.add();
	}

	/**
	 * Lowers the pooled gauge; each call should match an earlier addPooledCount.
	 */
	public void removePooledCount() {
		pooledCount.remove();
	}

	public CountStatistic getCacheHitCount() {
		return (CountStatistic)cacheHitCount;
	}

	public void addCacheHitCount() {
		cacheHitCount.add();
	} 

	public CountStatistic getCacheMissCount() {
		return (CountStatistic)cacheMissCount;
	}

	public void addCacheMissCount() {
		cacheMissCount.add();
	}

	public RangeStatistic getLockedCount() {
		return (RangeStatistic)lockedCount;
	}

	public void addLockedCount() {
		lockedCount.add();
	}

	/**
	 * Called when a bean lock is released, balancing addLockedCount.
	 */
	public void removeLockedCount() {
		lockedCount.remove();
	}

	public RangeStatistic getLockWaiterCount() {
		return (RangeStatistic)lockWaiterCount;
	}

	public void addLockWaiterCount() {
		lockWaiterCount.add();
	}

	/**
	 * Called when a waiter stops waiting, whether or not it got the lock, balancing
	 * addLockWaiterCount.
	 */
	public void removeLockWaiterCount() {
		lockWaiterCount.remove();
	}

	public TimeStatistic getLockWaitTime() {
		return (TimeStatistic)lockWaitTime;
	}

	/**
	 * Records one wait duration per call, in whatever unit the caller measured.
	 */
	public void addLockWaitTime(long time) {
		lockWaitTime.addTime(time);
	}

	public CountStatistic getDeadLockCount() {
		return (CountStatistic)deadLockCount;
	}

	/**
	 * Incremented once per detected deadlock; the counter never decreases.
	 */
	public void addDeadLockCount() {
		deadLockCount.add();
	}
}
