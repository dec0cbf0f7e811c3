package com.fensalor.util;

import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;

import java.lang.reflect.Constructor;

/**
 * 创建 {@link ThreadPool}
 */
public class ThreadPoolFactory {
	
	private static Logger logger = Logger.getLogger(ThreadPoolFactory.class.getName());
	
	/*
	 * 根据 VMOptions.getThreadPoolImpl() 准备 ThreadPool
	 */
	public static ThreadPool newThreadPool(String name) {
		// An empty or missing class name selects the built-in TThreadPoolImpl.
		String threadPoolImpl = VMOptions.getThreadPoolImpl();
		if (threadPoolImpl == null || threadPoolImpl.isEmpty()) {
			return new TThreadPoolImpl(name);
		}
		
		try {
			Class<?> clazz = Class.forName(threadPoolImpl);
			// A custom implementation must have a public constructor that takes a single String,
			// the pool name.
			Constructor<?> constructor = clazz.getConstructor(new Class[] {String.class});
			// abstract class cannot be loaded, here will throw InstantiationException.
			return (ThreadPool) constructor.newInstance(name);
		} catch (Exception e) {
			// Any loading or construction failure, including a class that is not a ThreadPool,
			// falls back to the default rather than propagating.
			logger.info("error when loading thread pool, use default implementation instead: ", e);
			return new TThreadPoolImpl(name);
		}
	}

    /**
     * 使用名字 "default" 创建线程池, 名字是用于创建线程时的线程名编号.
     *
     * @return default thread pool implementation.
     */
    public static ThreadPool newThreadPool() {
    	return newThreadPool("default");
    }
	
	
	/**
	 * @param name Name of thread pool.
	 * @param minSpareThreads Minimum number of spare threads in this pool.
	 * @param maxSpareThreads Maximum number of spare threads.
	 * @param maxThreads Maximum number of threads in this pool.
	 * @return default thread pool implementation.
	 */
	public static ThreadPool newThreadPool(String name, int minSpareThreads, int maxSpareThreads, int maxThreads) {
	    ThreadPool tp=newThreadPool(name);
        // The minimum is set before the maximum, so a minimum above the current maximum reaches
        // the executor only if the pool is already running. Here it is not yet running.
        tp.setMinSpareThreads(minSpareThreads);
        tp.setMaxSpareThreads(maxSpareThreads);
        tp.setMaxThreads(maxThreads);
        return tp;
    }
	

	
	private ThreadPoolFactory() {}
}
