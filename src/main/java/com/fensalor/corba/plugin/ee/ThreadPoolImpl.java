/*
 * Lets the ORB's thread-pool interface run on a com.fensalor.util.ThreadPool. Sizing and
 * statistics queries pass straight through to the wrapped pool. Work items are wrapped as
 * Runnables and handed to the pool's run method. Because the same object is both pool and queue,
 * queue lookups and getThreadPool return this.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orbutil.threadpool.NoSuchWorkQueueException;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool;
import com.fensalor.corba.ee.spi.orbutil.threadpool.Work;
import com.fensalor.corba.ee.spi.orbutil.threadpool.WorkQueue;

/**
 * Adapts one com.fensalor.util.ThreadPool to serve as both the ORB's thread pool and its only work
 * queue.
 */
public class ThreadPoolImpl 
    implements ThreadPool, com.fensalor.corba.ee.spi.orbutil.threadpool.WorkQueue
{
    /**
     * Shared with no other adapter here; ThreadPoolManagerImpl creates exactly one ThreadPoolImpl
     * per manager.
     */
    private com.fensalor.util.ThreadPool threadPool;

    public ThreadPoolImpl(com.fensalor.util.ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public WorkQueue getAnyWorkQueue() {
        return this;
    }

    public WorkQueue getWorkQueue(int queueId)
        throws NoSuchWorkQueueException
    {
        // Only queue id 0 exists, matching numberOfWorkQueues returning 1; any other id throws
        // NoSuchWorkQueueException.
        if (queueId != 0)
            throw new NoSuchWorkQueueException();
        return this;
    }

    public int numberOfWorkQueues() {
        return 1;
    }

    public int minimumNumberOfThreads() {
        return 0;
    }

    public int maximumNumberOfThreads() {
        return threadPool.getMaxThreads();
    }

    public long idleTimeoutForThreads() {
        return threadPool.getIdleTimeout();
    }

    public int currentNumberOfThreads() {
        return threadPool.getCurrentThreadCount();
    }

    public int numberOfAvailableThreads() {
        return threadPool.getAvailableThreadCount();
    }

    public int numberOfBusyThreads() {
        return threadPool.getBusyThreadCount();
    }

    public long currentProcessedCount() {
        return threadPool.getProcessedCount();
    }

    public long averageWorkCompletionTime() {
        return threadPool.getAverageProcessedTime();
    }

    public String getName() {
        return threadPool.getName();
    }

    public void addWork(Work work) {
        // The enqueue time is stamped before handoff, so it records when the ORB submitted the
        // work rather than when a pool thread picked it up.
        work.setEnqueueTime(System.currentTimeMillis());
        threadPool.run(new WorkAdapter(work));
    }

    public long totalWorkItemsAdded() {
        return threadPool.getProcessedCount();
    }

    public int workItemsInQueue() {
        return threadPool.getWorksInQueue();
    }

    public long averageTimeInQueue() {
        return 0;
    }

    public void setThreadPool(ThreadPool pool) {
    }

    public ThreadPool getThreadPool() {
        return this;
    }

    /**
     * Bridges the ORB's Work to Runnable so the util pool can run it; doWork executes on a pool
     * thread.
     */
    private static class WorkAdapter implements Runnable {
        private Work work;

        WorkAdapter(Work work) {
            this.work = work;
        }

        public void run() {
            work.doWork();
        }
    }
}
