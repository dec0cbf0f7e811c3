/*
 * Expires idle timeout handles from one daemon thread. Entries wait in a FIFO queue per distinct
 * interval, so each queue's head is its oldest idle entry and expires first; queues are chained
 * through nextQueue and looked up in a map. One ReentrantLock guards every queue and entry, and
 * the thread wakes at least once a second or when shutdown signals.
 */
package com.fensalor.util.timeout;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TimeoutManager implements TimeoutService {
	/**
	 * 监测间隔时间
	 */
	final static long CHECK_INTERVAL = 1000; // 1 second.

	static TimeoutManager instance = new TimeoutManager();

	/**
	 * 获取超时管理器唯一的单实例
	 */
	public static TimeoutService getTimeoutService() {
		return instance;
	}

	final ReentrantLock monitor = new ReentrantLock();
	final Condition shutdown_cond = monitor.newCondition();
	final HashMap<Long, TimeoutQueue> map = new HashMap<Long, TimeoutQueue>();

	long nextTimeoutTime = Long.MAX_VALUE;
	TimeoutQueue queuesLink = null;
	Thread monitor_thread = null;

	static {
		// Runs after instance is assigned, so the monitor starts as soon as the class loads.
		instance.start();
	}

	void lock() {
		monitor.lock();
	}

	void unlock() {
		monitor.unlock();
	}

	/**
	 * 启动超时监控线程。必要时自动调用。
	 */
	public void start() {
		lock();
		try {
			// A live thread is kept; after shutdown the field is null, so a new thread starts
			// while the old one exits at its next check.
			if (monitor_thread != null && monitor_thread.isAlive())
				return;

			monitor_thread = new Thread("Timeout-Monitor") {
				public void run() {
					try {
						checkLoop();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			monitor_thread.setDaemon(true);
			monitor_thread.start();
		} finally {
			unlock();
		}
	}

	/**
	 * 关闭监控超时的线程。
	 */
	public void shutdown() {
		lock();
		try {
			monitor_thread = null;

			shutdown_cond.signalAll();
		} finally {
			unlock();
		}
	}

	void updateTimeoutTime(long timeoutTime) {
		lock();
		try {
			// Only moves the deadline earlier and sends no signal, so a sooner deadline is noticed
			// at the next wake within one second.
			if (nextTimeoutTime > timeoutTime)
				nextTimeoutTime = timeoutTime;
		} finally {
			unlock();
		}
	}

	void checkLoop() throws InterruptedException {
		while (monitor_thread == Thread.currentThread()) {
			checkTimeout();

			lock();
			try {
				// Waits in slices of CHECK_INTERVAL until the earliest known deadline passes or
				// this thread stops being current.
				while (monitor_thread == Thread.currentThread()
						&& nextTimeoutTime > System.currentTimeMillis())
					shutdown_cond.await(CHECK_INTERVAL, TimeUnit.MILLISECONDS);
			} finally {
				unlock();
			}
		}

		lock();
		try {
			if (monitor_thread == Thread.currentThread())
				monitor_thread = null;
		} finally {
			unlock();
		}
	}

	void checkTimeout() {
		TimeoutQueue queue;
		lock();
		try {
			// Reset so that the loop below lowers it again to the earliest head still in the
			// future.
			nextTimeoutTime = Long.MAX_VALUE;
			queue = queuesLink;
		} finally {
			unlock();
		}

		while (queue != null) {
			TimeoutEntry timeouted = null;
			lock();
			try {
				TimeoutEntry ent = queue.first;
				if (ent == null) {
					queue = queue.nextQueue;
					continue;
				}
				long tot = ent.idleStartTime + queue.timeoutInterval;
				// An expired head is removed and the same queue is checked again, so several
				// expired entries leave in one pass.
				if (tot < System.currentTimeMillis()) {
					timeouted = ent;
					queue.remove(ent);
				} else {
					if (tot < nextTimeoutTime)
						nextTimeoutTime = tot;
					queue = queue.nextQueue;
				}
			} finally {
				unlock();
			}
			// The listener runs without the lock, so other threads can use handles meanwhile; its
			// exceptions are printed and checking goes on.
			if (timeouted != null) {
				try {
					timeouted.getListener().onTimeout(timeouted);
				} catch (Exception ex) {
					// Ignore.
					ex.printStackTrace();
				}
			}
		}
	}

	TimeoutQueue getQueue(long interval) {
		assert interval > 0;
		lock();
		try {
			Long key = new Long(interval);
			TimeoutQueue queue = map.get(key);
			if (queue == null) {
				queue = new TimeoutQueue(interval);
				map.put(key, queue);

				// Queues are pushed at the front and never removed, so one stays for every
				// interval ever used.
				queue.nextQueue = queuesLink;
				queuesLink = queue;
			}
			return queue;
		} finally {
			unlock();
		}
	}

	/**
	 * 根据指定的来源对象和连接监听器建立超时处理句柄。调用本方法等同于调用 createTimeoutHandle(source, l)
	 * 然后再调用返回的超时处理句柄的 setTimeoutInterval(timeoutInterval) 方法。
	 */
	public TimeoutHandle createTimeoutHandle(final Object source,
			TimeoutListener l, long timeoutInterval) {
		TimeoutHandle handle = createTimeoutHandle(source, l);
		if (timeoutInterval > 0)
			handle.setTimeoutInterval(timeoutInterval);
		return handle;
	}

	/**
	 * 根据指定的来源对象和连接监听器建立超时处理句柄。
	 */
	public TimeoutHandle createTimeoutHandle(final Object source,
			TimeoutListener l) {
		if (l == null)
			throw new NullPointerException("null TimeoutListener.");

		return new TimeoutEntry(this, source, l);
	}

	public int idleSize() {
		lock();
		try {
			int count = 0;
			for (TimeoutQueue queue = queuesLink; queue != null; queue = queue.nextQueue)
				for (TimeoutEntry ent = queue.first; ent != null; ent = ent.next)
					count++;
			return count;
		} finally {
			unlock();
		}
	}
}
