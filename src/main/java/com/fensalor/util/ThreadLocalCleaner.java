/*
 * Clears the calling thread's ThreadLocal and InheritableThreadLocal maps by nulling the two
 * matching Thread fields, which a static block finds once by reflection. The static block stores
 * both Field objects and their Unsafe offsets. cleanCurrentThread writes through Unsafe first and
 * falls back to Field.set; it reports false when it is disabled or when setup failed.
 */
package com.fensalor.util;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

/**
 * 清空Thread.threadlocals 和 Thread.inheritableThreadLocals
 *
 * 仅在系统属性 com.fensalor.thread.openThreadClean 为 true 时生效.
 * 优先使用Unsafe的方法来处理, 失败时退回到反射的方法.
 *
 */
public abstract class ThreadLocalCleaner {
	
    private static final Unsafe UNSAFE = Utils.getUnsafe();
    
    private static long offsetThreadLocals;
    
    private static long offsetInheritable;

	private static Field inheritableThreadLocals;
	private static Field threadLocals;
	static {
		// Under a security manager, setAccessible runs inside doPrivileged; otherwise both
		// branches do the same lookups.
		SecurityManager sm = System.getSecurityManager();
		try {
			if (sm != null) {
				inheritableThreadLocals = AccessController
						.doPrivileged(new PrivilegedExceptionAction<Field>() {
							public Field run() throws Exception {
								Field f = Thread.class
										.getDeclaredField("inheritableThreadLocals");
								f.setAccessible(true);
								return f;
							}
						});
				threadLocals = AccessController
						.doPrivileged(new PrivilegedExceptionAction<Field>() {
							public Field run() throws Exception {
								Field f = Thread.class
										.getDeclaredField("threadLocals");
								f.setAccessible(true);
								return f;
							}
						});
			    offsetThreadLocals = UNSAFE.objectFieldOffset(threadLocals);
			    offsetInheritable = UNSAFE.objectFieldOffset(inheritableThreadLocals);
			} else {
				inheritableThreadLocals = Thread.class
						.getDeclaredField("inheritableThreadLocals");
				inheritableThreadLocals.setAccessible(true);
				threadLocals = Thread.class.getDeclaredField("threadLocals");
				threadLocals.setAccessible(true);
			    offsetThreadLocals = UNSAFE.objectFieldOffset(threadLocals);
			    offsetInheritable = UNSAFE.objectFieldOffset(inheritableThreadLocals);
			}
		} catch (Exception e) {
			// Any failure, including a missing field on this JVM, nulls both fields, which makes
			// cleanCurrentThread return false.
			inheritableThreadLocals = null;
			threadLocals = null;
		}
	}
	
	public final static Field getInheritableThreadLocals() {
	    return inheritableThreadLocals;
	}
	
	public final static Field getThreadLocals() {
        return threadLocals;
    }
	
	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	private static boolean openThreadClean = Boolean.getBoolean("com.fensalor.thread.openThreadClean");
	

	public static boolean cleanCurrentThread() {
	    if ( ! openThreadClean ) return false;
		try {
			if (threadLocals == null || inheritableThreadLocals == null)
				return false;
			Thread ct = Thread.currentThread();
			try {
				// Nulling the fields drops the thread's whole maps; Thread creates new ones on the
				// next ThreadLocal use.
				UNSAFE.putObject(ct, offsetThreadLocals, null);
				UNSAFE.putObject(ct, offsetInheritable, null);
			} catch ( Throwable t ) {
				threadLocals.set(ct, null);
	            inheritableThreadLocals.set(ct, null);					
			}
            return true;
		} catch (Exception ignore) {
		}
		return false;
	}
	
}
