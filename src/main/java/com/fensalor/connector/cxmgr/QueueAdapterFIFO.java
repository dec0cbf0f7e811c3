/*
 * FIFO adapter over a LinkedBlockingQueue: offer appends at the tail and getFirst polls the head,
 * so borrowers get the resource returned earliest. getLast also polls the head, so the reaper's
 * passes take resources in that same order, and offered-back ones go to the tail.
 */
package com.fensalor.connector.cxmgr;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * 这是先进先出队列适配器
 */
public class QueueAdapterFIFO<T> extends QueueAdapter<T> {
	//池的可用的资源链接
    private BlockingQueue<T> idleQueue=new LinkedBlockingQueue<T>();

	@Override
	public boolean offer(T handler) {
		return idleQueue.offer(handler);
	}

	@Override
	public T getFirst() {
		return idleQueue.poll();
	}

	@Override
	public T getFirst(long timeout, TimeUnit unit) throws InterruptedException{
		return idleQueue.poll(timeout, unit);
	}
	@Override
	public T getLast() {
		return idleQueue.poll();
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
