/*
 * Adapts a product thread pool to the Sun ORB's ThreadPool and WorkQueue interfaces, with one
 * object serving as both the pool and its only queue. Thread counts, timings and names are read
 * from the wrapped pool. addWork stamps the enqueue time and hands the work to that pool through a
 * Runnable adapter.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.orbutil.threadpool.NoSuchWorkQueueException;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPool;
import com.sun.corba.se.spi.orbutil.threadpool.Work;
import com.sun.corba.se.spi.orbutil.threadpool.WorkQueue;

import java.io.IOException;

/**
 * Fensalor ThreadPool implementation for the JDK.
 */
public class ThreadPoolImpl implements ThreadPool, WorkQueue
{
    /** Fensalor ThreadPool. */
    private com.fensalor.util.ThreadPool threadPool;

    /**
     * Construct a ThreadPoolImpl object.
     */
    public ThreadPoolImpl(com.fensalor.util.ThreadPool threadPool)
    {
        this.threadPool = threadPool;
    }

    public WorkQueue getAnyWorkQueue()
    {
        return this;
    }

    public WorkQueue getWorkQueue(int queueId)
         throws NoSuchWorkQueueException
    {
        // Only queue id 0 exists; any other id throws.
        if (queueId != 0) {
            throw new NoSuchWorkQueueException();
        }
        return this;
    }

    public int numberOfWorkQueues()
    {
        return 1;
    }

    public int minimumNumberOfThreads()
    {
        // A minimum of 0 threads is always reported.
        return 0;
    }

    public int maximumNumberOfThreads()
    {
        return threadPool.getMaxThreads();
    }

    public long idleTimeoutForThreads()
    {
        return threadPool.getIdleTimeout();
    }

    public int currentNumberOfThreads()
    {
        return threadPool.getCurrentThreadCount();
    }

    public int numberOfAvailableThreads()
    {
        return threadPool.getAvailableThreadCount();
    }

    public int numberOfBusyThreads()
    {
        return threadPool.getBusyThreadCount();
    }

    public long currentProcessedCount()
    {
        return threadPool.getProcessedCount();
    }

    public long averageWorkCompletionTime()
    {
        return threadPool.getAverageProcessedTime();
    }

    public String getName()
    {
        return threadPool.getName();
    }

    public void addWork(Work work)
    {
        // The enqueue time is stamped before submission, so it reflects when the work entered the
        // pool.
        work.setEnqueueTime(System.currentTimeMillis());
        threadPool.run(new WorkAdapter(work));
    }

    public long totalWorkItemsAdded()
    {
        return threadPool.getProcessedCount();
    }

    public int workItemsInQueue()
    {
        return threadPool.getWorksInQueue();
    }

    public long averageTimeInQueue()
    {
        return 0;
    }

    public void setThreadPool(ThreadPool threadPool)
    {
    }

    public ThreadPool getThreadPool()
    {
        // This object is its own pool, which matches getAnyWorkQueue and getWorkQueue returning
        // this.
        return this;
    }

    /**
     * Lets the wrapped pool, which takes Runnables, run ORB Work items.
     */
    private static class WorkAdapter implements Runnable
    {
        private Work work;

        WorkAdapter(Work work)
        {
            this.work = work;
        }

        public void run()
        {
            // Exceptions from doWork are not caught here and pass to the wrapped pool's thread.
            work.doWork();
        }
    }

    public void close() throws IOException
    {
        // Closing is not supported; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
