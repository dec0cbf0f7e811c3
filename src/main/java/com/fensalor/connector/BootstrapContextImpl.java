/*
 * Supplies a resource adapter's bootstrap services from the server. The work manager and the XA
 * terminator are fetched once and cached. A timer action runs on every call, and the
 * synchronization registry comes from the global config. A fixed set of three work context types
 * is reported as supported.
 */
package com.fensalor.connector;

import com.fensalor.connector.work.WorkManagerFactory;
import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.GetTimerAction;

import java.security.AccessController;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.HintsContext;
import javax.resource.spi.work.SecurityContext;
import javax.resource.spi.work.TransactionContext;
import javax.resource.spi.work.WorkContext;
import javax.resource.spi.work.WorkManager;
import javax.transaction.TransactionSynchronizationRegistry;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BootstrapContextImpl implements BootstrapContext {

    private WorkManager wm;
    private XATerminator xat;
    // Matched by exact Class equality, so a subclass of one of these three context types is
    // reported as unsupported.
    private Set<Class> supportedContexts = new HashSet<Class>(3);

    public BootstrapContextImpl() {
        supportedContexts.add(HintsContext.class);
        supportedContexts.add(SecurityContext.class);
        supportedContexts.add(TransactionContext.class);
    }

    @Override
    public WorkManager getWorkManager() {
        // Cached after the first lookup of the factory's work manager named default, so later
        // calls return the same instance.
        if (wm == null) {
            wm = WorkManagerFactory.getWorkManager("default");
        }
        return wm;
    }

    @Override
    public XATerminator getXATerminator() {
        if (xat == null) {
            // Requires the configured transaction manager to be this server's
            // TransactionManagerImpl, because the cast throws ClassCastException otherwise.
            TransactionManagerImpl tm =
                (TransactionManagerImpl)Config.getTransactionManager();
            xat = tm.getXATerminator();
        }
        return xat;
    }

    @Override
    public Timer createTimer() {
    	// Runs under doPrivileged, so the timer is obtained with this code's permissions rather
    	// than those of the calling adapter.
    	return AccessController.doPrivileged(new GetTimerAction(false));
    }

    @Override
    public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
        return Config.getTransactionSynchronizationRegistry();
    }

	@Override
	public boolean isContextSupported(Class<? extends WorkContext> workContextClass) {
		if (workContextClass == null) return false;
		return supportedContexts.contains(workContextClass);
	}
}
