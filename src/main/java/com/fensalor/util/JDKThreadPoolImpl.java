/*
 * Runs submitted Runnables on a ThreadPoolExecutor built from this object's fields when start() is
 * called, and reports pool figures as JMX statistics and as open-MBean composite data. The setters
 * only record values, so they take effect only if called before start(); the statistic getters
 * read the executor and need start() to have run first. run() counts work in flight in
 * currentWorkCount, which WorkQueue reads to choose between queueing and growing the pool, and
 * WorkExecutor.afterExecute brings the count back down. run() also samples high-water marks under
 * lock, the same lock getStats and getStatsData hold while they read those marks.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class JDKThreadPoolImpl implements ThreadPool {
	private static Logger logger = Logger.getLogger(JDKThreadPoolImpl.class
			.getName());

	private static long IDLE_TIMEOUT = 60L; // in seconds

	private String name;
	private long idleTimeout = IDLE_TIMEOUT; // in seconds
	private int minSpareThreads = 0;
	private int maxSpareThreads = 20;
	private int maxQueueSize = 5000;
	private int maxThreads = Integer.MAX_VALUE;
	private int priority = Thread.NORM_PRIORITY;
	/**
	 * High-water marks, updated only in run() right after each submission, so a peak reached
	 * between two submissions is not recorded.
	 */
	private int maxAvailableThreadCount = 0;
	private int maxWorksInQueue = 0;
	private int maxBusyThread = 0;
	private boolean daemon = false;
	private ThreadGroup group;
	private WorkExecutor executor;
	/**
	 * Work submitted but not yet finished: incremented before execute, decremented in afterExecute
	 * or, if execution is rejected, in run's catch block.
	 */
	private AtomicInteger currentWorkCount = new AtomicInteger(0);
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Worker threads are created in the security manager's thread group when one is installed,
	 * otherwise in the group of the thread constructing the pool.
	 */
	public JDKThreadPoolImpl(String name) {
		this.name = name;
		SecurityManager sm = System.getSecurityManager();
		group = (sm != null) ? sm.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();
	}

	// ThreadPool interface methods:

	public String getName() {
		return this.name;
	}

	public long getIdleTimeout() {
		return this.idleTimeout;
	}

	/**
	 * -1 means no timeout and is stored as Long.MAX_VALUE seconds; any other negative value is
	 * rejected, and 0 is accepted as is.
	 */
	public void setIdleTimeout(long timeout) {
		if (timeout == -1) {
			this.idleTimeout = Long.MAX_VALUE;
		} else if (timeout >= 0) {
			this.idleTimeout = timeout;
		} else
			throw new IllegalArgumentException(
					"Illegal IdleTimeout in ThreadPool " + this.name);
	}

	public int getMinSpareThreads() {
		return this.minSpareThreads;
	}

	public void setMinSpareThreads(int minSpareThreads) {
		if (minSpareThreads >= 0)
			this.minSpareThreads = minSpareThreads;
		else
			throw new IllegalArgumentException(
					"Illegal MinSpareThreads in ThreadPool " + this.name);
	}

	public int getMaxSpareThreads() {
		return this.maxSpareThreads;
	}

	public void setMaxSpareThreads(int maxSpareThreads) {
		if (maxSpareThreads >= 0) {
			this.maxSpareThreads = maxSpareThreads;

		} else
			throw new IllegalArgumentException(
					"Illegal MaxSpareThreads in ThreadPool " + this.name);
	}

	public int getMaxThreads() {
		return this.maxThreads;
	}

	/**
	 * -1 means unbounded and is stored as Integer.MAX_VALUE; other negatives are rejected.
	 */
	public void setMaxThreads(int maxThreads) {
		if (maxThreads == -1) {
			this.maxThreads = Integer.MAX_VALUE;
		} else if (maxThreads >= 0) {
			this.maxThreads = maxThreads;
		} else
			throw new IllegalArgumentException(
					"Illegal maxThreads in ThreadPool " + this.name);
	}

	public int getMaxQueueSize() {
		return this.maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		if (maxQueueSize >= 0)
			this.maxQueueSize = maxQueueSize;
		else
			throw new IllegalArgumentException(
					"Illegal MaxQueueSize in ThreadPool " + this.name);
	}

	public boolean isDaemon() {
		return this.daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	// Statistics methods:

	public int getCreateCount() {
		return 0;
	}

	public int getDestroyCount() {
		return 0;
	}

	/**
	 * Like the other executor-backed getters, this throws NullPointerException if start() has not
	 * been called.
	 */
	public int getCurrentThreadCount() {
		return executor.getPoolSize();
	}

	public int getMaxThreadCount() {
		return executor.getLargestPoolSize();
	}

	public int getAvailableThreadCount() {
		// Threads not currently running a task, e.g. 5 pool threads with 3 active gives 2.
		return getCurrentThreadCount() - getBusyThreadCount();
	}

	public int getMaxAvailableThreadCount() {
		return maxAvailableThreadCount;
	}

	public int getBusyThreadCount() {
		return executor.getActiveCount();
	}

	public int getMaxBusyThreadCount() {
		return maxBusyThread;
	}

	public int getWorksInQueue() {
		return executor.getQueue().size();
	}

	public int getMaxWorksInQueue() {
		return maxWorksInQueue;
	}

	public long getProcessedCount() {
		return executor.getCompletedTaskCount();
	}

	public long getTotalProcessedTime() {
		return 0;
	}

	public long getMinProcessedTime() {
		return 0;
	}

	public long getMaxProcessedTime() {
		return 0;
	}

	public long getAverageProcessedTime() {
		return 0;
	}

	public ThreadPoolStats getStats() {
		// Holding the lock keeps run() from updating the high-water marks while they are being
		// read.
		lock.lock();
		try {
			BoundedRangeStatistic poolSizeStat = new BoundedRangeStatisticImpl(
					"PoolSize", "", "The size of the thread pool", 0, maxThreads, 0,
					getMaxThreadCount(), getCurrentThreadCount());
			BoundedRangeStatistic freePoolSizeStat = new BoundedRangeStatisticImpl(
					"FreePoolSize", "", "The number of free threads in the pool",
					minSpareThreads, maxSpareThreads, 0, getMaxAvailableThreadCount(),
					getAvailableThreadCount());
			BoundedRangeStatistic queueSizeStat = new BoundedRangeStatisticImpl(
					"QueueSize", "", "The number work items in the work queue", 0,
					maxQueueSize, 0, getMaxWorksInQueue(), getWorksInQueue());
			RangeStatistic busyCountStat = new RangeStatisticImpl("BusyCount", "",
					"The number of threads that busy on work", 0,
					getMaxBusyThreadCount(), getBusyThreadCount());
			return new ThreadPoolStats(poolSizeStat, freePoolSizeStat, queueSizeStat,
					null, null, busyCountStat, null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The order here must match the order of values built in getStatsData, since
	 * CompositeDataSupport pairs names and values by index.
	 */
	private static final String[] statItemNames = { "CreateCount",
			"DestroyCount", "MinSpareThreads", "MaxSpareThreads", "MaxThreads",
			"CurrentThreadCount", "MaxThreadCount", "AvailableThreadCount",
			"MaxAvailableThreadCount", "BusyThreadCount", "MaxBusyThreadCount",
			"MaxQueueSize", "WorksInQueue", "MaxWorksInQueue", "ProcessedCount",
			"TotalProcessedTime", "MinProcessedTime", "MaxProcessedTime",
			"AverageProcessedTime" };

	private static final CompositeType statCompositeType;

	static {
		try {
			OpenType<?>[] statItemTypes = new OpenType<?>[statItemNames.length];
			// Every item is typed LONG, so each value in getStatsData must be boxed as a Long or
			// CompositeDataSupport rejects it.
			for (int i = 0; i < statItemTypes.length; i++)
				statItemTypes[i] = SimpleType.LONG;
			statCompositeType = new CompositeType("ThreadPoolStats",
					"Thread pool statistics", statItemNames, statItemNames,
					statItemTypes);
		} catch (OpenDataException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public CompositeData getStatsData() {
		lock.lock();
		try {
			Object[] statItemValues = { new Long(getCreateCount()),
					new Long(getDestroyCount()), new Long(getMinSpareThreads()),
					new Long(getMaxSpareThreads()), new Long(getMaxThreads()),
					new Long(getCurrentThreadCount()), new Long(getMaxThreadCount()),
					new Long(getAvailableThreadCount()),
					new Long(getMaxAvailableThreadCount()),
					new Long(getBusyThreadCount()), new Long(getMaxBusyThreadCount()),
					new Long(getMaxQueueSize()), new Long(getWorksInQueue()),
					new Long(getMaxWorksInQueue()), new Long(getProcessedCount()),
					new Long(getTotalProcessedTime()), new Long(getMinProcessedTime()),
					new Long(getMaxProcessedTime()),
					new Long(getAverageProcessedTime()) };
			// Catches a name or value added to one list but not the other, when assertions are
			// enabled.
			assert statItemValues.length == statItemNames.length;
			return new CompositeDataSupport(statCompositeType, statItemNames,
					statItemValues);
		} catch (OpenDataException ex) {
			throw new RuntimeException(ex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * minSpareThreads becomes the core pool size, maxThreads the maximum, and idleTimeout the
	 * keep-alive in seconds for threads above the core size.
	 */
	public void start() {
		BlockingQueue<Runnable> bq = null;
		bq = new WorkQueue(maxQueueSize);
		executor = new WorkExecutor(minSpareThreads, maxThreads, idleTimeout,
				TimeUnit.SECONDS, bq, new WorkThreadFactory());
	}

	public void stop() {
		// Work already queued still runs; later run() calls are rejected by the executor, logged,
		// and return false.
		this.executor.shutdown();
	}

	public void run(Runnable work) {
		run(work, Integer.MAX_VALUE);
	}

	public boolean run(Runnable work, long timeout) {
		// Incremented before execute because execute calls WorkQueue.offer, which must already
		// count this work.
		currentWorkCount.incrementAndGet();
		lock.lock();
		try {
			executor.execute(work);
			int count;
			// Sampled right after execute, so a count may include the work just submitted.
			if ((count = getAvailableThreadCount()) > maxAvailableThreadCount)
				maxAvailableThreadCount = count;
			if ((count = getBusyThreadCount()) > maxBusyThread)
				maxBusyThread = count;
			if ((count = getWorksInQueue()) > maxWorksInQueue)
				maxWorksInQueue = count;
		} catch (RejectedExecutionException e) {
			// The task never ran, so afterExecute will not decrement for it.
			currentWorkCount.decrementAndGet();
			logger.error("ERROR:Work rejected", e);
			return false;
		} finally {
			lock.unlock();
		}
		return true;
	}

	class WorkExecutor extends ThreadPoolExecutor {
		public WorkExecutor(int minSpareThreads, int maxThreads,
				long idleTimeout, TimeUnit unit, BlockingQueue<Runnable> queue,
				ThreadFactory tf) {
			super(minSpareThreads, maxThreads, idleTimeout, unit, queue, tf);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			StuckTracerService.beforeTaskExecute(t, r);
		}

		@Override
		public void afterExecute(Runnable r, Throwable t) {
			// The executor calls this on the worker thread after every task, even when the task
			// threw, so the count stays balanced.
			currentWorkCount.decrementAndGet();
			StuckTracerService.afterTaskExecute(Thread.currentThread().getId());
			ThreadLocalCleaner.cleanCurrentThread();
		}
	}

	class WorkThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(group, r);
			// The pool size plus one is the number the new thread is about to make; the thread id
			// keeps names distinct when two threads are created at once.
			thread.setName(name + "-" + (executor.getPoolSize() + 1) + "-" + thread.getId());
			thread.setDaemon(daemon);
			thread.setPriority(priority);
			return thread;
		}
	}

	/**
	 * Refuses to queue work while the pool can still grow, so that the
	 * executor creates a new thread instead.
	 */
	class WorkQueue extends LinkedBlockingQueue<Runnable> {
		public WorkQueue(int capacity) {
			super(capacity);
		}

		@Override
		public boolean offer(Runnable r) {
			// If fewer tasks are in flight than there are threads, an idle thread can take the
			// work, so it is queued; otherwise, while the pool is below its maximum, returning
			// false makes the executor start a new thread. For example, with 3 threads, 2 running
			// tasks, and a new one giving a count of 3, 3 < 3 fails and a 4th thread is created.
			// At the maximum, work is queued up to capacity, and when the queue is full the
			// executor rejects the work.
			if (currentWorkCount.get() < executor.getPoolSize())
				return super.offer(r);
			else if (executor.getPoolSize() < executor.getMaximumPoolSize())
				return false;
			else
				return super.offer(r);
		}
	}
}
