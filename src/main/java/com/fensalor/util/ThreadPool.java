/*
 * Defines a named thread pool with sizing and thread settings, counters read one by one or as a
 * bundle, a start/stop lifecycle and work submission.
 */
package com.fensalor.util;

import javax.management.openmbean.CompositeData;

/**
 * Thread pool.
 */
public interface ThreadPool {

	/**
	 * A special value meaning forever.
	 */
	int FOR_EVER = -1;

	String getName();

	long getIdleTimeout();
	void  setIdleTimeout(long timeout);

	int  getMinSpareThreads();
	void setMinSpareThreads(int minSpareThreads);

	int  getMaxSpareThreads();
	void setMaxSpareThreads(int maxSpareThreads);

	int  getMaxThreads();
	void setMaxThreads(int maxThreads);

	int  getMaxQueueSize();
	/**
	 * The parameter is the queue capacity; in TThreadPoolImpl it takes effect at the next start().
	 */
	void setMaxQueueSize(int maxWorksInQueue);

    boolean isDaemon();
    void setDaemon(boolean daemon);
    
    int  getPriority();
    void setPriority(int priority);

    // -------------------------------------------------------------------------
    //
    // Statistics
    //

    int  getCreateCount();
    /**
     * TThreadPoolImpl returns -1 here and for other figures it does not track.
     */
    int  getDestroyCount();
    int  getCurrentThreadCount();
    int  getMaxThreadCount();
    int  getAvailableThreadCount();
    int  getMaxAvailableThreadCount();
    int  getBusyThreadCount();
    int  getMaxBusyThreadCount();
    int  getWorksInQueue();
    int  getMaxWorksInQueue();
    long getProcessedCount();
    long getTotalProcessedTime();
    long getMinProcessedTime();
    long getMaxProcessedTime();
    long getAverageProcessedTime();

    ThreadPoolStats getStats();
    CompositeData getStatsData();

    // -------------------------------------------------------------------------
    //
    // @public
    //

    void start();

    void stop();
    
    void run(Runnable work);
    /**
     * In TThreadPoolImpl the timeout is in milliseconds, and false means the work was rejected and
     * logged.
     */
    boolean run(Runnable work, long timeout);

}
