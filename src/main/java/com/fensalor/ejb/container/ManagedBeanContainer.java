/*
 * Container for managed beans. On init it binds a naming Reference under the portable java:app and
 * java:module names; the Reference names MBObjectProxyFactory and carries the container name and a
 * localBean flag. Each bean instance lives in a SessionContextImpl kept in the manager's shared
 * cache under its component key. createContext builds and registers a context, getContext fetches
 * it for a call, and releaseContext parks it afterwards. All removal paths end in removeSession,
 * which drops the context from the cache, destroys the component and bean and updates the stats.
 */
package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.ManagedBeanModel;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;

public final
class ManagedBeanContainer extends Container{
    private ManagedBeanCache cache;
    private ManagedBeanStats stats = new ManagedBeanStats();
    
    void init(EJBManager manager, EJBModel model) throws Exception {
		super.init(manager, model);

		// The cache belongs to the manager, not to this container, so it can hold contexts of
		// other containers; removeEJB(ManagedBeanContainer) asks it for one container's contexts.
		cache = manager.getManagedBeanCache();
		
        PortableJndiNames defaultPortableNames = getEJBModel().populateDefaultPortableJndiNames();
        
		// Only a ManagedBeanModel gets JNDI bindings; any other model still gets the base
		// initialisation and the cache.
		if (model instanceof ManagedBeanModel) {		
			Reference ref = new Reference(model.getLocalBeanImpl(), MBObjectProxyFactory.class.getName(), null);
	
			ref.add(new StringRefAddr("container", getName()));
			ref.add(new StringRefAddr("localBean", "true"));
			
			bindMBPortableJndiNames(defaultPortableNames, ref);
		}
    }
    
    /**
     * Binds the same object under both portable names. A local bean proxy is unwrapped first; the
     * Reference passed from init is not a proxy, so it is bound as is.
     */
    private void bindMBPortableJndiNames(PortableJndiNames portable, Object obj) throws NamingException{
		if(obj instanceof EJBLocalBeanProxy){
			obj =((EJBLocalBeanProxy)obj).getLocalBeanObject();
		}
		ContextProvider provider = getAppContext().getContextProvider();
		TransientContext apptctx =new TransientContext("java:app", provider, null);
		apptctx.bind(portable.appName, obj);
			
		provider =  getModuleContext().getContextProvider();
		TransientContext mtctx =new TransientContext("java:module", provider, null);
		mtctx.bind(portable.moduleName, obj);
	}

    void initMethodTable(MethodDesc [] table){
		super.initMethodTable(table);
    }

    public EJBStats getStats() {
        return stats;
    }

    /**
     * Empty, so every method id and operation is allowed.
     */
    public void checkAccess(int mid, int op){
    }

    public Component createComponent() {
        return new ManagedBeanComponent(this);
    }

    /**
     * A missing cache entry yields a new component for that key, and the component is not stored
     * anywhere here.
     */
    public Component getComponent(Object key){
        Component comp = cache.getComponent((ObjectKey)key);
        if (comp == null) {
		  comp = new ManagedBeanComponent(this, (ObjectKey)key);
        }

        return comp;
    }

    public EJBLocalBeanProxy createLocalBeanProxy () throws Throwable {
        Component comp = createComponent();
		comp.invokeCreate(MethodDesc.getInternalCreate(), null);
        return comp.getLocalBeanProxy();
    }

    /**
     * Fails in two ways: the component is flagged as not existing, or the cache has no context for
     * its key. In the second case the component is destroyed before the exception is thrown.
     */
    Context getContext(EJBInvocation inv) throws Exception{
	ManagedBeanComponent comp = (ManagedBeanComponent)inv.component;
	if(!comp.exists){
	    throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
	}
	SessionContextImpl ctx = cache.get(comp.key);
	if(ctx==null){
	    comp.destroy();
	    throw new ContainerException.NO_SUCH_OBJECT(sm.get("SESSION_REMOVED"));
	}

	// A cached context must still be INVOKING from creation or an earlier call; this is checked
	// only when assertions are enabled.
	assert ctx.state == Context.INVOKING;

	inv.context = ctx;
	ctx.component = comp;

	return ctx;
    }

    /**
     * A key that is already cached throws IllegalStateException before the try block, so that
     * error is not wrapped in EJBException. invokeType is updated before each phase (construct,
     * set context, create callbacks), so a failure shows which phase it was in.
     */
    Context createContext(EJBInvocation inv){
	ManagedBeanComponent comp = (ManagedBeanComponent)inv.component;
	
	SessionContextImpl ctx = null;
	if(cache.get(comp.key)!=null){
	    throw new IllegalStateException("ManagedBean already initialized");
	}
	
	try{
	    inv.invokeType = MethodOp.MID_CONSTRUCTOR;
	    
		CDIInjectionContext cdiInjectionContext = null;
		//只要应用支持CDI就使用CDI注解
		Object ejb;
		J2EEApplication app = model.getModule().getApplication();
		// With CDI the injection context supplies the instance. Otherwise the class is built
		// reflectively, which needs an accessible no-argument constructor.
		if(app.isSupportCDI()){
			//ManagedBean 要处理CDI
			cdiInjectionContext = CDIService.createCDIInjectionContext(model);
			ejb = cdiInjectionContext.getInstance();
		}else{
			//ManagedBean 只处理JEE的注解,等同于EJB
			ejb = ejbClass.newInstance();
		}
	    
	    ctx = new SessionContextImpl(this, ejb);
			ctx.setCDIInjectionContext(cdiInjectionContext);
	    inv.context = ctx;

	    inv.invokeType = MethodOp.MID_SETCONTEXT;
	    if(ejb instanceof SessionBean)
		((SessionBean)ejb).setSessionContext(ctx);

	    model.getEnvContext().injectResources(ejb, ctx);
			// CDI injection runs after resource injection, so CDI values are applied last.
			if(app.isSupportCDI()){
				cdiInjectionContext.inject();
			}
	    
	    // Key and exists flag are set before interceptors and create callbacks, so those callbacks
	    // already see a live component.
	    ctx.key = comp.key;
	    comp.exists = true;
	    ctx.component = comp;

	    initializeInterceptors(ctx);

	    inv.invokeType = MethodOp.MID_EJBCREATE;
	    invokeCallbacks(ctx, 0);

	    // A new context starts as INVOKING because it serves the current call, which matches the
	    // assertion in getContext. It is added to the cache only after every step has succeeded.
	    ctx.state = Context.INVOKING;
	    ctx.lastAccessedTime = System.currentTimeMillis();
	    cache.add(ctx, this);

	    stats.addMethodReadyCount();
	}catch(Exception ex){
	    // ctx is still null if construction failed, so only the component is destroyed then.
	    if(ctx!=null){
	        InvocationContext.closeResources(ctx); // 关闭ejb资源
	    	ctx.destroyBean();
	    }

	    comp.destroy();

	    throw new EJBException(ex);
	}

	return ctx;
    }

    /**
     * A DESTROYED context returns early, but the finally block still releases the lock. The lock
     * is released only if the current thread holds it, so a thread that never took it gets no
     * exception.
     */
    void releaseContext(EJBInvocation inv){
        SessionContextImpl ctx = (SessionContextImpl)inv.context;
        try {
            if(ctx.state == Context.DESTROYED)
                return;

            if(ctx.currentTx == null){
                ctx.state = Context.READY;
            }else{
                ctx.state = Context.INCOMPLETE;
            }
        }finally {
            if(ctx.sfsbLock.isHeldByCurrentThread())
                ctx.sfsbLock.unlock();
        }
    }

    void discardEJB(Context ctx){
	stats.addDiscardCount();
	removeSession((SessionContextImpl)ctx);
    }

    void removeEJB(EJBInvocation inv, Throwable exception)throws Exception{
	// The session is kept only when the call threw and its method is marked retainIfException;
	// otherwise it is removed.
	boolean retain = exception != null && inv.method.retainIfException();

	if(!retain && inv.context!=null){
        // A removal that is not a business-interface call is refused with RemoveException whenever
        // any transaction status other than STATUS_NO_TRANSACTION is reported.
        if(!inv.method.isBusinessInterface()){    
		    int txstate = getTransactionManager().getStatus();
		    //会话参与事务时不允许删除
		    if (txstate != Status.STATUS_NO_TRANSACTION){
				throw new RemoveException("The session cannot be removed when it is participating in a transaciton.");
		    }
	    }

	    //删除会话
	    try{
		// Failures in remove callbacks or bean destruction are only logged, so removeSession still
		// runs.
		invokeCallbacks(inv.context, 1);
		inv.context.destroyBean();
	    }catch(Throwable ex){
		log.error("Exception on remove session", ex);
	    }
	    removeSession((SessionContextImpl)inv.context);
	}
    }

    private void removeSession(SessionContextImpl ctx){

	if(ctx.state != Context.DESTROYED)
	    InvocationContext.closeResources(ctx);
	
	// If the cache no longer holds the context, the method stops here. Stats, cluster invalidation
	// and component teardown then happen at most once per context.
	if(!cache.remove(ctx, this)) {
	    return;
	}

	if(isClusterAware()){
	    getEJBManager().invalidateDistributedSession((ObjectKey)ctx.key);
	}

	stats.removeMethodReadyCount();

	if(ctx.component!=null){
            ctx.component.destroy();
	    ctx.component = null;
	}
	ctx.destroyBean();
    }
    
    public void removeEJB(final ManagedBeanComponent comp){
    	if(!comp.exists)
    		return;

	SessionContextImpl ctx = cache.get(comp.key);
	if(ctx!=null){
		doRemoveEjb(ctx);
	}
    }

    public void removeEJB(final SessionContextImpl ctx){

		if(ctx.state == Context.DESTROYED){
			return;
		}

		// A context in the middle of a call is left alone; it can be removed later.
		if(ctx.state == Context.INVOKING){
			return;
		}

		doRemoveEjb(ctx);
	}
    
    public void removeEJB(final ManagedBeanContainer cntr){
    	// Each context goes through removeEJB(ctx), so contexts that are destroyed or invoking are
    	// skipped.
    	List<SessionContextImpl> ctxs = cache.getCtxs(cntr);
    	if(ctxs!=null){
	    	for (SessionContextImpl ctx : ctxs) {
	    		removeEJB(ctx);
			}
    	}
    }

	void doRemoveEjb(SessionContextImpl ctx) {
		if(ctx.state == Context.DESTROYED){
			return;
		}

		stats.removeMethodReadyCount();

		int prevState = ctx.state;
		// Marking the context DESTROYED before the callbacks makes a concurrent removeEJB(ctx)
		// return early.
		ctx.state = Context.DESTROYED;
		ctx.component = null;

		try{
			EJBInvocation inv = new EJBInvocation(this, ctx, null, null);
			InvocationContext.enter(inv);

			inv.invokeType = MethodOp.MID_EJBREMOVE;

			invokeCallbacks(ctx, 1);

		}catch(Exception ex){
			log.error("Error removing stateless session bean", ex);
		}finally{
			InvocationContext.closeResources(ctx); // 关闭ejb资源
			InvocationContext.leave(null);
		}

		// The earlier state is restored so that removeSession does its work, including closing
		// resources, before the context is finally marked DESTROYED.
		ctx.state = prevState;
		removeSession(ctx);
		ctx.state = Context.DESTROYED;

		stats.addRemoveCount();
	}

    /**
     * Each transaction synchronisation hook throws InternalError, so any call that reaches them
     * fails at once.
     */
    void afterBegin(EJBInvocation inv){
        throw new InternalError();
    }

    void beforeCompletion(Context ctx){
        throw new InternalError();
    }

    void afterCompletion(Context ctx, int status){
        throw new InternalError();
    }

}
