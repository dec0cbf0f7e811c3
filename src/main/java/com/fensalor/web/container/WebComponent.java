package com.fensalor.web.container;

import com.fensalor.cdi.help.CDIInjectionContext;
import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebComponentModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.util.Pool;
import com.fensalor.web.resources.Resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

/**
 * Holds one instance shared by all requests, or, for SingleThreadModel classes, a pool of up to
 * POOL_SIZE free instances created on demand.
 */
public abstract class WebComponent<ComponentType> {
    /** The web container */
    protected WebContainer container;

    /** The component model */
    private WebComponentModel model;

    /** The component impl class */
    private Class<? extends ComponentType> componentClass;

    /** Is the component a single thread model?  */
    private boolean isSTM;

    /** The singleton if not STM */
    private volatile ComponentType singleton;

    /** The pool of free instances if STM */
    private Pool<ComponentType> freePool;

    /** Has this component been destroyed? */
    private boolean destroyed;

    /** the default pool size */
    private static final int POOL_SIZE = 10;

    /** Is the servlet unavailable? */
    private boolean unavailable;

    /** Is the servlet permanently unavailable? */
    private boolean unavailPermanent;

    /** The <code>Retry-After</code> value  in seconds */
    private int unavailSeconds;

    /** The time when the servlet became unavailable */
    private int unavailOccurred;

    /** the detailed message */
    private String unavailMessage;

    /** the default <code>Retry-After</code> value */
    private static final int DEFAULT_UNAVAILABLE_SECONDS = 60;

    /** The injection context of each instance created through CDI */
    private final Map<ComponentType, CDIInjectionContext> cdiInjectionContexts =
            Collections.synchronizedMap(new IdentityHashMap<ComponentType, CDIInjectionContext>());

    /**
     * Constructs a Web component.
     *
     * @param container      the container object
     * @param model          the component model
     * @param perferredClass the minimal required class.
     */
    protected WebComponent(WebContainer container, WebComponentModel model, Class<? extends ComponentType> perferredClass) throws ServletException {
        this.container = container;
        this.model = model;

        // NoClassDefFoundError is also turned into a ServletException, so a broken dependency
        // fails deployment the same way a missing class does.
        ClassLoader loader = container.getClassLoader();
        String className = model.getComponentClass();
        Class componentClass;
        try {
            componentClass = loader.loadClass(className);
        }
        catch (ClassNotFoundException ex) {
            throw new ServletException(Resources._T(
                    "ERR_CLASS_NOT_FOUND", className));
        }
        catch (NoClassDefFoundError ex) {
            throw new ServletException(Resources._T(
                    "ERR_CLASS_NOT_FOUND", className));
        }

        if (!perferredClass.isAssignableFrom(componentClass)) {
            throw new ServletException(Resources._T(
                    "ERR_NOT_PERFERRED_CLASS", className, perferredClass.getName()));
        }

        this.componentClass = componentClass;

        // This check is the only place the pooling mode is set, and it is fixed for the
        // component's lifetime.
        if (SingleThreadModel.class.isAssignableFrom(componentClass)) {
            this.isSTM = true;
            this.freePool = new Pool<ComponentType>(POOL_SIZE);
        }
    }

    /**
     * Returns the container object.
     */
    public WebContainer getContainer() {
        return container;
    }

    /**
     * Returns the component model.
     */
    public WebComponentModel getModel() {
        return model;
    }

    /**
     * Returns the name of the component.
     */
    public String getName() {
        return model.getName();
    }

    /**
     * Returns the value of the get initialization parameter.
     */
    public String getInitParameter(String name){
        return model.getInitParameter(name);
    }

    /**
     * Returns the names of the initialization parameters.
     */
    public Enumeration getInitParameterNames() {
        return model.getInitParameterNames();
    }

    /**
     * Returns the component class.
     */
    public Class<? extends ComponentType> getComponentClass() {
        return componentClass;
    }

    /**
     * Returns <code>true</code> if the servlet declared to implement
     * <code>SingleThreadModel</code> interface.
     */
    public boolean isSingleThreadModel() {
        return isSTM;
    }

    /**
     * Returns the singleton component or a free instance if STM.
     *
     * @return the access component
     */
    public ComponentType getComponent() throws ServletException {
        if (!isSTM) {
            // The volatile singleton makes this double-checked create safe, so only one thread
            // ever calls create() for it.
            if (singleton == null) { // double-check
                synchronized (this) {
                    if (singleton == null) {
                        singleton = create();
                    }
                }
            }
            return singleton;
        }

        // When the pool is empty, an extra instance is created. On release it is destroyed if the
        // pool is full.
        ComponentType comp = freePool.get();
        if (comp == null) {
            comp = create();
        }

        return comp;
    }

    /**
     * Returns an STM component to the pool of free instances.
     */
    public void releaseComponent(ComponentType comp) {
        // Once destroy() has run, released instances are destroyed instead of being pooled again.
        if (isSTM && (destroyed || !freePool.put(comp))) {
            destroy(comp);
        }
    }

    /**
     * return the value of the unavailable flag.
     */
    public boolean isUnavailable() {
        return unavailable;
    }

    /**
     * Checks the unavailable flag.
     */
    public void checkAvailable() throws UnavailableException {
        if (unavailable) {
            if (unavailPermanent) {
                throw new UnavailableException(unavailMessage);
            }

            // check for a temporary unavailable state.
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            // Whole seconds since the component was marked unavailable. It becomes available again
            // after unavailSeconds, e.g. 60 by default.
            if (currentTime - unavailOccurred < unavailSeconds) {
                throw new UnavailableException(unavailMessage, unavailSeconds);
            }

            // The unavailable period has passed, reset the flag
            unavailable = false;
        }
    }

    /**
     * Sets the unavailable flag.
     */
    public void setUnavailable(String message, boolean permanent, int seconds) {
        unavailable = true;
        unavailMessage = message;
        unavailPermanent = permanent;
        // Zero or a negative value falls back to the 60-second default.
        unavailSeconds = (seconds > 0) ? seconds : DEFAULT_UNAVAILABLE_SECONDS;
        unavailOccurred = (int) (System.currentTimeMillis() / 1000);

        // The components must be destroyed when it is marked as unavailable.
        destroy();

        // In case that there is a reference of a stm component being used, do not
        // set the destroyed to true, or/and this component will be destroy when
        // it is released.
        destroyed = false;
    }

    /**
     * Initilize the web component. This includes creating and
     * intilizing the singleton or free instances if this component
     * is a SingleThreadModel.
     */
    public void init() throws ServletException {
        // Creates one instance and releases it back, so a startup failure appears at init. For STM
        // this leaves one pooled instance.
        ComponentType comp = getComponent();
        releaseComponent(comp);
    }

    /**
     * Destroy the singleton or free instances.
     */
    public void destroy() {
        destroyed = true;

        if (!isSTM) {
            synchronized (this) {
                if (singleton != null) {
                    destroy(singleton);
                    singleton = null;
                }
            }
        }
        else {
            ComponentType comp;
            while ((comp = freePool.get()) != null) {
                destroy(comp);
            }
        }
    }

    /**
     * Returns <code>true</code> if this component is destroyed.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Creates an component instance.
     */
    private ComponentType create() throws ServletException {
        // Refuses to create an instance while the component is still unavailable.
        checkAvailable();

        try {
            ServletInvocation inv = new ServletInvocation(container, this, null, null);
            // The invocation context is entered and always left in finally. An error left behind
            // by leave() replaces the normal result.
            InvocationContext.enter(inv);

            ComponentType comp = (ComponentType) model.getInstance();
            if (comp == null) {
                WebModule webModule = model.getModule();
                J2EEApplication application = webModule.getApplication();
                if (application.isSupportCDI()) {
                    CDIInjectionContext ctx = CDIService.createManagedBean(webModule, componentClass);
                    comp = (ComponentType) ctx.getInstance();
                    cdiInjectionContexts.put(comp, ctx);
                } else {
                    comp = componentClass.newInstance();
                    // injecting resources
                    container.getEnvContext().injectResources(comp, this);
                }
                // post-construct callbacks
                container.invokeCallbackMethods(comp, 0);
            }

            initializeComponent(comp);

            return comp;

        } catch (UnavailableException ex) {
            // An UnavailableException during creation marks the component unavailable for its
            // stated period before the exception is rethrown.
            setUnavailable(ex.getMessage(), ex.isPermanent(),
            ex.getUnavailableSeconds());
            throw ex;
        } catch (ServletException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ServletException(ex);
        } finally {
            Throwable t = InvocationContext.leave(null);
            if (t != null) {
                throw new ServletException(t);
            }
        }
    }

    /**
     * Destroys the component instance.
     */
    private void destroy(ComponentType comp) {
        try {
            // Errors while destroying are logged and not thrown, so callers that loop over
            // instances keep going.
            ServletInvocation inv = new ServletInvocation(container, this, null, null);
            InvocationContext.enter(inv);
            // pre-destroy callbacks
            container.invokeCallbackMethods(comp, 1);
            destroyComponent(comp);
            CDIInjectionContext ctx = cdiInjectionContexts.remove(comp);
            if (ctx != null) {
                ctx.cleanup(false);
            }
        } catch (Throwable ex) {
            container.log("Destroy component failed.",  ex);
        } finally {
            Throwable t = InvocationContext.leave(null);
            if (t != null) {
                container.log("Destroy component failed when leave.", t);
            }
        }
    }

    /**
     * Initializes the component instance.
     */
    protected abstract void initializeComponent(ComponentType comp)
            throws Throwable;

    /**
     * Destroys the component instance.
     */
    protected abstract void destroyComponent(ComponentType comp);

}
