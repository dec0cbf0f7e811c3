package com.fensalor.util;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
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
 * Thread pool that starts a new worker only when free threads cannot cover the queued work. Beyond
 * that, work waits in a bounded FIFO queue. Every mutable pool field is guarded by lock; the
 * volatile counters can also be read without it.
 */
final class ThreadPoolImpl implements ThreadPool
{
    static final int MIN_SPARE_THREADS = 0;
    static final int MAX_SPARE_THREADS = 20;
    static final int MAX_THREADS = Integer.MAX_VALUE;
    static final int MAX_QUEUE_SIZE = 5000;
    static final long IDLE_TIMEOUT = 60*1000L;
    static final long MIN_IDLE_TIMEOUT = 10*1000L;

    private String name;
    private ThreadGroup group;
    private int priority = Thread.NORM_PRIORITY;//线程优先级
    private boolean daemon = false;//是否是守护线程
    private int minSpareThreads = MIN_SPARE_THREADS;//最小空余线程数
    private int maxSpareThreads = MAX_SPARE_THREADS;//最大空余线程数
    private boolean maxSpareThreadsSet = false;
    private int maxThreads = MAX_THREADS;//最大线程数
    private int maxQueueSize = MAX_QUEUE_SIZE;//最大队列大小
    private long idleTimeout = IDLE_TIMEOUT;//空闲超时时长
    private long minIdleTimeout = MIN_IDLE_TIMEOUT;
    private LinkedList<Runnable> workQueue = Utils.newLinkedList();//等待队列
    /**
     * Counts callers of run(...) blocked on notFull, so getWork signals notFull only when someone
     * is actually waiting.
     */
    private int queueWaiters = 0;//等待队列未满的调用者数
    private ReentrantLock lock = new ReentrantLock();//线程锁
    private Condition notFull = lock.newCondition();//队列未满通知
    private Condition notEmpty = lock.newCondition();//队列非空通知
    private Condition threadPoolTerminated = lock.newCondition();//线程池所有线程结束通知
    private boolean running = true;//是否处于运行中
    private int nextWorkerId = 0;//下一个工作线程的id

    private volatile int createCount = 0;//创建线程个数
    private volatile int destroyCount = 0;//销毁线程个数
    private volatile int threadCount = 0;//线程池中线程数
    private volatile int maxThreadCount = 0;//线程池中最大线程数
    private volatile int availableCount = 0;//可用线程数
    private volatile int maxAvailableCount = 0;//最大可用线程数
    private volatile int busyCount = 0;//繁忙线程数（占用线程数）
    private volatile int maxBusyCount = 0;//（最大）繁忙线程数
    private volatile int maxWorksInQueue = 0;//最大工作队列数
    private volatile long processedCount = 0;//处理任务数
    private volatile long totalTimeTaken = 0;//任务总耗时(ms)
    /**
     * Long.MAX_VALUE means no work has completed yet; getMinProcessedTime reports that case as 0.
     */
    private volatile long minTimeTaken = Long.MAX_VALUE;//任务最小耗时(ms)
    private volatile long maxTimeTaken = 0;//任务最大耗时(ms)
    private ConcurrentHashMap<WorkerThread,WorkerThread> allThreads =
        new ConcurrentHashMap<WorkerThread,WorkerThread>(10);//线程工作map

    /**
     * Constructs a new thread pool with the given name.
     *
     * @param  name  The name of the thread pool
     */
    public ThreadPoolImpl(String name) {
        this.name = name;

        SecurityManager sm = System.getSecurityManager();
        // Worker threads join the security manager's thread group when one is installed, otherwise
        // the constructing thread's group.
        this.group = (sm != null) ? sm.getThreadGroup() :
                                       Thread.currentThread().getThreadGroup();
    }

    public long getMinIdleTimeout(){
        return this.minIdleTimeout;
    }

    public void setMinIdleTimeout(long value){
        this.minIdleTimeout = value;
    }

    /**
     * Returns the name of this resource pool.
     *线程池的名称
     * @return  the name of this resource pool
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the idle timeout in milliseconds.
     *
     * @return  The idle timeout(in milliseconds).
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Sets the idle timeout in milliseconds.
     *
     * @param  timeout  The new idle timeout(in milliseconds)
     */
    public void setIdleTimeout(long timeout) {
        idleTimeout = timeout;
    }

    /**
     * Returns the number of spare threads that pool tries to maintain.
     *
     * @return  The number of spare threads that pool tries to maintain.
     */
    public int getMinSpareThreads() {
        return minSpareThreads;
    }

    public void setMinSpareThreads(int minSpareThreads) {
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }

    public int getMaxSpareThreads() {
        return maxSpareThreads;
    }

    /**
     * Once set explicitly, maxSpareThreads is no longer tied to maxThreads by setPoolSize.
     */
    public void setMaxSpareThreads(int maxSpareThreads) {
        maxSpareThreadsSet = true;
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }

    /**
     * Returns the maximum number of threads in the pool.
     *
     * @return  The maximum number of threads in the pool.
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Sets the maximum number of threads in the pool.
     *
     * @param  maxThreads  The new value of maximum number of threads.
     */
    public void setMaxThreads(int maxThreads) {
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }

    /**
     * Clamps so that 0 <= minSpare <= maxSpare <= maxThreads, and treats a non-positive maxThreads
     * as unbounded. For example (5, 2, 3) becomes min 3, max 3, limit 3.
     */
    private void setPoolSize(int minSpareThreads, int maxSpareThreads, int maxThreads) {                    //设置线程池大小
        if (maxThreads <= 0) {
            maxThreads = MAX_THREADS;
        }

        if (minSpareThreads < 0) {
            minSpareThreads = 0;
        } else if (minSpareThreads > maxThreads) {
            minSpareThreads = maxThreads;
        }

        if (maxSpareThreads < minSpareThreads) {
            maxSpareThreads = minSpareThreads;
        } else if (maxSpareThreads > maxThreads) {
            maxSpareThreads = maxThreads;
        }

        lock.lock();
        this.minSpareThreads = minSpareThreads;
        // Until maxSpareThreads is set explicitly, a finite maxThreads also becomes the spare
        // limit. With maxThreads 50, up to 50 idle threads stay for the full idleTimeout instead
        // of the default 20.
        if (!maxSpareThreadsSet && maxThreads != MAX_THREADS) {
            this.maxSpareThreads = maxThreads;
        } else {
            this.maxSpareThreads = maxSpareThreads;
        }
        this.maxThreads = maxThreads;
        lock.unlock();
    }

    /**
     * Returns the maximum number of requests that are waiting for
     * threads from the pool.
     *
     * @return  The maximum number of requests in this thread pool.
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Sets the maximum number of requests that are waiting for
     * threads from the pool.
     *
     * @param  maxQueueSize  The new value of max number of requests.
     */
    public void setMaxQueueSize(int maxQueueSize) {
        if (maxQueueSize <= 0) {
            maxQueueSize = MAX_QUEUE_SIZE;
        }

        lock.lock();
        this.maxQueueSize = maxQueueSize;
        lock.unlock();
    }

    /**
     * Sets whether threads in this pool should be daemon threads or not.
     *
     * @param daemon  new value of the <code>daemon</code> flag
     *
     * @see Thread#setDaemon(boolean)
     */
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    /**
     * Determines whether threads in this pool are daemon threads.
     *
     * @return  <code>true</code> if threads in this pool are daemon threads;
     *          <code>false</code> otherwise.
     *
     * @see Thread#isDaemon()
     */
    public boolean isDaemon() {
        return daemon;
    }

    /**
     * Sets the priority of worker threads in this pool.
     *
     * @param  priority  The new priority for worker threads.
     * @exception  IllegalArgumentException
     *            If priority is less than {@link Thread#MIN_PRIORITY} or
     *            greater than {@link Thread#MAX_PRIORITY}.
     */
    public void setPriority(int priority) {
        if (priority >= Thread.MIN_PRIORITY &&
             priority <= Thread.MAX_PRIORITY) {
            this.priority = priority;
        } else {
            throw new IllegalArgumentException("priority");
        }
    }

    /**
     * Returns the priority of the threads in this pool.
     *
     * @return  The thread priority in this pool.
     */
    public int getPriority() {
        return priority;
    }

    public int getCreateCount() {
        return createCount;
    }

    public int getDestroyCount() {
        return destroyCount;
    }

    public int getCurrentThreadCount() {
        return threadCount;
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public int getAvailableThreadCount() {
        return availableCount;
    }

    public int getMaxAvailableThreadCount() {
        return maxAvailableCount;
    }

    public int getBusyThreadCount() {
        return busyCount;
    }

    public int getMaxBusyThreadCount() {
        return maxBusyCount;
    }

    public int getWorksInQueue() {
        return workQueue.size();
    }

    public int getMaxWorksInQueue() {
        return maxWorksInQueue;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public long getTotalProcessedTime() {
        return totalTimeTaken;
    }

    public long getMinProcessedTime() {
        long time = minTimeTaken;
        return (time == Long.MAX_VALUE) ? 0 : time;
    }

    public long getMaxProcessedTime() {
        return maxTimeTaken;
    }

    public long getAverageProcessedTime() {
        lock.lock();
        try {
            // Integer division truncates, so totals of 10 ms over 4 works average to 2.
            return (processedCount == 0) ? 0 : totalTimeTaken/processedCount;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock gives one consistent snapshot across all statistics. The raw minTimeTaken is passed
     * here, so it is Long.MAX_VALUE before any work completes.
     */
    public ThreadPoolStats getStats() {
        lock.lock();
        try {
            BoundedRangeStatistic poolSizeStat =
                new BoundedRangeStatisticImpl("PoolSize", "",
                    "The size of the thread pool",
                    0, maxThreads, 0, maxThreadCount, threadCount);

            BoundedRangeStatistic freePoolSizeStat =
                new BoundedRangeStatisticImpl("FreePoolSize", "",
                    "The number of free threads in the pool",
                    minSpareThreads, maxSpareThreads, 0, maxAvailableCount, availableCount);

            BoundedRangeStatistic queueSizeStat =
                new BoundedRangeStatisticImpl("QueueSize", "",
                    "The number work items in the work queue",
                    0, maxQueueSize, 0, maxWorksInQueue, workQueue.size());

            CountStatistic createCountStat =
                new CountStatisticImpl("CreateCount", "",
                    "The thread creation count", createCount);

            CountStatistic destroyCountStat =
                new CountStatisticImpl("DestroyCount", "",
                    "The thread destroy count", destroyCount);

            RangeStatistic busyCountStat =
                new RangeStatisticImpl("BusyCount", "",
                    "The number of threads that busy on work",
                    0, maxBusyCount, busyCount);

            TimeStatistic processedTimeStat =
                new TimeStatisticImpl("ProcessedTime", "",
                    "The time taken to process a work",
                    processedCount, minTimeTaken, maxTimeTaken, totalTimeTaken);

            return new ThreadPoolStats(
                    poolSizeStat,
                    freePoolSizeStat,
                    queueSizeStat,
                    createCountStat,
                    destroyCountStat,
                    busyCountStat, processedTimeStat);
        } finally {
            lock.unlock();
        }
    }

    private static final String[] statItemNames = new String[]{
        "CreateCount", "DestroyCount", "MinSpareThreads",
        "MaxSpareThreads", "MaxThreads",
        "CurrentThreadCount", "MaxThreadCount",
        "AvailableThreadCount", "MaxAvailableThreadCount",
        "BusyThreadCount", "MaxBusyThreadCount",
        "MaxQueueSize", "WorksInQueue", "MaxWorksInQueue",
        "ProcessedCount", "TotalProcessedTime",
        "MinProcessedTime", "MaxProcessedTime", "AverageProcessedTime"
    };

    private static final CompositeType statCompositeType;

    static {
        try {
            // Every item is exported as LONG, including the int counters, so each value below must
            // be boxed as Long in statItemNames order.
            OpenType<?>[] statItemTypes = new OpenType[statItemNames.length];
            // Initialize all statItemTypes to SimpleType.LONG
            for (int i=0; i<statItemTypes.length; i++) {
                statItemTypes[i] = SimpleType.LONG;
            }
            statCompositeType =
                new CompositeType("ThreadPoolStats",
                                  "Thread pool statistics",
                                  statItemNames, statItemNames,
                                  statItemTypes);
        } catch (OpenDataException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public CompositeData getStatsData() {
        Object[] statItemValues;
        lock.lock();
        try {
            statItemValues = new Object[] {
                // long createCount;
                new Long(getCreateCount()),

                // long destroyCount;
                new Long(getDestroyCount()),

                // long minSpareThreads;
                new Long(getMinSpareThreads()),

                // long maxSpareThreads;
                new Long(getMaxSpareThreads()),

                // long maxThreads;
                new Long(getMaxThreads()),

                // long currentThreadCount;
                new Long(getCurrentThreadCount()),

                // long maxThreadCount;
                new Long(getMaxThreadCount()),

                // long availableThreadCount;
                new Long(getAvailableThreadCount()),

                // long maxAvailableThreadCount;
                new Long(getMaxAvailableThreadCount()),

                // long busyThreadCount;
                new Long(getBusyThreadCount()),

                // long maxBusyThreadCount;
                new Long(getMaxBusyThreadCount()),

                // long maxQueueSize;
                new Long(getMaxQueueSize()),

                // long worksInQueue;
                new Long(getWorksInQueue()),

                // long maxWorksInQueue;
                new Long(getMaxWorksInQueue()),

                // long processedCount;
                new Long(getProcessedCount()),

                // long totalTimeTaken
                new Long(getTotalProcessedTime()),

                // long minTimeTaken
                new Long(getMinProcessedTime()),

                // long maxTimeTaken
                new Long(getMaxProcessedTime()),

                // long averageTimeTaken
                new Long(getAverageProcessedTime())
            };
            // The value array must stay in the same order and length as statItemNames, or
            // CompositeDataSupport rejects it.
            assert statItemValues.length == statItemNames.length;
        } finally {
            lock.unlock();
        }
        try {
            return new CompositeDataSupport(statCompositeType,
                                            statItemNames,
                                            statItemValues);
        } catch (OpenDataException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void start() {
        lock.lock();
        running = true;
        lock.unlock();
    }

    public void stop() {
        lock.lock();
        if (running) {
            running = false;
            // Wakes blocked submitters and idle workers so they see running == false and return.
            notFull.signalAll();
            notEmpty.signalAll();
        }
        // Queued work that has not started is dropped, not run.
        workQueue.clear();
        if (getCurrentThreadCount() != 0) {
            try {
                // Waits at most 3 seconds for the last worker to end; threads still busy after
                // that keep running. The await releases the lock so that threadTerminated can
                // acquire it and signal.
                threadPoolTerminated.await(3, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // Ignore
            }
        }
        lock.unlock();
    }

    public void run(Runnable work) {
        // Wait forever to put it into the queue
        run(work, Long.MAX_VALUE);
    }

    /**
     * Returns true once work is handed to a new thread or queued. It returns false on timeout, on
     * interrupt, when the queue is full and timeout is 0, or when the pool is stopped.
     * Long.MAX_VALUE waits effectively forever.
     */
    public boolean run(Runnable work, long timeout) {                        //运行
        long startTime = System.currentTimeMillis();

        lock.lock();
        try {
            while (running) {
                // A new thread is created only when idle threads cannot cover the queued works
                // plus this one. For example, 2 idle threads with 2 queued works triggers
                // creation.
                if (availableCount <= workQueue.size()) {
                    // There are not enough free threads, we have to create
                    // new one to process the work
                    Thread thread = createWorkerThread(work);
                    if (thread != null) {
                        // The new thread counts as busy from the start, because it runs its first
                        // work directly and never goes through getWork.
                        if (++busyCount > maxBusyCount) {
                            maxBusyCount = busyCount;
                        }
                        thread.start();
                        return true;
                    }
                }

                // If there was enough free thread in the pool, or cannot
                // create new thread, put the work into the queue.
                // if the queue is not full we will put the
                // work into the queue.
                if (workQueue.size() < maxQueueSize) {
                    workQueue.addLast(work);
                    if (workQueue.size() > maxWorksInQueue) {
                        maxWorksInQueue = workQueue.size();//记录等待队列的最大长度
                    }
                    notEmpty.signal();//唤醒非空条件等待的线程
                    return true;
                }

                // queue is full, check if timeout is zero
                if (timeout == 0) {
                    return false;
                }

                // queue is full, we will have to wait for not full
                // condition or timeout reaches
                queueWaiters++;
                try {
                    // The remaining wait is measured from the first attempt, so repeated wake-ups
                    // do not extend the total timeout.
                    long waitTime = timeout -
                        (System.currentTimeMillis()-startTime);
                    if (waitTime <= 0) {
                        return false;
                    }
                    notFull.await(waitTime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    // An interrupted submitter gives up and reports failure.
                    return false;
                } finally {
                    queueWaiters--;
                }
            }
        } finally {
            lock.unlock();
        }

        return false;
    }
    //创建工作线程
    private Thread createWorkerThread(Runnable work) {
        WorkerThread thread;
        lock.lock();
        try {
            // The maxThreads check and the threadCount increment happen under one lock, so
            // concurrent run calls cannot exceed the limit.
            if (threadCount >= maxThreads) {
                return null;
            }
            String name = this.name + "-" + (++nextWorkerId);
            thread = new WorkerThread(group, name, work);

            // Increment the creation count
            createCount++;
            if (++threadCount >= maxThreadCount) {
                maxThreadCount = threadCount;
            }
        } finally {
            lock.unlock();
        }

        // Try to set the new thread as daemon/priority thread before return
        try {
            thread.setDaemon(daemon);
            thread.setPriority(priority);
        } catch (Exception ex) {}

        allThreads.put(thread, thread);//将线程加入到线程map中，管理所有的线程

        return thread;
    }

    // Get a work from the work queue, the wait will be longer according to
    // the idle time of this worker thread.
    Runnable getWork() {                                                //获取工作
        // A null return tells the calling worker to exit. Idle time is measured from entry and
        // checked after each wake-up.
        long start = System.currentTimeMillis();
        long timedOut = 0;

        lock.lock();
        try {
            while (running) {
                if (workQueue.size() != 0) {
                    Runnable work = workQueue.removeFirst();
                    // Freeing a queue slot wakes one submitter blocked on a full queue.
                    if (queueWaiters > 0) {
                        notFull.signal();
                    }
                    if (++busyCount >= maxBusyCount) {
                        maxBusyCount = busyCount;
                    }
                    return work;
                }

                // If we have not received work, and our idle time is
                // greater than the desired spare threads idle time, but
                // our current active number of threads is smaller than the
                // configured active threads, then this worker thread will
                // wait for more work to come.
                if (timedOut >= idleTimeout) {
                    // Once idle for idleTimeout, a thread exits unless it is needed to keep
                    // minSpareThreads idle threads.
                    if (availableCount >= minSpareThreads) {
                        return null;
                    }
                } else {
                    // Before idleTimeout, a thread may still exit after minIdleTimeout when enough
                    // spares are already idle.
                    if (availableCount >= maxSpareThreads && timedOut >= minIdleTimeout) {
                        return null;
                    }
                }
                // Keep this thread as a spare one waiting for more work.
                if (++availableCount > maxAvailableCount) {
                    maxAvailableCount = availableCount;
                }
                try {
                    // Wait for work to come
                    notEmpty.await(availableCount>maxSpareThreads ?
                                   minIdleTimeout : idleTimeout,
                                   TimeUnit.MILLISECONDS);
                    timedOut = System.currentTimeMillis() - start;
                } catch (InterruptedException ex) {
                    // Interrupted while waiting; quit if there is no work left
                    if (workQueue.isEmpty()) {
                        return null;
                    }
                } finally {
                    // Always undoes the increment above, even if await throws.
                    availableCount--;
                }
            }
        } finally {
            lock.unlock();
        }

        return null;
    }

    void workCompleted(long timeTaken) {
        lock.lock();
        busyCount--;
        processedCount++;
        if (timeTaken > maxTimeTaken) {
            maxTimeTaken = timeTaken;
        }
        if (timeTaken < minTimeTaken) {
            minTimeTaken = timeTaken;
        }
        totalTimeTaken += timeTaken;
        lock.unlock();
    }

    void threadTerminated(WorkerThread worker) {
        lock.lock();
        destroyCount++;
        threadCount--;
        // Wakes stop() when the last worker of a stopped pool ends.
        if (!running && threadCount == 0) {
            threadPoolTerminated.signal();
        }
        lock.unlock();

        allThreads.remove(worker);
    }

    class WorkerThread extends Thread {
        private String idlename;
        private String workname;
        private Runnable firstWork;

        WorkerThread(ThreadGroup group, String name, Runnable firstWork) {
            super(group, name);
            this.idlename = "Idle " + name + "-" + this.getId();
            this.workname = "Running " + name + "-" + this.getId();
            this.firstWork = firstWork;//第一个要跑的任务
        }

        public void run() {                                                    //线程运行
            try {
                Runnable work = firstWork;
                firstWork = null;
                setName(idlename);

                // Runs firstWork first, then pulls from the queue until getWork returns null.
                while ((work != null) || (work = getWork()) != null) {
                    ClassLoader tccl =
                        Thread.currentThread().getContextClassLoader();
                    try {                                                    //线程运行
                        long start = System.currentTimeMillis();
                        setName(workname);
                        try {
                            // Must be set before each work runs so ThreadPoolHelper sees this
                            // thread as freshly assigned.
                            ThreadPoolHelper.threadIsNew.set(true);
                            StuckTracerService.beforeTaskExecute(this, work);
                            work.run();
                        } catch (Throwable ex) {
                            // Just ignore any exceptions.
                        }
                        StuckTracerService.afterTaskExecute(getId());
                        setName(idlename);
                        long end = System.currentTimeMillis();
                        workCompleted(end-start);
                        work = null;
                    } finally {
                        // Restores the context class loader and clears thread locals after each
                        // work, so nothing leaks into the next work on this thread.
                        Thread.currentThread().setContextClassLoader(tccl);
                        ThreadLocalCleaner.cleanCurrentThread();
                    }
                }
            } finally {
                // Always runs, so threadCount stays correct even if the loop ends by an Error
                // outside the task.
                threadTerminated(this);
            }
        }
    }
}
