/*
 * Runs submitted Runnables on a ThreadPoolExecutor that start() builds lazily from the configured
 * sizes and stop() tears down. Statistics are exported as plain getters, as a ThreadPoolStats
 * bundle and as open-MBean CompositeData. The executor and its TaskQueue share a submitted-task
 * counter: the executor counts a task in before handing it off and out after it finishes or is
 * rejected, and the queue reads that count to choose between queueing the task and forcing a new
 * thread. When the executor still rejects a task, the task is pushed into the queue with a
 * timeout. Configuration setters may be called before start(), but run, getStats, getStatsData and
 * the getters that read the executor need start() first.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.TimeStatistic;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Thread Pool Implementation.
 *
 */
public class TThreadPoolImpl implements ThreadPool {
	
	/**
	 * Executor that counts tasks handed to it and not yet finished, and retries a rejected task by
	 * forcing it into a TaskQueue.
	 */
	public static class TThreadPoolExecutor extends ThreadPoolExecutor {
		/**
		 * Counts each task from submission until afterExecute or rejection; TaskQueue.offer
		 * compares it with the pool size to detect idle threads.
		 */
		private final AtomicInteger submittedCount = new AtomicInteger(0);
		public TThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		}
		
		protected void beforeExecute(Thread t, Runnable r) {
			StuckTracerService.beforeTaskExecute(t, r);
		}

		/**
		 * Runs on the worker thread after every task, including one that threw, so the count drops
		 * once per executed task and the thread's ThreadLocal maps can be cleared before its next
		 * task.
		 */
		protected void afterExecute(Runnable r, Throwable t) {
		    submittedCount.decrementAndGet();
		    StuckTracerService.afterTaskExecute(Thread.currentThread().getId());
		    ThreadLocalCleaner.cleanCurrentThread();
		}
		
		public int getSubmittedCount() {
		    return submittedCount.get();
		}
		
		@Override
		public void execute(Runnable command) {
			// A zero timeout means a rejected task is forced into the queue only if space is free
			// at once.
			execute(command, 0, TimeUnit.MILLISECONDS);
		}
		
	    /**
	     * The count is raised before super.execute because TaskQueue.offer runs inside that call
	     * and must see this task as submitted. On rejection with a TaskQueue, the task waits up to
	     * the timeout for queue space; a full queue, an interrupt, or a queue that is not a
	     * TaskQueue each lower the count again before the rejection is thrown.
	     */
	    public void execute(Runnable command, long timeout, TimeUnit unit) {
	        submittedCount.incrementAndGet();
	        try {
	            super.execute(command);
	        } catch (RejectedExecutionException rx) {
	            if ((super.getQueue() instanceof TaskQueue)) {
	                final TaskQueue queue = (TaskQueue)super.getQueue();
	                try {
	                    if (!queue.force(command, timeout, unit)) {
	                        submittedCount.decrementAndGet();
	                        throw new RejectedExecutionException("Queue capacity is full.");
	                    }
	                } catch (InterruptedException x) {
	                    submittedCount.decrementAndGet();
	                    // Clears the interrupt flag of the calling thread before the interrupt is
	                    // turned into a rejection.
	                    Thread.interrupted();
	                    throw new RejectedExecutionException(x);
	                }
	            } else {
	                submittedCount.decrementAndGet();
	                throw rx;
	            }

	        }
	    }
	}
	
	/**
	 * Bounded queue whose offer steers ThreadPoolExecutor toward growing the pool before queueing,
	 * and which records the largest size it has reached.
	 */
	private class TaskQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = 1L;

		public TaskQueue(int capacity) {
			super(capacity);
		}
		/**
		 * Offers without waiting and skips the idle-thread check in offer; if the executor is shut
		 * down, the task is rejected instead.
		 */
		public boolean force(Runnable o) {
		    if ( executor.isShutdown() ) throw new RejectedExecutionException("Executor not running, can't force a command into the queue");
		    return innerOffer(o); //forces the item onto the queue, to be used if the task is rejected
		}
		
		public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
		    if ( executor.isShutdown() ) throw new RejectedExecutionException("Executor not running, can't force a command into the queue");
		    return innerOffer(o,timeout,unit); //forces the item onto the queue, to be used if the task is rejected
		}
		
		/**
		 * Example: with 5 threads and 4 submitted tasks counting this one, 4 < 5, so the task is
		 * queued for an idle thread. With 5 threads, 5 submitted and a maximum of 10, returning
		 * false makes the executor add a sixth thread. At 10 of 10 threads the task is queued, and
		 * if the queue is full the offer fails and execute rejects.
		 */
		@Override
		public boolean offer(Runnable o) {
			//we have idle threads, just add it to the queue
			if (executor.getSubmittedCount()<(executor.getPoolSize())) return innerOffer(o);
			//if we have less threads than maximum force creation of a new thread
			if (executor.getPoolSize()<executor.getMaximumPoolSize()) return false;
			//if we reached here, we need to add it to the queue
			return innerOffer(o);
		}
		
		/**
		 * Both innerOffer forms record the queue size right after a successful insert, so
		 * getMaxWorksInQueue tracks the peak backlog; a failed offer records nothing.
		 */
		private boolean innerOffer(Runnable o) {
			if (super.offer(o)) {
				int max = size();
				setMaxWorksInQueue(max);
				return true;
			}
			return false;
		}
		private boolean innerOffer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
			if (super.offer(o, timeout, unit)) {
				int max = size();
				setMaxWorksInQueue(max);
				return true;
			}
			return false;
		}
		
		/**
		 * Null by default, in which case the real remaining capacity is reported.
		 */
		private Integer forcedRemainingCapacity = null;
		@Override
		public int remainingCapacity() {
			if (forcedRemainingCapacity!=null) {
				//ThreadPoolExecutor.execute() will only start a new thread or queue
				//the task if the queue remaining capacity is > 0
				return forcedRemainingCapacity;
			}
			return super.remainingCapacity();
		}
		
		public void setForcedRemainingCapacity(Integer forcedRemainingCapacity) {
			this.forcedRemainingCapacity = forcedRemainingCapacity;
		}
	}
	
	/**
	 * Names each thread as the pool name, a running number starting at 1 and the thread id. It
	 * applies the daemon and priority values current at creation, so changes made after start()
	 * reach only threads created later.
	 */
	private class TaskThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r);
			t.setName(name +"-"+ threadNumber.getAndIncrement()+"-"+t.getId());
			t.setDaemon(daemon);
			t.setPriority(priority);
			// Feeds getCreateCount; no count of ended threads is kept, and getDestroyCount returns
			// -1.
			createCount++;
			return t;
		}
	
	}
	
	private Logger log = Logger.getLogger(TThreadPoolImpl.class.getName());
	
    // ---------------------------------------------------------------------
    //
    // Constructor parameters
    //

	/**
	 * Minimum number of spare threads in this pool.
	 */
	static final int MIN_SPARE_THREADS = 0;

	/**
	 * Maximum number of spare threads.
	 */
	static final int MAX_SPARE_THREADS = 20;

	/**
	 * Maximum number of threads in this pool.
	 */
	static final int MAX_THREADS = Integer.MAX_VALUE;

	/**
	 * Maximum allowed WorkItem queue size.
	 */
	static final int MAX_QUEUE_SIZE = 5000;

	/**
	 * Idle timeout in milliseconds. A thread that has been idle for more
	 * than this amount of time will be stopped when more than the
	 * minimum number of threads have been active.
	 */
	static final long IDLE_TIMEOUT = 60000L;
	
	static final long MIN_IDLE_TIMEOUT = 10000L;

    /**
     * Serves both as the pool's reported name and as the prefix of worker thread names.
     */
    private String name;
	private ThreadGroup group;

    private int priority = Thread.NORM_PRIORITY;
    private boolean daemon = false;

    /**
	 * Minimum number of spare threads in this pool.
	 */
	private int minSpareThreads = MIN_SPARE_THREADS;

	/**
	 * Maximum number of spare threads.
	 */
	private int maxSpareThreads = MAX_SPARE_THREADS;

	/**
	 * Maximum number of threads in this pool.
	 */
	private int maxThreads = MAX_THREADS;

	/**
	 * Maximum allowed WorkItem queue size.
	 */
	private int maxQueueSize = MAX_QUEUE_SIZE;

	/**
	 * Idle timeout in milliseconds. A thread that has been idle for more
	 * than this amount of time will be stopped when more than the
	 * minimum number of threads have been active.
	 */
	private long idleTimeout = IDLE_TIMEOUT;
	
    // ---------------------------------------------------------------------
    
	private ReentrantLock lock = new ReentrantLock();
	
    // ---------------------------------------------------------------------
    //
    // Statistics
    //

	/** @see getCreateCount() */
	private volatile int createCount = 0;

	/** @see getMaxWorksInQueue() */
	private AtomicInteger maxWorksInQueue = new AtomicInteger();
	
	/**
	 * Null until start() and again after stop(); start() checks it under lock, so a second start()
	 * while running does nothing.
	 */
	protected TThreadPoolExecutor executor = null;
	/**
	 * When true, start() creates all core (minSpareThreads) threads at once instead of on demand.
	 */
	protected boolean prestartminSpareThreads = false;
	/**
	 * Created together with executor in start(); getStats reads its size directly.
	 */
	private TaskQueue taskqueue = null;

	/**
	 * Creates a new thread pool instance.
	 * @param name the name of the thread pool.
	 */
	public TThreadPoolImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	
	@Override
	public long getIdleTimeout() {
		return idleTimeout;
	}

	@Override
	public void setIdleTimeout(long timeout) {
		// Any negative value falls back to the 60000 ms default. The value is read only by
		// start(), so a running executor keeps its old keep-alive time.
		if (timeout < 0) timeout = IDLE_TIMEOUT;
		this.idleTimeout = timeout;
	}

	@Override
	public int getMinSpareThreads() {
		return minSpareThreads;
	}

	@Override
	public void setMinSpareThreads(int minSpareThreads) {
		// TODO: Should we adjust maxSpareThreads automatically?
		this.minSpareThreads = minSpareThreads;
		// minSpareThreads is the executor's core size, the number of threads kept even when idle,
		// so a running pool is resized at once.
		if (executor != null) {
		    executor.setCorePoolSize(minSpareThreads);
		}
	}

	@Override
	public int getMaxSpareThreads() {
		return maxSpareThreads;
	}

	/**
	 * maxSpareThreads is not passed to the executor; it appears only as a bound in the
	 * FreePoolSize statistic and in getStatsData.
	 */
	@Override
	public void setMaxSpareThreads(int maxSpareThreads) {
		// TODO: Should we adjust minSpareThreads automatically?
		this.maxSpareThreads = maxSpareThreads;
	}

	@Override
	public int getMaxThreads() {
		return maxThreads;
	}

	@Override
	public void setMaxThreads(int maxThreads) {
		// Negative values mean no practical limit and become Integer.MAX_VALUE.
		if (maxThreads < 0 ) maxThreads = MAX_THREADS;
		this.maxThreads = maxThreads;
		if (executor != null) {
		    executor.setMaximumPoolSize(maxThreads);
		}
	}
	
	@Override
	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	@Override
	public void setMaxQueueSize(int maxQueueSize) {
		// Zero or a negative value falls back to 5000.
		if (maxQueueSize <= 0) maxQueueSize = MAX_QUEUE_SIZE;
        lock.lock();

        // the linkedblockingqueue cannot modify its capacity, the new size is used by the next start()
		this.maxQueueSize = maxQueueSize;

        lock.unlock();
	}

    @Override
	public boolean isDaemon() {
        return daemon;
    }

    @Override
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    @Override
	public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        // The valid range is Thread.MIN_PRIORITY to MAX_PRIORITY (1 to 10); outside it the old
        // priority is kept and IllegalArgumentException is thrown.
        if (priority < Thread.MIN_PRIORITY ||
                priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("priority");
        } else {
            this.priority = priority;
        }
    }
    
    public boolean getPrestartMinSpareThreads() {
        return prestartminSpareThreads;
    }
    
    public void setPrestartMinSpareThreads(boolean prestart) {
        this.prestartminSpareThreads = prestart;
    }

    // ---------------------------------------------------------------------
    //
    // Statistics
    //

	@Override
	public int getCreateCount() {
		return createCount;
	}

	@Override
	public int getDestroyCount() {
	    return -1;
	}

	/**
	 * This getter and the others that read executor throw NullPointerException before start() or
	 * after stop().
	 */
	@Override
	public int getCurrentThreadCount() {
		return executor.getPoolSize();
	}

	@Override
	public int getMaxThreadCount() {
		return executor.getLargestPoolSize();
	}

	@Override
	public int getAvailableThreadCount() {
		// Counts idle threads: for example, 8 threads with 3 running tasks gives 5. The two values
		// are read separately from the executor.
		return getCurrentThreadCount() - getBusyThreadCount();
	}

	@Override
	public int getMaxAvailableThreadCount() {
		//Cannot be implemented.
		return -1;
	}

	@Override
	public int getBusyThreadCount() {
		return executor.getActiveCount();
	}

	@Override
	public int getMaxBusyThreadCount() {
		//Cannot be implemented.
		return -1;
	}

	/**
	 * Live queue length, unlike getMaxWorksInQueue, which keeps the peak.
	 */
	@Override
	public int getWorksInQueue() {
		return executor.getQueue().size();
	}

	@Override
	public int getMaxWorksInQueue() {
		return maxWorksInQueue.get();
	}

	
	/**
	 * Raises maxWorksInQueue to max without a lock and never lowers it. Example: with 3 stored and
	 * max 5, the CAS stores 5; if another thread stores 7 first, the CAS fails, the loop rereads 7
	 * and stops because 5 is not greater.
	 */
	public void setMaxWorksInQueue(int max){
		int curSize;
		while( max>(curSize=maxWorksInQueue.get()) && !maxWorksInQueue.compareAndSet(curSize,max) );
	}
	
	@Override
	public long getProcessedCount() {
		return executor.getCompletedTaskCount();
	}

	@Override
	public long getTotalProcessedTime() {
		return -1;
	}

	@Override
	public long getMinProcessedTime() {
		//Cannot be implemented.
		return 0L;
	}

	@Override
	public long getMaxProcessedTime() {
		//Cannot be implemented.
		return 0L;
	}

	@Override
	public long getAverageProcessedTime() {
		//Cannot be implemented.
		return 0L;
	}

	// ---------------------------------------------------------------------
    //
    // @public
    //

	@Override
	public ThreadPoolStats getStats() {
        // Holding the lock keeps setMaxQueueSize from changing the limit while the snapshot is
        // built; the other setters do not take the lock.
        lock.lock();
		try {
            // Each statistic pairs configured limits with live executor values; -1 marks figures
            // these statistics leave unfilled.
            BoundedRangeStatistic poolSizeStat = new BoundedRangeStatisticImpl(
                "PoolSize",
                "",
                "The size of the thread pool",
                0,
                maxThreads,
                0,
                getMaxThreadCount(),
                getCurrentThreadCount());

            BoundedRangeStatistic freePoolSizeStat = new BoundedRangeStatisticImpl(
                "FreePoolSize",
                "",
                "The number of free threads in the pool",
                minSpareThreads,
                maxSpareThreads,
                0,
                -1,
                -1);

            // Reads taskqueue directly, so getStats also needs start() to have run.
            BoundedRangeStatistic queueSizeStat = new BoundedRangeStatisticImpl(
                "QueueSize",
                "",
                "The number work items in the work queue",
                0,
                maxQueueSize,
                0,
                maxWorksInQueue.get(),
                taskqueue.size());
            
            CountStatistic createCountStat = new CountStatisticImpl(
                "CreateCount",
                "",
                "The thread creation count",
                getCreateCount());
            
            CountStatistic destroyCountStat = new CountStatisticImpl(
                "DestroyCount",
                "",
                "The thread destroy count",
                -1);

            RangeStatistic busyCountStat = new RangeStatisticImpl(
                "BusyCount",
                "",
                "The number of threads that busy on work",
                0,
                -1,
                -1);

            TimeStatistic processedTimeStat = new TimeStatisticImpl(
                "ProcessedTime",
                "",
                "The time taken to process a work",
                getProcessedCount(),
                0,
                0,
                -1);

            return new ThreadPoolStats(
                poolSizeStat, 
                freePoolSizeStat, 
                queueSizeStat, 
                createCountStat, 
                destroyCountStat, 
                busyCountStat, 
                processedTimeStat);
        } finally {
            lock.unlock();
        }
	}

	/**
	 * Item order here must match the value order built in getStatsData, because
	 * CompositeDataSupport pairs names with values by index.
	 */
	private static final String[] statItemNames = {
        "CreateCount",
        "DestroyCount",
        "MinSpareThreads",
        "MaxSpareThreads",
        "MaxThreads",
        "CurrentThreadCount",
        "MaxThreadCount",
        "AvailableThreadCount",
        "MaxAvailableThreadCount",
        "BusyThreadCount",
        "MaxBusyThreadCount",
        "MaxQueueSize",
        "WorksInQueue",
        "MaxWorksInQueue",
        "ProcessedCount",
        "TotalProcessedTime",
        "MinProcessedTime",
        "MaxProcessedTime",
        "AverageProcessedTime"};

	private static final CompositeType statCompositeType;

    static {
        try {
            OpenType<?>[] statItemTypes =
                new OpenType[statItemNames.length];

            // Every item is declared LONG, so getStatsData widens each int getter result to Long;
            // an Integer would make CompositeDataSupport reject the data.
            for (int i = 0; i < statItemTypes.length; i++) {
                statItemTypes[i] = SimpleType.LONG;
            }

            // The item names also serve as the item descriptions.
            statCompositeType =
                new CompositeType(
                    "ThreadPoolStats",
                    "Thread pool statistics",
                    statItemNames,
                    statItemNames,
                    statItemTypes);
        } catch (OpenDataException ex) { // Should never occur.
           throw new ExceptionInInitializerError(ex);
        }
    }

	@Override
	public CompositeData getStatsData() {
        // Values are gathered under the lock, but the CompositeData is built after the lock is
        // released.
        lock.lock();
		
		Object[] statItemValues;
		
        try {
            statItemValues = new Object[] {
                new Long(getCreateCount()),
                new Long(getDestroyCount()),
                new Long(getMinSpareThreads()),
                new Long(getMaxSpareThreads()),
                new Long(getMaxThreads()),
                new Long(getCurrentThreadCount()),
                new Long(getMaxThreadCount()),
                new Long(getAvailableThreadCount()),
                new Long(getMaxAvailableThreadCount()),
                new Long(getBusyThreadCount()),
                new Long(getMaxBusyThreadCount()),
                new Long(getMaxQueueSize()),
                new Long(getWorksInQueue()),
                new Long(getMaxWorksInQueue()),
                new Long(getProcessedCount()),
                new Long(getTotalProcessedTime()),
                new Long(getMinProcessedTime()),
                new Long(getMaxProcessedTime()),
                new Long(getAverageProcessedTime())
            };

            // Checked only when assertions are enabled (-ea).
            assert statItemValues.length == statItemNames.length;
        } finally {
            lock.unlock();
        }

        try {
            return new CompositeDataSupport(
                statCompositeType,
                statItemNames,
                statItemValues);
        } catch (OpenDataException ex) {
            // OpenDataException is wrapped in an unchecked RuntimeException, since getStatsData
            // declares no checked exception.
            throw new RuntimeException(ex);
        }
    }
	
	@Override
	public void start(){
	    lock.lock();
		try {
		    // A running pool is left as it is, so repeated start() calls create no second
		    // executor.
		    if ( executor !=null ) return;
		    // Queue capacity is fixed here from maxQueueSize; later setMaxQueueSize calls take
		    // effect only after stop() and start().
		    taskqueue = new TaskQueue(maxQueueSize);
            // Core size is minSpareThreads and the maximum is maxThreads; threads above the core
            // size end after idleTimeout ms without work.
            executor = new TThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), idleTimeout, TimeUnit.MILLISECONDS, taskqueue, new TaskThreadFactory());
            if ( prestartminSpareThreads ) {
                executor.prestartAllCoreThreads();
            }
		} finally{
			lock.unlock();
		}
	}
	
	@Override
	public void stop(){
        lock.lock();
		try {
			// shutdownNow interrupts running workers and drops queued tasks; nulling both fields
			// lets a later start() build a fresh executor and queue.
			if ( executor !=null ) executor.shutdownNow();
			executor = null;
			taskqueue = null;
		} finally{
			lock.unlock();
		}
	}

	@Override
	public void run(Runnable work) {
		// Long.MAX_VALUE ms makes a rejected task wait for queue space practically without limit;
		// the result is dropped, so a rejection is only logged.
		run(work, Long.MAX_VALUE);
	}

	@Override
	public boolean run(Runnable work, long timeout) {
		try {
			// The timeout is in milliseconds and applies only when the executor rejects the task
			// and it is forced into the queue.
			executor.execute(work, timeout, TimeUnit.MILLISECONDS);
			// Performs runTimes increments of the shared atomicLong after each accepted task; with
			// the default of 0 the loop does nothing.
			for( int i=0; i<runTimes; i++ ){
				atomicLong.incrementAndGet();
			}
			return true;
		} catch (RejectedExecutionException rx) {
			// Covers rejection after the timeout, an interrupt while waiting, and a shut-down
			// executor.
			log.warning("ThreadPool " + name + ": Work rejected.", rx);
			return false;
		}
	}
	
	// 每次提交任务后的空转次数, 由系统属性 fensalor.TThreadPoolImpl.execute.idle.factor 指定
	private static int runTimes = Integer.getInteger("fensalor.TThreadPoolImpl.execute.idle.factor", 0);
	
	/**
	 * Shared by all pools and written only by the loop in run.
	 */
	private static AtomicLong atomicLong = new AtomicLong();
}
