/*
 * Chooses the idle-queue order for the pool once, when the class loads, from the
 * fensalor.pool.idleQueue.FIFO property. parseBoolean makes any value other than a
 * case-insensitive "true" select LIFO, and an unset property selects FIFO.
 */
package com.fensalor.connector.cxmgr;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public abstract class QueueAdapter<T>{
	private static String fifostr=System.getProperty("fensalor.pool.idleQueue.FIFO", "true");
	//未设置时默认FIFO
	private static boolean FIFO=Boolean.parseBoolean(fifostr);
	/**
	 * 按配置返回FIFO或LIFO队列适配器
	 */
	public static <K> QueueAdapter<K> getQueueAdapter() {
		if (FIFO) {
			return new QueueAdapterFIFO<K>();
		}else{
			return new QueueAdapterLIFO<K>();
		}
	}
	abstract boolean offer(T handler);
	abstract T getFirst();
	abstract T getFirst(long timeout, TimeUnit unit) throws InterruptedException;
	abstract  T getLast();
	abstract Iterator<T> iterator();
	abstract int size();
}
