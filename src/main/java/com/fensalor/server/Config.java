/*
 * Holds process-wide server settings and shared services in static fields, set during startup and
 * read by the rest of the server. The service manager, transaction objects and home directory keep
 * their first value and ignore later calls, while other setters overwrite. Path helpers resolve
 * relative names against the server root or the home directory. The timer pool is built lazily on
 * first use, sized from a system property. Class loading tries Class.forName first and then the
 * MBean server's class loader repository, which is set only by setServiceManager.
 */
package com.fensalor.server;

import com.fensalor.service.ServiceManager;
import com.fensalor.util.TimerUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

public class Config {
	public static final PrintStream out = System.out;

	public static final PrintStream err = System.err;

	private static J2EEServer j2eeServer = null;

	private static File serverRoot = null;

	private static ServiceManager svcmgr = null;

	private static MBeanServer mbserver = null;

	private static ClassLoaderRepository repository = null;

	private static String fensalorHome = null;

	/**
	 * Volatile so that the unlocked first check in getTimer sees a fully assigned pool.
	 */
	private static volatile ScheduledExecutorService timer = null;

	private static String localHost = null;

	private static String domainName = null;

	private static TransactionManager txmgr = null;
    
    private static TransactionSynchronizationRegistry syncReg = null;

	private static UserTransaction usertx = null;

	/**
	 * Cached parsed pool size; null until getTimerPoolSize first runs.
	 */
	private static Integer timerPoolSize = null;

	private static final int DEFAULT_TIMER_POOL_SIZE = 5;

	private static LInfo linfo = null;

	private Config() {
	}


	static void setJ2EEServer(J2EEServer server) {
		j2eeServer = server;
	}

	public static J2EEServer getJ2EEServer() {
		return j2eeServer;
	}

	static void setLInfo(LInfo info) {
		linfo = info;
	}

	public static LInfo getLInfo() {
		return linfo;
	}

	/**
	 * A null root falls back to user.dir; unlike setFensalorHome, later calls replace the earlier
	 * root.
	 */
	public static void setServerRoot(String root) {
		if (root == null)
			root = System.getProperty("user.dir");
		serverRoot = new File(root);
	}

	public static void setFensalorHome(String home) {
		// Set once: later calls are ignored, and the first value is mirrored into the
		// com.fensalor.home system property.
		if (fensalorHome == null) {
			if (home == null) {
				fensalorHome = System.getProperty("user.dir");
			} else {
				fensalorHome = home;
			}
			System.setProperty("com.fensalor.home", fensalorHome);
		}
	}

	public static File getServerRoot() {
		return serverRoot;
	}

	public static String getFensalorHome() {
		return fensalorHome;
	}

	/**
	 * serverRoot is null until setServerRoot runs, and a null parent File makes the name resolve
	 * relative to the working directory.
	 */
	public static File getFile(String name) {
		return getFile(serverRoot, name);
	}

	/**
	 * setFensalorHome must have run first; with a null home, new File throws NullPointerException.
	 */
	public static File getFileFromHome(String name) {
		return getFile(new File(fensalorHome), name);
	}

	/**
	 * Names use '/' as separator and are converted to the native one; on Windows "conf/app.xml"
	 * becomes "conf\app.xml" and, being relative, is placed under root, while an absolute name
	 * comes back unchanged.
	 */
	private static File getFile(File root, String name) {
		if (File.separatorChar != '/')
			name = name.replace('/', File.separatorChar);
		File file = new File(name);
		if (!file.isAbsolute())
			file = new File(root, name);
		return file;
	}


	/**
	 * Only the first call takes effect; it also caches the MBean server and its class loader
	 * repository, which loadClass depends on.
	 */
	public static void setServiceManager(ServiceManager sm) {
		if (svcmgr == null) {
			svcmgr = sm;
			mbserver = svcmgr.getMBeanServer();
			repository = mbserver.getClassLoaderRepository();
		}
	}

	public static ServiceManager getServiceManager() {
		return svcmgr;
	}

	public static Object getService(ObjectName name) {
		if (svcmgr == null)
			return null;
		return svcmgr.getService(name);
	}

	public static MBeanServer getMBeanServer() {
		return mbserver;
	}

	public static TransactionManager getTransactionManager() {
		return txmgr;
	}

	public static void setTransactionManager(TransactionManager tm) {
		// A non-null manager cannot be replaced; passing null leaves the slot open for a later
		// call, and the two setters below behave the same way.
		if (txmgr == null) {
			txmgr = tm;
		}
	}
	
	public static TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
		return syncReg;
	}
	
	public static void setTransactionSynchronizationRegistry(TransactionSynchronizationRegistry reg) {
		if (syncReg == null) {
			syncReg = reg;
		}
	}

	public static UserTransaction getUserTransaction() {
		return usertx;
	}

	public static void setUserTransaction(UserTransaction ut) {
		if (usertx == null) {
			usertx = ut;
		}
	}

	public static ScheduledExecutorService getTimer() {
		// Double-checked so the pool is built once, sized from com.fensalor.timerpool.size.
		if (timer == null) {
			synchronized (Config.class) {
				if (timer == null) {
					ScheduledExecutorService aTimer = Executors
							.newScheduledThreadPool(getTimerPoolSize(),
							                        new TimerThreadFactory());
					// What TimerUtil.createTimer returns, not the raw pool, is what gets published
					// and shared.
					timer = TimerUtil.createTimer(aTimer);
				}
			}
		}
		return timer;
	}

	/**
	 * Names threads FensalorTimerThread-1, -2 and so on, and wraps the runnable each thread starts
	 * with so that the context class loader seen at its start is restored when that runnable
	 * returns or throws.
	 */
	private static final class TimerThreadFactory implements ThreadFactory {
		ThreadFactory defaultFac = Executors.defaultThreadFactory();

		/**
		 * Atomic because the pool may create threads concurrently.
		 */
		final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(final Runnable task) {
			Runnable wrappedTask = new Runnable() {
				public void run() {
					ClassLoader tccl = Thread.currentThread()
							.getContextClassLoader();
					try {
						task.run();
					} finally {
						Thread.currentThread().setContextClassLoader(tccl);
					}
				}
			};
			Thread t = defaultFac.newThread(wrappedTask);
			t.setName("FensalorTimerThread-" + threadNumber.getAndIncrement());
			return t;
		}
	}

	/**
	 * Resolved once and cached; if the lookup throws, an empty name is cached and the lookup is
	 * not retried.
	 */
	public static String getLocalHost() {
		if (localHost == null) {
			try {
				localHost = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				localHost = "";
			}
		}
		return localHost;
	}

	/**
	 * repository is null until setServiceManager runs, so a class that Class.forName cannot find
	 * before then ends in NullPointerException.
	 */
	public static Class<?> loadClass(String className)
			throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return repository.loadClass(className);
		}
	}

	/**
	 * Read once at class initialization; true only when the property equals "true", ignoring case.
	 */
	private static boolean verbose = Boolean.getBoolean("fensalor.verbose");

	private static boolean verboseAndProperty = Boolean.getBoolean("fensalor.verbose.property");

	public static boolean isVerbose() {
		return verbose;
	}

	public static boolean isVerboseAndProperty() {
		return verboseAndProperty;
	}

	public static void setServerName(String value) {
		domainName = value;
	}

	public static String getServerName() {
		return domainName;
	}

	/**
	 * Example: "8" yields 8; a missing or non-numeric value makes parseInt throw, which is
	 * swallowed, and "0" or "-3" fail the check below, so each of those ends at 5. The value is
	 * cached, so later property changes have no effect.
	 */
	private static int getTimerPoolSize() {
		if (timerPoolSize != null) {
			return timerPoolSize;
		}
		try {
			String strSize = System.getProperty("com.fensalor.timerpool.size");
			timerPoolSize = Integer.parseInt(strSize);
		} catch (Exception e) {
		}
		if (timerPoolSize == null || timerPoolSize < 1) {
			timerPoolSize = DEFAULT_TIMER_POOL_SIZE;
		}
		return timerPoolSize;
	}
}
