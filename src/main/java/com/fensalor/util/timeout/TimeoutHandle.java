package com.fensalor.util.timeout;

/**
 * TimeoutHandle 接口表示一个超时处理句柄，可以用该句柄管理对应的超时事件监听器。
 */
public interface TimeoutHandle {

	/**
	 * 返回源对象。即在创建超时处理器时传入连接监听器的源对象。
	 */
	public Object getSource();

	/**
	 * 返回连接监听器。
	 */
	public TimeoutListener getListener();

	/**
	 * 调用本方法，可以进入忙状态，在忙状态下，该超时句柄将不会发生超时。
	 * 可以多次调用本方法，多次调用后，对应多次调用 leaveBusy() 才回脱离忙状态。
	 * 在忙状态下，reset() 不会有任何作用。
	 */
	public void enterBusy();

	/**
	 * 调用本方法，可以离开忙状态，只有离开忙状态后，超时管理器才会对该超时句柄进行超时处理。
	 * 对应于 enterBusy() 方法，多次调用 enterBusy() 后，只有调用相同次数的 leaveBusy() 之后才会该超时句柄才回真正离开忙状态。
	 * 每当进入超时监测队列时，该超时句柄都会被重设。
	 */
	public void leaveBusy();

	/**
	 * 重设本超时句柄。调用本方法可以重新开始一次超时等待。只有在该超时句柄已经处于空闲的时候才会有作用。
	 */
	public void reset();

	/**
	 * 关闭连接。等同于 setTimeoutInterval(0) 。
	 */
	public void close();

	/**
	 * 返回空闲/繁忙状态。如果超时句柄不处于空闲状态，返回 0 ，即真的空闲时间，否则返回自进入空闲状态
	 * 产生迄今为止的毫秒数。一般用于超时监听器的调用代码。
	 */
	public long getIdleTime();

	/**
	 * 返回该超时句柄的超时发生间隔时间，即经历多长时间将会自动发生超时事件（空闲的时候）。
	 */
	public long getTimeoutInterval();

	/**
	 * 返回是否超时状态。
	 */
	public boolean isTimeout();

	/**
	 * 设置超时发生间隔时间。调用本方法可以改变该超时句柄的超时时间。
	 */
	public void setTimeoutInterval(long interval);
}
