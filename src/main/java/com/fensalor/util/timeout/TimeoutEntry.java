/*
 * Tracks how long one source has been idle and links it into the manager's queue for its interval.
 * It is queued only while idle (references zero) with a positive interval: enterBusy unlinks it,
 * and leaveBusy, reset and setTimeoutInterval append it at the tail with a fresh idleStartTime and
 * pull the manager's next check earlier. The manager's one lock guards all fields.
 */
package com.fensalor.util.timeout;

public class TimeoutEntry implements TimeoutHandle {
    /**
     * Self-links mean the entry is in no list; inside a queue the ends use null instead, which is
     * what isFree tells apart.
     */
    TimeoutEntry prev = this;
    TimeoutEntry next = this;

    final Object        source;
    final TimeoutListener l;
    long                timeoutInterval;
    long                idleStartTime;
    int                 references;
    final TimeoutManager manager;

	/**
	 * Kept while busy so leaveBusy knows where to reappend; null when the interval is zero.
	 */
	TimeoutQueue        queue = null;

	TimeoutEntry(TimeoutManager manager, Object source, TimeoutListener l) {
		this.manager = manager;
		this.source = source;
		this.l = l;
		this.timeoutInterval = 0;
		this.idleStartTime = 0;
		this.references = 0;
	}

	void lock() {
		manager.lock();
	}

	void unlock() {
		manager.unlock();
	}

	boolean isFree() {
		return this.prev == this && this.next == this;
	}

	/**
	 * 获取超时处理句柄的监听器。
	 */
	public TimeoutListener getListener() {
		return l;
	}

	/**
	 * 获取超时处理句柄对应的源对象。
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * 调用本方法，可以进入忙状态，在忙状态下，该超时句柄将不会发生超时。
	 * 可以多次调用本方法，多次调用后，对应多次调用 leaveBusy() 才回脱离忙状态。
	 * 在忙状态下，reset() 不会有任何作用。
	 */
	public void enterBusy() {
		lock();
		try {
			// Only the step up from zero unlinks; at references 2 a further call just counts to 3.
			if (references++ == 0 && queue != null)
				queue.remove(this);
		} finally {
			unlock();
		}
	}

	/**
	 * 调用本方法，可以离开忙状态，只有离开忙状态后，超时管理器才会对该超时句柄进行超时处理。
	 * 对应于 enterBusy() 方法，多次调用 enterBusy() 后，只有调用相同次数的 leaveBusy() 之后才会该超时句柄才回真正离开忙状态。
	 * 每当进入超时监测队列时，该超时句柄都会被重设。
	 */
	public void leaveBusy() {
		lock();
		try {
			// After two enterBusy calls, the first leaveBusy only lowers the count to 1; the
			// second reaches 0, stamps the idle start and reappends.
			if (--references == 0) {
				idleStartTime = System.currentTimeMillis();

				if (queue != null) {
					queue.append(this);
					manager.updateTimeoutTime(idleStartTime + timeoutInterval);
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * 重设本超时句柄。调用本方法可以重新开始一次超时等待。
	 * 只有在该超时句柄已经处于空闲的时候才会有作用。
	 */
	public void reset() {
		lock();
		try {
			if (references == 0) {
				idleStartTime = System.currentTimeMillis();

				if (queue != null) {
					queue.removeAndAppend(this);
					manager.updateTimeoutTime(idleStartTime + timeoutInterval);
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * 返回空闲/繁忙状态。如果超时句柄不处于空闲状态，返回 0 ，即真的空闲时间，
	 * 否则返回自进入空闲状态产生迄今为止的毫秒数。一般用于超时监听器的调用代码。
	 */
	public long getIdleTime() {
		lock();
		try {
			if (references != 0)
				return 0;
			return System.currentTimeMillis() - idleStartTime;
		} finally {
			unlock();
		}
	}

	/**
	 * 返回该超时句柄的超时发生间隔时间，即经历多长时间将会自动发生超时事件（空闲的时候）。
	 */
	public long getTimeoutInterval() {
		return timeoutInterval;
	}

	public boolean isTimeout() {
		lock();
		try {
			if (references != 0 || timeoutInterval == 0L)
				return false;
			// With idleStartTime 1000 and interval 500, time 1500 is not yet a timeout but 1501
			// is.
			if (idleStartTime + timeoutInterval < System.currentTimeMillis())
				return true;
			return false;
		} finally {
			unlock();
		}
	}

	/**
	 * 关闭。同 <code>setTimeoutInterval(0)</code> 。
	 */
	public void close() {
		setTimeoutInterval(0L);
	}

	/**
	 * 找到合适的超时序列, 如果一个合适的超时序列已经存在, 只要简单地挂接上该序列
	 */
	public void setTimeoutInterval(long interval) {
		if (interval < 0)
			interval = 0;

		lock();
		try {
			if (this.timeoutInterval == interval)
				return;

			this.timeoutInterval = interval;

			// A busy entry is not linked, so only an idle one is removed; the old queue is dropped
			// either way because it belongs to the old interval.
			if (queue != null) {
				if (references == 0)
					queue.remove(this);
				queue = null;
			}

			if (references == 0)
				idleStartTime = System.currentTimeMillis();

			if (interval > 0) {
				queue = manager.getQueue(interval);
				if (references == 0) {
					queue.append(this);
					manager.updateTimeoutTime(idleStartTime + timeoutInterval);
				}
			}
		} finally {
			unlock();
		}
	}
}
