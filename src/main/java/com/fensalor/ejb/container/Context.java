/*
 * Holds the container's state for one bean instance: the bean object, the component and key it is
 * currently bound to, its lifecycle state, its current transaction and links to neighbouring
 * contexts. It also implements the bean-facing EJBContext operations. Each guarded operation first
 * calls checkAccess, which requires the current invocation to be an EJBInvocation bound to this
 * very context, then asks the container whether the operation is allowed for that invocation type.
 * The timer service and user transaction are created lazily and cached behind soft references.
 * reset clears the per-use binding so the same bean object can be bound again.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.ejb.timer.TimerServiceImpl;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.IdentityImpl;
import com.fensalor.util.StringManager;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.TimerService;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class Context
    implements EJBContext
{
    /**
     * Lifecycle values held in state; within this class only NEW is assigned, in the constructor.
     */
    public static final int NEW		= 0;
    public static final int POOLED	= 1;
    public static final int READY	= 2;
    public static final int INVOKING	= 3;
    public static final int INCOMPLETE	= 4;
    public static final int DESTROYED	= 5;

    Container container;
    Component component;
    Object key;
    Object ejb;
    private CDIInjectionContext cdiInjectionContext;
    Map<String, Object> contextData;
    Object[] interceptorTargets;
    RuntimeCallback[] classLevelCallbacks;
    Map<Method, RuntimeCallback> methodLevelCallbacks;

    RuntimeCallback[] timeoutClassLevelCallbacks;
    Map<Method, RuntimeCallback> timeoutMethodLevelCallbacks;

    int state;
    Transaction currentTx;
    /**
     * Links to neighbouring contexts; reset sets both to null, detaching this context.
     */
    Context next, prev;

    /**
     * Soft references let the garbage collector drop these cached objects under memory pressure;
     * the getters then build fresh ones.
     */
    private SoftReference<UserTransaction> cachedUserTransaction;
    private SoftReference<TimerService> cachedTimerService;

    static StringManager sm = StringManager.getManager();

    protected Context() {
    }

    Context(Container container, Object ejb) {
	this.container = container;
	this.ejb = ejb;
	state = NEW;
	// Starts unbound: no component, key, context data, transaction or links.
	reset();
    }

    /**
     * Clears only the per-use binding; container, bean object, CDI context, interceptor targets
     * and callbacks survive so the bean instance can be reused.
     */
    void reset() {
	component = null;
	key = null;
	contextData = null;
	currentTx = null;
	prev = next = null;
    }

    public final Container getContainer() {
	return container;
    }

    public final Component getComponent() {
	return component;
    }

    public final Object getKey() {
	return key;
    }

    public final Object getEJB() {
	return ejb;
    }

    /**
     * A map that was never created means no data was set, so any name yields null.
     */
    public Object getContextData(String name) {
	if(contextData == null)
	    return null;
	return contextData.get(name);
    }

    public void setContextData(String name, Object value) {
	if(contextData == null)
	    contextData = new HashMap<String, Object>();
	contextData.put(name, value);
    }

    public void removeContextData(String name) {
	if(contextData != null)
	    contextData.remove(name);
    }

    public EJBObject getEJBObject() {
	checkAccess(MethodOp.OP_GETEJBOBJECT);
	// The component's RemoteException becomes an EJBException; having no component, or a component
	// with no remote object, gives IllegalStateException.
	EJBObject eo = null;
	if(component != null) {
	    try {
		eo = component.getEJBObject();
	    } catch(RemoteException ex) {
		throw new EJBException(ex);
	    }
	}
	if(eo == null) {
	    throw new IllegalStateException(sm.get("NO_REMOTE_OBJECT"));
	}
	return eo;
    }

    public EJBLocalObject getEJBLocalObject() {
	checkAccess(MethodOp.OP_GETEJBOBJECT);
	EJBLocalObject eo = null;
	if(component != null) {
	    eo = component.getEJBLocalObject();
	}
	if(eo == null) {
	    throw new IllegalStateException(sm.get("NO_LOCAL_OBJECT"));
	}
	return eo;
    }

    public final int getState() {
	return state;
    }

    public EJBHome getEJBHome() {
	checkAccess(MethodOp.OP_GETEJBHOME);
	EJBHome ehome = container.getEJBHome();
	if(ehome == null) {
	    throw new IllegalStateException(sm.get("NO_REMOTE_HOME"));
	}
	return ehome;
    }

    public EJBLocalHome getEJBLocalHome() {
	checkAccess(MethodOp.OP_GETEJBHOME);
	EJBLocalHome ehome = container.getEJBLocalHome();
	if(ehome == null) {
	    throw new IllegalStateException(sm.get("NO_LOCAL_HOME"));
	}
	return ehome;
    }

    public Properties getEnvironment() {
	throw new RuntimeException("deprecated method 'getEnvironment' " +
				   "called");
    }

    public Principal getCallerPrincipal() {
	checkAccess(MethodOp.OP_CALLERPRINCIPAL);
	// The cast relies on checkAccess having passed, since it rejects any current invocation that
	// is not an EJBInvocation for this context.
	EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
	return inv.getCallerPrincipal();
    }

    public boolean isCallerInRole(String roleName) {
	checkAccess(MethodOp.OP_CALLERPRINCIPAL);
        EJBInvocation inv = (EJBInvocation)InvocationContext.currentInvocation();
	return container.checkRoleRefPermission(roleName, inv.getCallerPrincipal());
    }

    public Identity getCallerIdentity() {
	// The legacy Identity carries only the caller principal's name.
	return new IdentityImpl(getCallerPrincipal().getName());
    }

    public boolean isCallerInRole(Identity role) {
	return isCallerInRole(role.getName());
    }

    public TimerService getTimerService() throws IllegalStateException {
	checkAccess(MethodOp.OP_GETTIMERSERVICE);

	TimerService ts = null;
	// A cleared soft reference returns null, which falls through to building a new instance below.
	if(cachedTimerService != null) {
	    ts = cachedTimerService.get();
	}

	if(ts == null) {
	    ts = new TimerServiceImpl(this);
	    cachedTimerService = new SoftReference<TimerService>(ts);
	}
	return ts;
    }

    public UserTransaction getUserTransaction()
	throws IllegalStateException
    {
	checkAccess(MethodOp.OP_GETUSERTRANSACTION);

	// Only bean-managed transactions may hand out a UserTransaction.
	if(!container.isBeanManagedTx())
	    throw new IllegalStateException("UserTransaction can only " +
		"be obtained if transaction is managed by bean");

	UserTransaction utx = null;
	if(cachedUserTransaction != null) {
	    utx = cachedUserTransaction.get();
	}

	if(utx == null) {
	    utx = new UserTransactionImpl(
		this, container.getTransactionManager());
	    cachedUserTransaction = new SoftReference<UserTransaction>(utx);
	}
	return utx;
    }

    public void setRollbackOnly()
	throws IllegalStateException
    {
	checkAccess(MethodOp.OP_ROLLBACKONLY);

	if(container.isBeanManagedTx())
	    throw new IllegalStateException("Transaction is managed by bean");
	try {
	    TransactionManager tm = container.getTransactionManager();
	    // ACTIVE marks the transaction, an already-marked one is left as is, no or unknown
	    // transaction gives "No current transaction", and any other status, such as committing,
	    // gives "Operation not allowed".
	    switch(tm.getStatus()) {
	    case Status.STATUS_ACTIVE:
		tm.setRollbackOnly();
		break;
            case Status.STATUS_MARKED_ROLLBACK:
		break;
	    case Status.STATUS_UNKNOWN:
	    case Status.STATUS_NO_TRANSACTION:
		throw new IllegalStateException("No current transaction");
	    default:
		throw new IllegalStateException("Operation not allowed");
	    }
	} catch(SystemException ex) {
	    throw new EJBException(ex);
	}
    }

    public boolean getRollbackOnly() throws IllegalStateException {
	checkAccess(MethodOp.OP_ROLLBACKONLY);
	if(container.isBeanManagedTx())
	    throw new IllegalStateException("Transaction is managed by bean");
	try {
	    TransactionManager tm = container.getTransactionManager();
	    // Same status mapping as setRollbackOnly, but it reports instead of marking: ACTIVE gives
	    // false, MARKED_ROLLBACK gives true.
	    switch(tm.getStatus()) {
	    case Status.STATUS_ACTIVE:
		return false;
            case Status.STATUS_MARKED_ROLLBACK:
		return true;
	    case Status.STATUS_UNKNOWN:
	    case Status.STATUS_NO_TRANSACTION:
		throw new IllegalStateException("No current transaction");
	    default:
		throw new IllegalStateException("Operation not allowed");
	    }
	} catch(SystemException ex) {
	    throw new EJBException(ex);
	}
    }

    public Object lookup(String name) {
	checkAccess(MethodOp.OP_JNDIACCESS);
	if(name == null)
	    throw new IllegalArgumentException();
	try {
	    javax.naming.Context nctx =
		container.getEJBManager().getEnvironmentContext();
	    return nctx.lookup(name);
	} catch(NamingException ex) {
	    // Only the naming exception's message is kept in the IllegalArgumentException.
	    throw new IllegalArgumentException(ex.getMessage());
	}
    }

    public void checkAccess(int op)
	throws IllegalStateException
    {
	Invocation inv = InvocationContext.currentInvocation();
	if(!(inv instanceof EJBInvocation))
	    throw new IllegalStateException("Operation not allowed");
	EJBInvocation ejbinv = (EJBInvocation)inv;
	// Reference comparison: an invocation bound to another bean instance's context is refused even
	// within the same container.
	if(ejbinv.context != this)
	    throw new IllegalStateException("Operation not allowed");
	container.checkAccess(ejbinv.invokeType, op);
    }

    public Map<String, Object> getContextData() {
    	throw new UnsupportedOperationException();
    }

    /**
     * @return cdi injection context
     * */
    public CDIInjectionContext getCDIInjectionContext() {
        return cdiInjectionContext;
    }

    public void setCDIInjectionContext(
            CDIInjectionContext cdiInjectionContext) {
        this.cdiInjectionContext = cdiInjectionContext;
    }

    public void destroyBean() {
        if(this.cdiInjectionContext != null) {
            // The false argument is passed on to the CDI context's cleanup; without a CDI context
            // nothing happens.
            this.cdiInjectionContext.cleanup(false);
        }
    }


}
