/*
 * Answers lookups of a fixed set of component-level names, each computed on demand from the
 * thread's current invocation as found through InvocationContext. EJB entries come from the
 * invocation's bean context. Transaction objects come from Config or, when Config has none, as
 * address-less References that a decoding context turns into objects through the factories
 * package. "env" is handed to a shared EnvContextProvider, and every mutator throws
 * OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.cdi.bda.AppBeanDeploymentArchive;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.portable.HandleDelegateImpl;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.factories.ORBObjectFactory;
import com.fensalor.naming.jndi.factories.TransactionManagerFactory;
import com.fensalor.naming.jndi.factories.UserTransactionFactory;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;
import com.fensalor.web.container.ServletInvocation;
import com.fensalor.web.container.WebContainer;

import java.util.List;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;

final class ComponentContextProvider implements ContextProvider {
    public ComponentContextProvider() {
    }

    /**
     * One static instance serves all callers; it can be shared because EnvContextProvider looks up
     * the current invocation's environment on every call.
     */
    private static ContextProvider envCtx = new EnvContextProvider();

    /**
     * Only these exact, case-sensitive strings match; any other name ends in
     * NameNotFoundException.
     */
    public Object lookup(String name) throws NamingException {
        if (name.equals("env")) {
            return envCtx;
        } else if (name.equals("HandleDelegate")) {
            return getHandleDelegate();
        } else if (name.equals("EJBContext")) {
            return getEJBContext();
        } else if (name.equals("UserTransaction")) {
            return getUserTransaction();
        } else if (name.equals("TransactionManager")) {
            return getTransactionManager();
        } else if (name.equals("TransactionSynchronizationRegistry")) {
            return getTransactionSynchronizationRegistry();
        } else if (name.equals("TimerService")) {
            return getTimerService();
        } else if (name.equals("BeanManager")) {
            return getBeanManager();
        } else if (name.equals("ORB")) {
            return getORB();
        }
        throw new NameNotFoundException(name);
    }

    /**
     * "env" is listed only inside an invocation and "UserTransaction" only when
     * isComponentManagedTx allows it. The other five entries are always listed, whether or not
     * their lookups would succeed in the current invocation.
     */
    public NameClassPair[] list() {
        List<NameClassPair> list = Utils.newList();
        if (InvocationContext.currentInvocation() != null) {
            list.add(new NameClassPair("env", "javax.naming.Context"));
        }
        if (isComponentManagedTx()) {
            list.add(new NameClassPair("UserTransaction", "javax.transaction.UserTransaction"));
        }
        list.add(new NameClassPair("TransactionSynchronizationRegistry",
                                   "javax.transaction.TransactionSynchronizationRegistry"));
        list.add(new NameClassPair("HandleDelegate", "javax.ejb.spi.HandleDelegate"));
        list.add(new NameClassPair("EJBContext", "javax.ejb.EJBContext"));
        list.add(new NameClassPair("TimerService", "javax.ejb.TimerService"));
        list.add(new NameClassPair("ORB", "org.omg.CORBA.ORB"));
        return list.toArray(new NameClassPair[list.size()]);
    }

    /**
     * A new HandleDelegateImpl is returned for each lookup, independent of any invocation.
     */
    private Object getHandleDelegate() {
        return new HandleDelegateImpl();
    }

    /**
     * Outside any invocation the lookup is refused as "Operation not allowed". In a non-EJB
     * invocation, such as a servlet, the name is reported as missing.
     */
    private Object getEJBContext() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null) {
            throw new NameNotFoundException("Operation not allowed");
        }
        if (inv instanceof EJBInvocation) {
            return ((EJBInvocation)inv).context;
        }
        throw new NameNotFoundException("java:comp/EJBContext");
    }
 
    /**
     * Inside an EJB invocation only the bean context decides: its IllegalStateException becomes
     * NameNotFoundException with the same message, and a missing context gives "Operation not
     * allowed". Other callers get Config's UserTransaction, or else a Reference naming
     * UserTransactionFactory, which yields a new UserTransactionImpl once resolved.
     */
    private Object getUserTransaction() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof EJBInvocation) {
            EJBInvocation ejbinv = (EJBInvocation)inv;
            if (ejbinv.context != null) {
                try {
                    return ejbinv.context.getUserTransaction();
                } catch (IllegalStateException ex) {
                    throw new NameNotFoundException(ex.getMessage());
                }
            }
            throw new NameNotFoundException("Operation not allowed");
        }
        if (Config.getUserTransaction() != null) {
            return Config.getUserTransaction();
        }
        return new Reference("javax.transaction.UserTransaction",
                             UserTransactionFactory.class.getName(), null);
    }
 
    /**
     * Config's TransactionManager wins. Without one, the Reference leads TransactionManagerFactory
     * to the ORB's "TransactionManager" initial reference, and no invocation check applies.
     */
    private Object getTransactionManager() throws NamingException {
        if (Config.getTransactionManager() != null) {
            return Config.getTransactionManager();
        }
        return new Reference("javax.transaction.TransactionManager",
                             TransactionManagerFactory.class.getName(), null);
    }
 
    private Object getTransactionSynchronizationRegistry() throws NamingException {
    	return Config.getTransactionSynchronizationRegistry();
    }

    /**
     * Follows the same pattern as getUserTransaction but has no fallback: any caller outside an
     * EJB invocation gets NameNotFoundException.
     */
    private Object getTimerService() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof EJBInvocation) {
            EJBInvocation ejbinv = (EJBInvocation)inv;
            if (ejbinv.context != null) {
                try {
                    return ejbinv.context.getTimerService();
                } catch (IllegalStateException ex) {
                    throw new NameNotFoundException(ex.getMessage());
                }
            }
            throw new NameNotFoundException("Operation not allowed");
        }
        throw new NameNotFoundException("java:comp/TimerService");
    }

    /**
     * The module comes from the EJB container in EJB invocations or from the web container in
     * servlet invocations, and stays null otherwise. The Weld manager for the module's own bean
     * deployment archive is returned only when the application supports CDI; every other path
     * throws NameNotFoundException.
     */
    private Object getBeanManager() throws NamingException {
        J2EEModule module = null;
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof EJBInvocation) {
            EJBInvocation ejbInvocation = (EJBInvocation) inv;
			Container container = (Container)ejbInvocation.getContainer();
			module = container.getEJBModule();
        } else if (inv instanceof ServletInvocation) {
            ServletInvocation servletInvocation = (ServletInvocation) inv;
            WebContainer container = (WebContainer)servletInvocation.getContainer();
            module = container.getWebModule();
        }
        if (module != null) {
            J2EEApplication app = module.getApplication();
            if (app.isSupportCDI()) {
                AppBeanDeploymentArchive appBDA = app.getWeldDepolyment().getAppBeanDeploymentArchive();
			    BeanDeploymentArchive bda = appBDA.getModuleBeanDeploymentArchive(module);
                return app.getWeldBootstrap().getManager(bda);
            }
		}
		throw new NameNotFoundException("java:comp/BeanManager");
	}

    /**
     * Defaults to true, which lists UserTransaction, when there is no invocation or the container
     * is not an EJB Container. Only an EJB Container can hide the entry, by reporting that it is
     * not bean-managed.
     */
    private boolean isComponentManagedTx() {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null) {
            return true;
        }
        Object container = inv.getContainer();
        if (container instanceof Container) {
            return ((Container)container).isBeanManagedTx();
        }
        return true;
    }

    /**
     * The Reference carries no addresses, so ORBObjectFactory skips its host/port branch and takes
     * the ORB from the environment, from its provider URL, or from ORBManager.getORB(null, -1).
     */
    private Object getORB() {
        return new Reference("org.omg.CORBA.ORB",
                             ORBObjectFactory.class.getName(), null);
    }
 
    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("bind is not supported");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("rebind is not supported");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("unbind is not supported");
    }

    public ContextProvider createSubcontext(String name)
	throws NamingException
    {
	throw new OperationNotSupportedException("createSubcontext is not supported");
    }

    public void destroySubcontext(String name)
	throws NamingException
    {
	throw new OperationNotSupportedException("destroySubcontext is not supported");
    }

    /**
     * Reports non-empty even when no invocation is active.
     */
    public boolean isEmpty() {
	return false;
    }
    public void close()
    {
    }

}
