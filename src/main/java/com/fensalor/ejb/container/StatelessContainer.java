package com.fensalor.ejb.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.PortableJndiNames;
import com.fensalor.invocation.InvocationContext;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import org.omg.PortableServer.Servant;

/**
 * The javax.ejb.StatelessSessionBean container.
 *
 */
public final class StatelessContainer extends Container {
    /**
     * One component serves every client; createComponent and getComponent both return it, so
     * stateless beans carry no per-client identity.
     */
    private Component singleton;
    private StatelessSessionBeanStats stats = new StatelessSessionBeanStats();

    /**
     * Initialize the stateless session bean container.
     *
     * @param manager - ejb container manager
     * @param model - ejb container runtime model
     */
    @Override
    public void init(EJBManager manager, EJBModel model) throws Exception {
        super.init(manager, model);

        // Created before any binding because the proxies bound below all come from this component.
        this.singleton = new StatelessComponent(this);

        PortableJndiNames defaultPortableNames = getEJBModel().populateDefaultPortableJndiNames();

        Class[] bizRemotes = model.getBusinessRemote();
        Class[] bizLocals = model.getBusinessLocal();

        int totalIntfCnt = 0;
        if (bizRemotes != null) {
            totalIntfCnt += bizRemotes.length;

            // Bind the remote business proxy.
            String jndiName = model.getBusinessRemoteJndiName();
            Object proxy = singleton.getBusinessObjectProxy();
            bindObject(jndiName, proxy);
            log.info(sm.get("BIND_REMOTE_HOME_SUCCEED", jndiName));

            for (Class biz : bizRemotes) {
                // Each remote interface also gets a portable name formed by appending "!" and the
                // interface class name to the default names.
                bindPortableJndiNames(jndiName, defaultPortableNames.append("!" + biz.getName()));
            }
        }

        if (bizLocals != null) {
            totalIntfCnt += bizLocals.length;

            // Bind the local business object.
            String jndiName = model.getBusinessLocalJndiName();
            Object proxy = singleton.getBusinessLocalObject();
            bindObject(jndiName, proxy);
            log.info(sm.get("BIND_LOCAL_HOME_SUCCEED", jndiName));

            for (Class biz : bizLocals) {
                bindPortableJndiNames(jndiName, defaultPortableNames.append("!" + biz.getName()));
            }
        }

        // A no-interface view counts as one more interface and is bound only under its portable
        // name, keyed by the bean class name.
        if (model.isLocalBean()) {
            totalIntfCnt++;
            Object proxy = singleton.getLocalBeanProxy();
            bindPortableJndiNames(defaultPortableNames.append("!" + model.getEjbClass().getName()), proxy);
        }

        // When exactly one view exists, the default portable names also point at it, so a lookup
        // without an interface suffix resolves. With two or more views there is no such binding.
        if (totalIntfCnt == 1) {
            // Only @Remote or @Local or @LocalBean interface
            String jndiName;
            // At most one of the three sources is non-empty here, so this order only picks
            // whichever view contributed the single count.
            if (bizRemotes != null)
                jndiName = model.getBusinessRemoteJndiName();
            else if (bizLocals != null)
                jndiName = model.getBusinessLocalJndiName();
            else
                jndiName = model.getLocalBeanGlobalJndiName();
            bindPortableJndiNames(jndiName, defaultPortableNames);
        }
    }

    /**
     * Destroy container.
     */
    @Override
    public void destroy() {
        // The shared component is torn down after the base container and cleared, so a repeated
        // destroy skips it.
        super.destroy();
        if (singleton != null) {
            singleton.destroy();
            singleton = null;
        }
    }

    /**
     * Returns EJBStats.
     */
    @Override
    public EJBStats getStats() {
        return stats;
    }

    /**
     * Indexed by the method id passed to checkAccess; each entry is a bit mask of operations
     * allowed in that state. Zero entries allow nothing, and an index past the table length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int validCall[] = {
        0x0000,
        0x0201,
        0x0293,
        0x0293,
        0x0293,
        0,
        0,
        0,
        0,
        0x07FB,
        0,
        0x03fb,
        0,
        0,
        0
    };

    /**
     * Check if current <code>EJBObject</code> is allowed to invoke a method.
     */
    @Override
    public void checkAccess(int mid, int op) {
        // Any overlap between the requested operation bits and the mask allows the call, so a
        // combined op passes if one of its bits is permitted.
        if ((validCall[mid] & op) == 0)
            throw new IllegalStateException("Operation not allowed");
    }

    @Override
    public Component createComponent() {
        return singleton;
    }

    @Override
    public Component getComponent(Object key) {
        // Stateless beans have no primary key; callers must pass null.
        assert key == null;
        return singleton;
    }

    @Override
    Servant getEJBObjectTie(byte[] oid) {
        // The first object id byte selects the view: -95 maps to the EJBObject tie, anything else
        // to the business object tie. The array must hold at least one byte.
        if (oid[0] == ObjectKey.OID_REMOTE) {
            return singleton.getEJBObjectTie();
        } else {
            return singleton.getBusinessObjectTie();
        }
    }

    /**
     * Get the bean instance context.
     *
     * @param inv - invocation context
     * @return The bean instance context.
     */
    @Override
    public Context getContext(EJBInvocation inv) {
        // Try to get a pooled context.
        Component comp = inv.component;

        // A pooled context is reused as is, with no new injection or PostConstruct; only its state
        // and component are reset.
        assert comp == singleton;

        SessionContextImpl ctx = (SessionContextImpl)getPooledContext();
        if (ctx != null) {
            // use the pooled context.
            ctx.state = Context.INVOKING;
            ctx.component = comp;
            inv.context = ctx;
            return ctx;
        }

        try {
            // invokeType tracks the creation phase (0 instantiate, 1 injection, 2 PostConstruct),
            // presumably read by access checks during these callbacks.
            inv.invokeType = MethodOp.MID_CONSTRUCTOR;

            CDIInjectionContext cdiInjectionContext = null;

            // create bean instance
            Object ejb;
            // With CDI the instance comes from the CDI injection context, which later performs CDI
            // injection after container resources are injected.
            J2EEApplication app = model.getModule().getApplication();
            if (app.isSupportCDI()) {
                cdiInjectionContext = CDIService.createCDIInjectionContext(model);
                ejb = cdiInjectionContext.getInstance();
            } else {
                ejb = ejbClass.newInstance();
            }
            ctx = new SessionContextImpl(this, ejb);
            ctx.setCDIInjectionContext(cdiInjectionContext);

            // cache the newly allocated context.
            inv.context = ctx;
            inv.invokeType = MethodOp.MID_SETCONTEXT;

            // set context.
            if (ejb instanceof SessionBean)
                ((SessionBean)ejb).setSessionContext(ctx);

            // inject resources
            model.getEnvContext().injectResources(ejb, ctx);
            if (app.isSupportCDI()) {
                cdiInjectionContext.inject();
            }

            // set reference to ComponentImpl
            ctx.component = comp;

            // initialize interceptors.
            initializeInterceptors(ctx);

            // invoke Post-Construct
            inv.invokeType = MethodOp.MID_EJBCREATE;
            invokeCallbacks(ctx, 0);
        } catch (Exception ex) {
            // ctx is still null if instantiation failed, so only an already built context has its
            // resources closed and bean destroyed.
            if (ctx != null) {
                InvocationContext.closeResources(ctx);
                ctx.destroyBean();
            }

            throw new EJBException("Error creating stateless session bean", ex);
        }

        // Counters change only after full success, so a failed creation is not counted as ready.
        stats.addCreateCount();
        stats.addMethodReadyCount();

        // State 3 marks the context ready for method calls, matching the value set for pooled
        // contexts.
        ctx.state = Context.INVOKING;

        return ctx;
    }

    /**
     * Create a new <code>Context</code> instance for this container.
     *
     * @return A new <code>Context</code> instance.
     */
    @Override
    Context createContext(EJBInvocation inv) {
        // there's one-to-one relation between component and context
        throw new InternalError();
    }

    /**
     * Release the instance context.
     *
     * @param inv - the invocation context
     */
    @Override
    public void releaseContext(EJBInvocation inv) {
        // return this instance to free pool
        if (inv.context.state != Context.DESTROYED)
            addPooledContext(inv.context);
    }

    /**
     * Discard an EJB context.
     *
     * @param ctx - the <code>Context</code> to discard
     */
    @Override
    void discardEJB(Context ctx) {
        // Called after encountering a system exception in a bean instance.
        if (ctx.state == Context.DESTROYED)
            return;

        // State 5 marks a discarded or destroyed context; the early return above keeps counters
        // from being decremented twice, and releaseContext skips pooling it.
        ctx.state = Context.DESTROYED;

        // disassociate this context from component
        ctx.component = null;

        stats.removeMethodReadyCount();
        stats.addDiscardCount();

        // release any resources associated with this component
        InvocationContext.closeResources(ctx);
        
        // destroy the bean instance.
        ctx.destroyBean();
    }

    /**
     * Destroy a pooled context.
     *
     * @param ctx THe context to destroy.
     */
    @Override
    protected void destroyPooledContext(Context ctx) {
        // Same guard as in discardEJB; a context already at state 5 was counted out when it was
        // discarded.
        if (ctx.state == Context.DESTROYED)
            return;

        stats.removeMethodReadyCount();
        stats.addRemoveCount();

        ctx.state = Context.DESTROYED;

        // disassociate this context from component
        ctx.component = null;

        try {
            // The remove callback runs inside its own invocation so it sees a proper invocation
            // context.
            EJBInvocation inv = new EJBInvocation(this, ctx, null, null);

            // set invocation context
            InvocationContext.enter(inv);

            inv.invokeType = MethodOp.MID_EJBREMOVE;

            // call ejbRemove method
            invokeCallbacks(ctx, 1);
        } catch (Exception ex) {
            log.error("Error removing stateless session bean", ex);
            // The finally block still closes resources, leaves the invocation and destroys the
            // bean before this return takes effect.
            return;
        } finally {
            // release any resources associated with this component
            InvocationContext.closeResources(ctx);

            // Leave invocation context
            InvocationContext.leave(null);

            // destroy the bean instance.
            ctx.destroyBean();
        }
    }

    /**
     * This callback is not used for stateless session bean.
     */
    @Override
    void afterBegin(EJBInvocation inv) {
        // Stateless beans never register for transaction synchronization, so reaching these
        // callbacks is an internal error.
        throw new InternalError();
    }

    /**
     * This callback is not used for stateless session bean.
     */
    @Override
    void beforeCompletion(Context ctx) {
        throw new InternalError();
    }

    /**
     * This callback is not used for stateless session bean.
     */
    @Override
    void afterCompletion(Context ctx, int status) {
        throw new InternalError();
    }
}
