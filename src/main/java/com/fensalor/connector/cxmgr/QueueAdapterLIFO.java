/*
 * LIFO adapter over a LinkedBlockingDeque used as a stack: offer pushes at the head and getFirst
 * pops the head, so borrowers reuse the most recently returned resource. getLast takes from the
 * tail, where the longest-unused resource sits.
 */
package com.fensalor.connector.cxmgr;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 这是先进后出队列适配器
 */
public class QueueAdapterLIFO<T> extends QueueAdapter<T>{
	//池的可用的资源链接
	private BlockingDeque<T> idleQueue=new LinkedBlockingDeque<T>();
	/**
	 * 添加到队头
	 */
	public boolean offer(T handler) {
		return idleQueue.offerFirst(handler);
	}
	/**
	 * 获取队头
	 */
	public T getFirst() {
		return idleQueue.pollFirst();
	}

	public T getFirst(long timeout, TimeUnit unit) throws InterruptedException{
		return idleQueue.pollFirst(timeout, unit);
	}

	/**
	 * 获取队尾
	 */
	public T getLast() {
		return idleQueue.pollLast();
	}

	@Override
	public Iterator<T> iterator() {
		return idleQueue.iterator();
	}
	@Override
	public int size() {
		return idleQueue.size();
	}
}
