/*
 * Per-thread flag whose value is true in any thread that has not set it.
 */
package com.fensalor.util;

public class ThreadPoolHelper {

	/**
	 * 标记当前线程是否为新线程, 初始值为 true.
	 */
	public static ThreadLocal<Boolean> threadIsNew  = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};

}
