/*
 * Runs submitted work on a ThreadPoolExecutor whose threads outlive the executor's workers. When a
 * worker's loop ends, its thread parks in a standby queue, and the thread factory hands that
 * thread the next worker instead of creating a new one. run passes work to
 * TThreadPoolExecutor.execute, which counts submissions and, if the executor rejects the work,
 * forces it into the bounded TaskQueue with a timeout. TaskQueue.offer chooses between queuing and
 * growing the pool by comparing that count with the pool size. start builds the queue, executor,
 * standby queue and thread map and schedules an IncrementManager; stop tears all of it down and
 * releases the parked threads.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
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

public class SelfTuneThreadPool implements ThreadPool {

    /**
     * Executor that counts work handed to execute and not yet finished, and retries rejected work
     * by forcing it into a TaskQueue. Its threads must be WorkThreads, since both hooks cast to
     * that type.
     */
    public static class TThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * Incremented on each execute call and decremented in afterExecute or when the work is
         * finally rejected, so it counts queued plus running work; TaskQueue.offer compares it
         * with the pool size.
         */
        private final AtomicInteger submittedCount = new AtomicInteger(0);

        public TThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                long keepAliveTime, TimeUnit unit,
                BlockingQueue<Runnable> workQueue,
                ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                    threadFactory);
        }

        /**
         * Runs in the worker thread just before r; the cast holds because every thread comes from
         * TaskThreadFactory. The start time stamped here is what purgeHogs measures against.
         */
        protected void beforeExecute(Thread t, Runnable r) {
            WorkThread wt = (WorkThread) t;
            wt.workStarted();
            StuckTracerService.beforeTaskExecute(t, r);
        }

        /**
         * Runs in the worker thread after r, whether r returned or threw, so the submitted count
         * drops once per executed task.
         */
        protected void afterExecute(Runnable r, Throwable t) {
            submittedCount.decrementAndGet();
            StuckTracerService.afterTaskExecute(Thread.currentThread().getId());
            ThreadLocalCleaner.cleanCurrentThread();

            WorkThread wt = (WorkThread) Thread.currentThread();
            // Adds this task's elapsed time to the pool-wide totals.
            wt.workComplete();
        }

        public int getSubmittedCount() {
            return submittedCount.get();
        }

        /**
         * A zero timeout makes the forced offer give up at once if the queue is full.
         */
        public void execute(Runnable command) {
            execute(command, 0, TimeUnit.MILLISECONDS);
        }

        /**
         * The count is raised before super.execute, so TaskQueue.offer, called from inside it,
         * already sees this work. The timeout matters only after a rejection, where it bounds how
         * long the caller blocks for queue space; the count is undone before each rethrow below.
         */
        public void execute(Runnable command, long timeout, TimeUnit unit) {
            submittedCount.incrementAndGet();
            try {
                super.execute(command);
            } catch (RejectedExecutionException rx) {
                // A queue of another type has no force, so the rejection stands.
                if (!(super.getQueue() instanceof TaskQueue)) {
                    submittedCount.decrementAndGet();
                    throw rx;
                }
                TaskQueue queue = (TaskQueue) super.getQueue();
                try {
                    // The executor rejects when offer returned false and no thread could be added,
                    // or when it is shut down; force then waits up to timeout for room, and false
                    // means the queue stayed full.
                    if (!queue.force(command, timeout, unit)) {
                        submittedCount.decrementAndGet();
                        throw new RejectedExecutionException(
                                "Queue capacity is full.");
                    }
                } catch (InterruptedException x) {
                    submittedCount.decrementAndGet();
                    // Clears the interrupt flag before wrapping the interruption as a rejection.
                    Thread.interrupted();
                    throw new RejectedExecutionException(x);
                }
            }
        }
    }

    /**
     * Bounded work queue whose offer decides, from the executor's counts, whether to queue work or
     * return false so that the executor starts another thread. Every successful insert updates the
     * pool's high-water mark of queued work.
     */
    private class TaskQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = 1L;
        private Integer forcedRemainingCapacity = null;

        public TaskQueue(final int capacity) {
            super(capacity);
        }

        /**
         * Inserts past the executor's growth decision, waiting up to timeout for space; it refuses
         * outright once the executor is shut down.
         */
        public boolean force(Runnable o, long timeout, TimeUnit unit)
                throws InterruptedException {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException(
                        "Executor not running, can't force a command into the queue");
            } else {
                return innerOffer(o, timeout, unit);
            }
        }

        @Override
        public boolean offer(Runnable o) {
            // Fewer submissions than threads means an idle thread can take the work from the
            // queue. Example: 6 threads with 4 submitted queues it.
            if (executor.getSubmittedCount() < executor.getPoolSize()) {
                return innerOffer(o);
            }
            // All threads are busy and the pool may grow, so false makes ThreadPoolExecutor add a
            // non-core thread. Example: 4 threads of at most 8 with 5 submitted returns false.
            if (executor.getPoolSize() < executor.getMaximumPoolSize()) {
                return false; // create new thread
            }
            // At the maximum pool size the work waits in the queue, or is rejected if the queue is
            // full.
            return innerOffer(o);
        }

        private boolean innerOffer(Runnable o) {
            if (super.offer(o)) {
                // The size after the insert is offered to the high-water mark, which only moves
                // up.
                int max = size();
                setMaxWorksInQueue(max);
                return true;
            }
            return false;
        }

        private boolean innerOffer(Runnable o, long timeout, TimeUnit unit)
                throws InterruptedException {
            if (super.offer(o, timeout, unit)) {
                int max = size();
                setMaxWorksInQueue(max);
                return true;
            }
            return false;
        }

        @Override
        public int remainingCapacity() {
            if (forcedRemainingCapacity != null) {
                return forcedRemainingCapacity;
            }
            return super.remainingCapacity();
        }
    }

    /**
     * Creates threads for the executor, reusing a parked standby thread when there is one, so that
     * thread keeps its name and id. Only newly made threads are counted and registered in
     * allThreads.
     */
    private class TaskThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public WorkThread newThread(Runnable r) {
            // A standby thread's run loop is waiting; setNewTask arms it, and the executor's later
            // start call wakes it.
            WorkThread t = standbyThreads.poll();
            if (t == null) {
                // Names take the form <pool name>-<counter>, and the constructor then appends the
                // thread id.
                t = new WorkThread(group, r, name + "-"
                        + threadNumber.getAndIncrement());
                t.setDaemon(daemon);
                t.setPriority(priority);
                allThreads.put(t.getId(), t);
                createCount++;
            } else {
                t.setNewTask(r);
            }
            return t;
        }
    }

    /**
     * Thread whose run loop survives the executor's worker: after each worker Runnable returns,
     * the thread offers itself to standbyThreads and waits for start to hand it another. It also
     * timestamps the task in progress for hog detection and the pool totals.
     */
    class WorkThread extends Thread {

        /**
         * Only the first start call really starts the thread; later calls resume a standby wait.
         */
        private boolean firstStart = true;
        /**
         * Set by start and cleared after each worker finishes; the standby wait loops until it is
         * true.
         */
        private volatile boolean hasNewTask = false;
        private volatile boolean awaitingStart = false; // a standby thread handed a task
        private volatile long startTimeOfCurrent; // only valid when work in
                                                  // thread
        private volatile Runnable task;

        public WorkThread(ThreadGroup group, Runnable r, String name) {
            super(group, name);
            // Appends the id to the name the factory gave, so <pool>-3 becomes <pool>-3-<id>.
            this.setName(this.getName() + "-" + this.getId());
            this.task = r;
        }

        public void workStarted() {
            this.startTimeOfCurrent = System.currentTimeMillis();
        }

        /**
         * Adds this task's elapsed ms to the shared totals and marks the thread idle with -1.
         * purgeHogs skips -1, and also skips the initial 0 of a thread that has never run a task.
         */
        public void workComplete() {
            long start = this.startTimeOfCurrent;
            this.startTimeOfCurrent = -1;
            long endTimePerTask = System.currentTimeMillis();
            totalProcessTime.addAndGet(endTimePerTask - start);
            totalProcessCount.incrementAndGet();
        }

        /**
         * Returns the pool-wide total, not a figure for this thread alone.
         */
        public long getTotalProcessTime() {
            return totalProcessTime.get();
        }

        /**
         * Called by the factory for a standby thread; awaitingStart makes getState report NEW
         * until start clears it.
         */
        public void setNewTask(Runnable r) {
            this.task = r;
            awaitingStart = true;
        }

        @Override
        public State getState() {
            // The executor takes only threads not yet started; a standby thread handed a task
            // waits for start as one does, and start wakes it.
            return awaitingStart ? State.NEW : super.getState();
        }

        @Override
        public void run() {
            for (;;) {
                if (stop) {
                    break;
                }
                // task is the executor's worker Runnable, which keeps taking queued tasks and
                // returns only when its worker ends, for example on idle timeout or shutdown.
                task.run();
                // clear any pending interruption
                Thread.interrupted();

                // hasNewTask is reset before the thread joins standby, so only a start call after
                // this point can release the coming wait.
                task = null;
                hasNewTask = false;

                if (stop) {
                    break;
                }
                // start caps the standby queue at 100 threads; when it is full, the thread ends
                // instead of parking.
                if (!standbyThreads.offer(this)) {
                    break;
                }
                // The loop guards against spurious wakeups; only start, which sets hasNewTask,
                // ends the wait. hasNewTask is checked again under the monitor, so a start that
                // comes before the wait is not lost.
                while (!hasNewTask) {
                    synchronized (this) {
                        try {
                            if (!hasNewTask)
                                this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt, as stop sends to standby threads, leaves the wait, and
                            // the stop check at the top of the loop then ends the thread.
                            break;
                        }
                    }
                }
            }
            // On exit the thread is unregistered, so neither the factory nor purgeHogs sees it
            // again.
            standbyThreads.remove(this);
            allThreads.remove(Long.valueOf(Thread.currentThread().getId()));
            destoryCount += 1;
        }

        /**
         * Synchronized, so notify holds the monitor, and the run loop's check of hasNewTask under
         * that same monitor cannot miss the wake-up.
         */
        @Override
        public synchronized void start() {
            if (firstStart) { // 第一次启动
                firstStart = false;
                super.start();
            } else {
                // Clearing awaitingStart first lets getState report the thread's real state again.
                awaitingStart = false;
                this.notify();
                hasNewTask = true;
            }
        }

        public long getStartTimeOfCurrent() {
            return startTimeOfCurrent;
        }
    }

    private Logger log = Logger.getLogger(SelfTuneThreadPool.class.getName());

    /**
     * Defaults for the tunables; MAX_THREADS of Integer.MAX_VALUE puts no cap on incrPoolSize.
     */
    static final int MIN_SPARE_THREADS = 0;
    static final int MAX_SPARE_THREADS = 20;
    static final int MAX_THREADS = Integer.MAX_VALUE;
    static final int MAX_QUEUE_SIZE = 5000;
    /**
     * Idle timeout in ms, passed to the executor as its keep-alive time at start.
     */
    static final long IDLE_TIMEOUT = 60000;
    static final long MIN_IDLE_TIMEOUT = 10000;
    /**
     * Period in ms of the IncrementManager timer task.
     */
    static final long INCMGR_PERIOD = 2000;

    private String name;
    private ThreadGroup group;
    private int priority = Thread.NORM_PRIORITY;
    private boolean daemon = false;

    /**
     * minSpareThreads sets the executor's initial core and maximum size; maxSpareThreads is only
     * reported in the statistics.
     */
    private volatile int minSpareThreads = MIN_SPARE_THREADS;
    private int maxSpareThreads = MAX_SPARE_THREADS;
    private volatile int maxThreads = MAX_THREADS;
    /**
     * Capacity of the TaskQueue; it sizes the queue only when start builds it.
     */
    private volatile int maxQueueSize = MAX_QUEUE_SIZE;
    private long idleTimeout = IDLE_TIMEOUT;

    private ReentrantLock lock = new ReentrantLock();

    /**
     * Counts threads made by the factory and threads whose run loop ended; a reused standby thread
     * adds to neither.
     */
    private volatile int createCount = 0;
    /**
     * High-water mark of queue length, raised by TaskQueue inserts through setMaxWorksInQueue.
     */
    private AtomicInteger maxWorksInQueue = new AtomicInteger();
    private volatile int destoryCount;

    protected TThreadPoolExecutor executor = null;
    private TaskQueue taskqueue = null;
    private volatile boolean stop = false;

    private Timer incMgr;
    /**
     * Threads parked between workers, capped at 100 by start; the factory polls it before creating
     * a thread.
     */
    private LinkedBlockingQueue<WorkThread> standbyThreads;
    /**
     * Every live WorkThread by thread id, whether running or parked; purgeHogs scans it.
     */
    private ConcurrentHashMap<Long, WorkThread> allThreads;
    /**
     * Hog count from the last purgeHogs call.
     */
    private int hogSize = 0;
    /**
     * Sum of task run times in ms and the number of finished tasks, fed by WorkThread.workComplete
     * and created afresh by each start.
     */
    AtomicLong totalProcessTime;
    AtomicLong totalProcessCount;

    public SelfTuneThreadPool(String name) {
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
        // A negative timeout falls back to IDLE_TIMEOUT; the value reaches the executor only at
        // the next start.
        if (timeout < 0) {
            timeout = IDLE_TIMEOUT;
        }
        this.idleTimeout = timeout;
    }

    @Override
    public int getMinSpareThreads() {
        return minSpareThreads;
    }

    @Override
    public void setMinSpareThreads(int minSpareThreads) {
        // A running executor gets the new core size at once; ThreadPoolExecutor throws
        // IllegalArgumentException for a negative size.
        this.minSpareThreads = minSpareThreads;
        if (executor != null) {
            executor.setCorePoolSize(minSpareThreads);
        }
    }

    @Override
    public int getMaxSpareThreads() {
        return maxSpareThreads;
    }

    @Override
    public void setMaxSpareThreads(int maxSpareThreads) {
        this.maxSpareThreads = maxSpareThreads;
    }

    @Override
    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public void setMaxThreads(int maxThreads) {
        // A negative value means unbounded; this is the cap that incrPoolSize grows to.
        if (maxThreads < 0) {
            maxThreads = MAX_THREADS;
        }
        this.maxThreads = maxThreads;
    }

    @Override
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    @Override
    public void setMaxQueueSize(int maxQueueSize) {
        // Zero or a negative value falls back to MAX_QUEUE_SIZE; a running pool keeps the capacity
        // its queue was built with.
        if (maxQueueSize <= 0) {
            maxQueueSize = MAX_QUEUE_SIZE;
        }
        this.maxQueueSize = maxQueueSize;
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
        // Must lie in Thread.MIN_PRIORITY..Thread.MAX_PRIORITY; it applies to threads the factory
        // creates afterwards.
        if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
            this.priority = priority;
        } else {
            throw new IllegalArgumentException("priority");
        }
    }

    @Override
    public int getCreateCount() {
        return createCount;
    }

    @Override
    public int getDestroyCount() {
        return destoryCount;
    }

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
        // Threads in the executor minus those running a task.
        return getCurrentThreadCount() - getBusyThreadCount();
    }

    @Override
    public int getMaxAvailableThreadCount() {
        // Not tracked, so it is reported as -1.
        return -1;
    }

    @Override
    public int getBusyThreadCount() {
        return executor.getActiveCount();
    }

    @Override
    public int getMaxBusyThreadCount() {
        return -1;
    }

    @Override
    public int getWorksInQueue() {
        return executor.getQueue().size();
    }

    @Override
    public int getMaxWorksInQueue() {
        return maxWorksInQueue.get();
    }

    /**
     * Lock-free raise: retries compare-and-set until max is stored or another thread has stored a
     * value at least as large. Example: a mark of 3 with max 5 sets 5; if a racing thread sets 7
     * first, the reread of 7 ends the loop.
     */
    public void setMaxWorksInQueue(int max) {
        int curSize;
        while (max > (curSize = maxWorksInQueue.get())
                && !maxWorksInQueue.compareAndSet(curSize, max))
            ;
    }

    @Override
    public long getProcessedCount() {
        return executor.getCompletedTaskCount();
    }

    @Override
    public long getTotalProcessedTime() {
        return totalProcessTime.get();
    }

    @Override
    public long getMinProcessedTime() {
        return 0;
    }

    @Override
    public long getMaxProcessedTime() {
        return 0;
    }

    @Override
    public long getAverageProcessedTime() {
        // Mean ms per finished task, or 0 before any task has finished; for example, 900 ms over 3
        // tasks gives 300 by integer division.
        long count = totalProcessCount.get();
        if (count == 0) {
            return 0;
        }
        return totalProcessTime.get() / count;
    }

    @Override
    public ThreadPoolStats getStats() {
        // start and stop take the same lock, so they cannot swap the executor and queue while the
        // snapshot is built.
        lock.lock();
        try {
            BoundedRangeStatistic poolSizeStat = new BoundedRangeStatisticImpl(
                    "PoolSize", "", "The size of the thread pool", 0,
                    maxThreads, 0, getMaxThreadCount(), getCurrentThreadCount());
            BoundedRangeStatistic freePoolSizeStat = new BoundedRangeStatisticImpl(
                    "FreePoolSize", "",
                    "The number of free threads in the pool", minSpareThreads,
                    maxSpareThreads, 0, -1, -1);
            BoundedRangeStatistic queueSizeStat = new BoundedRangeStatisticImpl(
                    "QueueSize", "", "The number work items in the work queue",
                    0, maxQueueSize, 0, maxWorksInQueue.get(), taskqueue.size());
            CountStatistic createCountStat = new CountStatisticImpl(
                    "CreateCount", "", "The thread creation count",
                    getCreateCount());
            CountStatistic destroyCountStat = new CountStatisticImpl(
                    "DestroyCount", "", "The thread destroy count", -1);
            RangeStatistic busyCountStat = new RangeStatisticImpl("BusyCount",
                    "", "The number of threads that busy on work", 0, -1, -1);
            TimeStatistic processedTimeStat = new TimeStatisticImpl(
                    "ProcessedTime", "",
                    "The time taken to process a work", getProcessedCount(),
                    0, 0, -1);
            return new ThreadPoolStats(poolSizeStat, freePoolSizeStat,
                    queueSizeStat, createCountStat, destroyCountStat,
                    busyCountStat, processedTimeStat);
        } finally {
            lock.unlock();
        }
    }

    private static final String[] statItemNames = { "CreateCount",
            "DestroyCount", "MinSpareThreads", "MaxSpareThreads", "MaxThreads",
            "CurrentThreadCount", "MaxThreadCount", "AvailableThreadCount",
            "MaxAvailableThreadCount", "BusyThreadCount", "MaxBusyThreadCount",
            "MaxQueueSize", "WorksInQueue", "MaxWorksInQueue",
            "ProcessedCount", "TotalProcessedTime", "MinProcessedTime",
            "MaxProcessedTime", "AverageProcessedTime" };

    /**
     * Every item is a LONG, and the item names double as their descriptions; an OpenDataException
     * here makes loading of the class fail.
     */
    private static final CompositeType statCompositeType;
    static {
        try {
            OpenType<?>[] statItemTypes = new OpenType[statItemNames.length];
            for (int i = 0; i < statItemTypes.length; i++) {
                statItemTypes[i] = SimpleType.LONG;
            }
            statCompositeType = new CompositeType("ThreadPoolStats",
                    "Thread pool statistics", statItemNames, statItemNames,
                    statItemTypes);
        } catch (OpenDataException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public CompositeData getStatsData() {
        lock.lock();
        Object[] statItemValues;
        try {
            // Values must follow the order of statItemNames; the assert checks only the count.
            statItemValues = new Object[] { new Long(getCreateCount()),
                    new Long(getDestroyCount()), new Long(getMinSpareThreads()),
                    new Long(getMaxSpareThreads()), new Long(getMaxThreads()),
                    new Long(getCurrentThreadCount()),
                    new Long(getMaxThreadCount()),
                    new Long(getAvailableThreadCount()),
                    new Long(getMaxAvailableThreadCount()),
                    new Long(getBusyThreadCount()),
                    new Long(getMaxBusyThreadCount()),
                    new Long(getMaxQueueSize()), new Long(getWorksInQueue()),
                    new Long(getMaxWorksInQueue()),
                    new Long(getProcessedCount()),
                    new Long(getTotalProcessedTime()),
                    new Long(getMinProcessedTime()),
                    new Long(getMaxProcessedTime()),
                    new Long(getAverageProcessedTime()) };

            assert statItemValues.length == statItemNames.length;
        } finally {
            lock.unlock();
        }

        // Built after the lock is released, since only the gathered values are needed.
        try {
            return new CompositeDataSupport(statCompositeType, statItemNames,
                    statItemValues);
        } catch (OpenDataException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void start() {
        lock.lock();
        try {
            // Calling start on a running pool does nothing.
            if (executor != null) {
                return;
            }
            // The queue must exist before the executor, and its offer reads the executor field
            // that is set next.
            taskqueue = new TaskQueue(maxQueueSize);
            // Core and maximum start out equal at minSpareThreads (the maximum at least 1, as
            // ThreadPoolExecutor requires); growth later comes from incrPoolSize, which raises both.
            executor = new TThreadPoolExecutor(getMinSpareThreads(),
                    Math.max(getMinSpareThreads(), 1), idleTimeout, TimeUnit.MILLISECONDS,
                    taskqueue, new TaskThreadFactory());
            // The standby queue and thread map are created before prestartAllCoreThreads, because
            // the factory polls the first and registers into the second.
            this.standbyThreads = new LinkedBlockingQueue<WorkThread>(100);
            this.totalProcessTime = new AtomicLong(0);
            this.totalProcessCount = new AtomicLong(0);
            this.allThreads = new ConcurrentHashMap<Long, WorkThread>();
            this.hogSize = 0;
            this.destoryCount = 0;
            // Starts minSpareThreads threads now rather than on the first work.
            executor.prestartAllCoreThreads();

            // init incMgr
            this.incMgr = new Timer(name + "-SelfTuneTimer");
            // First run at once, then every INCMGR_PERIOD ms; this Timer's thread is not a daemon,
            // so it lives until stop cancels it.
            this.incMgr
                    .schedule(new IncrementManager(this), 0, INCMGR_PERIOD);
            this.stop = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        // Set before shutdown, so worker threads that finish leave their loop instead of parking.
        stop = true;
        try {
            if (executor != null) {
                executor.shutdown();
                try {
                    // Waits up to 3 s for running work, then interrupts whatever remains.
                    executor.awaitTermination(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // nothing need to do
                }
                if (!executor.isTerminated()) {
                    executor.shutdownNow();
                }
            }
            // Interrupting wakes the parked threads, which then see stop and exit.
            if (standbyThreads != null) {
                Iterator<WorkThread> it = standbyThreads.iterator();
                while (it.hasNext()) {
                    WorkThread wt = it.next();
                    wt.interrupt();
                }
            }
            if (incMgr != null) {
                incMgr.cancel();
            }
            // Clearing executor lets a later start build a fresh pool.
            executor = null;
            taskqueue = null;
            incMgr = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run(Runnable work) {
        // Long.MAX_VALUE ms makes the caller wait for queue space almost without limit when work
        // is rejected.
        this.run(work, Long.MAX_VALUE);
    }

    @Override
    public boolean run(Runnable work, long timeout) {
        try {
            // The timeout in ms bounds only the forced queue insert that follows a rejection.
            executor.execute(work, timeout, TimeUnit.MILLISECONDS);
            // Performs runTimes atomic increments of a static counter for each accepted work; with
            // the default factor of 0 the loop does nothing.
            for (int i = 0; i < runTimes; i++) {
                atomicLong.incrementAndGet();
            }
            return true;
        } catch (RejectedExecutionException rx) {
            // A rejection is logged and reported as false instead of being thrown.
            log.warning("ThreadPool " + name + ": Work rejected.", rx);
            return false;
        }
    }

    /**
     * Counts threads whose current task began more than duration ms ago and stores that as
     * hogSize. It returns the remaining threads that are neither hogged nor parked in standby,
     * floored at 0. Example: 10 tracked threads, 2 hogs and 3 standby give 5.
     */
    public int purgeHogs(int duration) {
        long currentTime = System.currentTimeMillis();
        long threshold = currentTime - duration;

        int hogCount = 0;
        int totalThreadsChecked = 0;
        for (Iterator<WorkThread> it = allThreads.values().iterator(); it
                .hasNext();) {
            totalThreadsChecked++;
            long currentStartTime = it.next().getStartTimeOfCurrent();
            // A start time of 0 (never ran) or -1 (idle) fails the > 0 test, so only running tasks
            // count.
            if (currentStartTime > 0 && threshold > currentStartTime) {
                hogCount++;
            }
        }

        this.hogSize = hogCount;
        // Standby threads stay in allThreads, so they are subtracted here; the three counts are
        // not taken at one instant, and the floor keeps the result from dipping below 0.
        int size = totalThreadsChecked - (hogCount + standbyThreads.size());
        return size < 0 ? 0 : size;
    }

    public int getHogSize() {
        return hogSize;
    }

    public void incrPoolSize(int incr) {
        // A zero increment leaves the executor untouched.
        if (incr == 0) {
            return;
        }
        int coreSize = executor.getCorePoolSize();
        int maxSize = this.maxThreads;
        int adjustTo = coreSize + incr;
        if (adjustTo < coreSize) {
            adjustTo = adjustTo <= coreSize ? coreSize : adjustTo;
            if (log.isDebugable()) {
                log.debug("Decrease thread pool to :" + adjustTo);
            }
        } else {
            // Growth is capped at maxThreads but never drops below the current core size. Example:
            // core 8, incr 5 and maxThreads 10 give 10; with maxThreads 6 the size stays 8.
            adjustTo = adjustTo <= maxSize ? adjustTo : Math.max(maxSize, coreSize);
            if (log.isDebugable()) {
                log.debug("Increase thread pool to :" + adjustTo);
            }
        }

        // The maximum is set before the core: ThreadPoolExecutor throws if the maximum is set
        // below the core size, so when the pool grows, the maximum must rise first.
        executor.setMaximumPoolSize(adjustTo);
        executor.setCorePoolSize(adjustTo);
    }

    public int getTotalRequestsCount() {
        // Running tasks plus queued ones.
        return executor.getActiveCount() + executor.getQueue().size();
    }

    public int getStandbyCount() {
        return standbyThreads.size();
    }

    private static int runTimes;
    private static AtomicLong atomicLong;
    static {
        // Factor read once from a system property when the class loads; it is 0 when the property
        // is unset or not an integer.
        runTimes = Integer.getInteger("fensalor.TThreadPoolImpl.execute.idle.factor", 0);
        atomicLong = new AtomicLong();
    }
}
