package com.fensalor.util.timeout;

/**
 * TimeoutListener 接口定义了一个连接超时时发生的行为。当某个对象（源）在一定时间内（timeoutInterval）
 * 未发生任何动作时，超时监测器会在该超时间隔到期时调用该接口的 onTimeout() 方法。
 * 你应当将该对象关闭，这样可以防止一个对象无限锁住资源。
 */
public interface TimeoutListener {
	/**
	 * 表示连接超时。
	 */
	public void onTimeout(TimeoutHandle c);
}
