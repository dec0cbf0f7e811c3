/*
 * Factory contract for timeout handles; TimeoutManager implements it and returns TimeoutEntry
 * objects watched by its monitor thread.
 */
package com.fensalor.util.timeout;

public interface TimeoutService {

	/**
	 * 根据指定的来源对象和连接监听器建立超时处理句柄。调用本方法等同于调用 createTimeoutHandle(source, l)
	 * 然后再调用返回的超时处理句柄的 setTimeoutInterval(timeoutInterval) 方法。
	 */
	TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l,
			long timeoutInterval);

	/**
	 * 根据指定的来源对象和连接监听器建立超时处理句柄。
	 */
	TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l);
}
