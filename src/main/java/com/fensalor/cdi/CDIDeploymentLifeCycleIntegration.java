/*
 * Starts and stops the Weld CDI container for a deployed application. startCDIContainer builds or
 * reuses the application's DeploymentImpl and returns early when the application archive reports
 * no CDI support. Otherwise it registers EJB, transaction, validation and security services on the
 * deployment, then per-module injection services, Weld listeners, the conversation filter and the
 * RESTEasy CDI extension. It then boots Weld in a fixed sequence with the application class loader
 * as context loader, firing ProcessInjectionTarget events for servlet, filter, listener, JSP tag
 * and JMS listener classes between initialization and bean deployment. stopCDIContainer undoes
 * this, and startCDIContainer calls it itself when booting throws; the J2EEApplication carries the
 * shared bootstrap, deployment and container-started flag.
 */
package com.fensalor.cdi;

import com.fensalor.cdi.bda.AbstractSimpleServiceRegistryBeanDeploymentArchive;
import com.fensalor.cdi.bda.AppBeanDeploymentArchive;
import com.fensalor.cdi.services.EjbModuleInjectionServicesImpl;
import com.fensalor.cdi.services.EjbServicesImpl;
import com.fensalor.cdi.services.InjectionServicesImpl;
import com.fensalor.cdi.services.ResourceLoaderImpl;
import com.fensalor.cdi.services.SecurityServicesImpl;
import com.fensalor.cdi.services.TransactionServicesImpl;
import com.fensalor.cdi.services.ValidationServicesImpl;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.deploy.runtime.FilterModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.api.Environments;
import com.fensalor.org.jboss.weld.bootstrap.api.SingletonProvider;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.Metadata;
import com.fensalor.org.jboss.weld.ejb.spi.EjbServices;
import com.fensalor.org.jboss.weld.injection.spi.InjectionServices;
import com.fensalor.org.jboss.weld.resources.spi.ResourceLoader;
import com.fensalor.org.jboss.weld.security.spi.SecurityServices;
import com.fensalor.org.jboss.weld.transaction.spi.TransactionServices;
import com.fensalor.org.jboss.weld.validation.spi.ValidationServices;
import com.fensalor.rs.ResteasyCdiExtension;

import java.util.Collection;

import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.DefinitionException;
import javax.enterprise.inject.spi.DeploymentException;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionListener;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Provides integration points in the deployment life cycle, to enable
 * CDI container to be initialized at deployment
 */
public class CDIDeploymentLifeCycleIntegration {

    private static final String WELD_LISTENER = "com.fensalor.org.jboss.weld.servlet.WeldListener";

    private static final String WELD_CONVERSATION_FILTER_CLASS = "com.fensalor.org.jboss.weld.servlet.ConversationFilter";

    private static final String WELD_JSP_INTEGRATION_LISTENER = "com.fensalor.cdi.WeldJSPIntegrationListener";

    /**
     * Used both to find a matching filter mapping and as the name of the filter that gets
     * registered, so the existing mapping refers to the new filter.
     */
    private static final String WELD_CONVERSATION_FILTER_NAME = "CDI Conversation Filter";

    // Weld's singletons are kept per application class loader; set before the first Weld start.
    static {
        SingletonProvider.initialize(new FensalorSingletonProvider());
    }

    public static void startCDIContainer(J2EEApplication app) {
        WeldBootstrap bootstrap = new WeldBootstrap();
        // The bootstrap is stored before a DeploymentImpl is created because its constructor loads
        // extensions through app.getWeldBootstrap(); reversing the order would hand it null.
        app.setWeldBootstrap(bootstrap);
        // An existing deployment on the application is reused with the extensions and services it
        // already holds; otherwise a new one is built from the modules.
        DeploymentImpl deploymentImpl = app.getWeldDepolyment();
        if(deploymentImpl == null){
            deploymentImpl = new DeploymentImpl(app);
        }
        boolean supportCDI = deploymentImpl.getAppBeanDeploymentArchive().isAppSupportCDI();

        if (!supportCDI) {
            // Clearing the bootstrap means stopCDIContainer later finds none and skips shutdown;
            // in this branch the deployment is never stored on the app.
            app.setWeldBootstrap(null);
        } else {
            EjbServices ejbServices = new EjbServicesImpl();
            // These four services go once into the deployment registry, while injection services
            // and resource loaders are registered per archive further down.
            deploymentImpl.getServices().add(EjbServices.class, ejbServices);

            TransactionServices transactionServices = new TransactionServicesImpl();
            deploymentImpl.getServices().add(TransactionServices.class, transactionServices);

            ValidationServices validationServices = new ValidationServicesImpl();
            deploymentImpl.getServices().add(ValidationServices.class, validationServices);
            
            SecurityServices securityServices = new SecurityServicesImpl();
            deploymentImpl.getServices().add(SecurityServices.class, securityServices);

            J2EEModule[] modules = app.getModuleList();
            AppBeanDeploymentArchive appBDA = deploymentImpl.getAppBeanDeploymentArchive();
            for (J2EEModule module : modules) {
                // Both the web and EJB archives are looked up by readable name for every module;
                // each is used only when the module type matches and the lookup is not null.
                BeanDeploymentArchive webBDA = appBDA.getWebBeanDeploymentArchive(module.getModuleReadableName());
                if (module.getModuleType() == ModuleType.WAR && webBDA != null) {
                    WebModule webModule = (WebModule) module;
                    //WELD_LISTENER is added as early as possible as it has to come before any app supplied listeners
                    webModule.preAddListener(WELD_LISTENER);

                    //WELD_JSP_INTEGRATION_LISTENER is ok to be added in any order relative to the app listeners      
                    webModule.addListener(WELD_JSP_INTEGRATION_LISTENER);

                    //Register the conversation filter only when the descriptor maps a filter under its name
                    FilterMapping[] filterMappings = webModule.getFilterMappings();
                    for (FilterMapping sfMapping : filterMappings) {
                        String filterName = sfMapping.getFilterName();
                        if (WELD_CONVERSATION_FILTER_NAME.equals(filterName)) {
                            // The filter is added once, however many mappings carry the name,
                            // because the loop breaks after the first match.
                            FilterModel filterModel = new FilterModel(webModule);
                            filterModel.setFilterClass(WELD_CONVERSATION_FILTER_CLASS);
                            filterModel.setName(WELD_CONVERSATION_FILTER_NAME);
                            webModule.addFilter(filterModel);
                            break;
                        }
                    }

                    EnvContext envContext = webModule.getEnvContext();
                    // One InjectionServicesImpl, tied to this module's env context, is shared by
                    // the web archive and all its direct child archives.
                    InjectionServices injectionServices = new InjectionServicesImpl(envContext, webModule, webBDA);
                    webBDA.getServices().add(InjectionServices.class, injectionServices);
                    for (BeanDeploymentArchive subBda : webBDA.getBeanDeploymentArchives()) {
                        subBda.getServices().add(InjectionServices.class, injectionServices);
                    }

                    try {
                        // Probing the module loader decides whether RESTEasy CDI integration is
                        // set up; if the class is absent, the ClassNotFoundException skips both
                        // the init parameter and the extension.
                        webModule.getClassLoader().loadClass("com.fensalor.rs.CdiInjectorFactory");

                        webModule.addInitParameter("resteasy.injector.factory", "com.fensalor.rs.CdiInjectorFactory");
                        Iterable<Metadata<Extension>> extensions = deploymentImpl.getExtensions();
                        // The extension list is scanned so that ResteasyCdiExtension is added at
                        // most once across several WAR modules; one already loaded from the class
                        // loaders also counts.
                        boolean found = false;
                        for (Metadata<Extension> extension : extensions) {
                            if (extension.getValue() instanceof ResteasyCdiExtension) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                            // The extension is created with the module loader as context loader,
                            // and the previous loader is restored in finally; a RuntimeException
                            // during creation leaves the extension out and deployment continues.
                            Thread.currentThread().setContextClassLoader(webModule.getClassLoader());

                            try {
                                final ResteasyCdiExtension ext = new ResteasyCdiExtension();

                                Metadata<Extension> md = new Metadata<Extension>() {
                                    @Override
                                    public Extension getValue() {
                                        return ext;
                                    }

                                    @Override
                                    public String getLocation() {
                                        return "";
                                    }
                                };
                                deploymentImpl.addExtension(md);
                            } catch (RuntimeException ignore) {
                            } finally {
                                Thread.currentThread().setContextClassLoader(tccl);
                            }
                        }

                    } catch (ClassNotFoundException ignore) {
                    }
                }

                BeanDeploymentArchive ejbBDA = appBDA.getEjbBeanDeploymentArchive(module.getModuleReadableName());
                if (module.getModuleType() == ModuleType.EJB && ejbBDA != null) {
                    EJBModule ejbModule = (EJBModule) module;
                    InjectionServices injectionServices = null;
                    // EJB modules get one EjbModuleInjectionServicesImpl, shared by the EJB
                    // archive and its child archives, as in the web case.
                    injectionServices = new EjbModuleInjectionServicesImpl(ejbModule);
                    ejbBDA.getServices().add(InjectionServices.class, injectionServices);
                    for (BeanDeploymentArchive subBda : ejbBDA.getBeanDeploymentArchives()) {
                        subBda.getServices().add(InjectionServices.class, injectionServices);
                    }
                }
            }
            // Stored before booting because setResourceLoader reads the deployment back from the
            // app.
            app.setWeldDepolyment(deploymentImpl);

            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            try {
                // Weld boots with the application loader as context loader; the caller's loader is
                // restored in finally on success or failure.
                Thread.currentThread().setContextClassLoader(app.getClassLoader());

                setResourceLoader(app);
                bootstrap.startExtensions(deploymentImpl.getExtensions());
                bootstrap.startContainer(Environments.SERVLET, deploymentImpl);
                // The flag is set right after startContainer, so a failure in any later step leads
                // stopCDIContainer to call shutdown; a failure in startExtensions or
                // startContainer leaves it unset and shutdown is skipped.
                app.setWeldContainerStarted(true);
                bootstrap.startInitialization();
                // This must run after startInitialization, since it calls bootstrap.getManager for
                // each archive, and before deployBeans.
                fireProcessInjectionTargetEvents(bootstrap, deploymentImpl);
                bootstrap. deployBeans();
                bootstrap.validateBeans();
                bootstrap.endInitialization();
            } catch (RuntimeException e) {
                //something has gone wrong, so tidy up
                try {
                    // On failure the container is stopped and the deployment is cleaned up and
                    // cleared from the app, then the original exception is rethrown; an exception
                    // from stopping propagates instead.
                    stopCDIContainer(app);
                } catch(Throwable t) {
                    throw t;
                }

                throw e;
            } finally {
                Thread.currentThread().setContextClassLoader(oldCl);
            }
        }
    }
    
    /**
     * Bean classes assignable to any of these types get an explicit ProcessInjectionTarget event;
     * a class matching two entries, such as one that is both a Servlet and a Filter, is passed
     * once per match.
     */
    private static final Class<?>[] NON_CONTEXT_CLASSES = {
        Servlet.class,
        ServletContextListener.class,
        Filter.class,
        HttpSessionListener.class,
        ServletRequestListener.class,
        JspTag.class
    };

    /**
     * For each archive tied to a module, loads every bean class through that module's loader and
     * fires events for classes of the listed types, plus javax.jms.MessageListener implementations
     * when that interface is loadable.
     */
    private static void fireProcessInjectionTargetEvents(WeldBootstrap bootstrap, DeploymentImpl impl) {
        Collection<BeanDeploymentArchive> bdaList = impl.getBeanDeploymentArchives();

        boolean isFullProfile = false;
        Class<?> messageListenerClass = null;
        try {
            // The context loader here is the application loader set by startCDIContainer; if it
            // cannot load MessageListener, JMS listener classes get no event.
            messageListenerClass = Thread.currentThread().getContextClassLoader().loadClass("javax.jms.MessageListener");
            isFullProfile = true;
        } catch (ClassNotFoundException cnfe) {
            isFullProfile = false;
        }

        for (BeanDeploymentArchive bda : bdaList) {
            // Only check bda for module
            J2EEModule currentModule = impl.getAppBeanDeploymentArchive().getModule(bda);
            // Archives for which getModule returns null are skipped, since there is no module
            // loader to load their classes.
            if (currentModule == null) {
                continue;
            }

            ClassLoader classLoader = currentModule.getClassLoader();
            Collection<String> bdaClasses = bda.getBeanClasses();
            for (String bdaClassName : bdaClasses) {
                Class<?> bdaClazz = null;
                try {
                    // Any Throwable, including linkage errors, leaves the class null, so it is
                    // skipped without an event.
                    bdaClazz = classLoader.loadClass(bdaClassName);
                } catch (Throwable ignore) {
                }

                if (bdaClazz != null) {
                    for (Class<?> nonClazz : NON_CONTEXT_CLASSES) {
                        if (nonClazz.isAssignableFrom(bdaClazz)) {
                            firePITEvent(bootstrap, bda, bdaClazz);
                        }
                    }

                    if (isFullProfile) {
                        if (messageListenerClass.isAssignableFrom(bdaClazz)) {
                            firePITEvent(bootstrap, bda, bdaClazz);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void firePITEvent(WeldBootstrap bootstrap, BeanDeploymentArchive bda, Class<?> bdaClazz) {
        // An interface can match the types above, for example one extending Servlet, but it has no
        // injection target of its own and is skipped.
        if (bdaClazz.isInterface()) {
            return;
        }
        AnnotatedType<?> at = bootstrap.getManager(bda).createAnnotatedType(bdaClazz);
        // The archive must be an AbstractSimpleServiceRegistryBeanDeploymentArchive, or the cast
        // that stores the target throws ClassCastException.
        InjectionTarget<?> it = bootstrap.getManager(bda).fireProcessInjectionTarget(at);
        ((AbstractSimpleServiceRegistryBeanDeploymentArchive) bda).putInjectionTarget((AnnotatedType) at, (InjectionTarget) it);
    }

    /**
     * The app archive gets a loader over the application class loader, and each module archive and
     * its children get a loader over that module's loader. Any app-archive child still without one
     * then falls back to the application loader. The deployment must already be stored on the app.
     */
    private static void setResourceLoader(J2EEApplication app) {
        AppBeanDeploymentArchive appBDA = app.getWeldDepolyment().getAppBeanDeploymentArchive();
        appBDA.getServices().add(ResourceLoader.class, new ResourceLoaderImpl(app.getClassLoader()));

        for (J2EEModule module : app.getModuleList()) {
            BeanDeploymentArchive moduleBDA = appBDA.getModuleBeanDeploymentArchive(module);
            if (moduleBDA != null) {
                ResourceLoader loader = new ResourceLoaderImpl(module.getClassLoader());
                moduleBDA.getServices().add(ResourceLoader.class, loader);
                for (BeanDeploymentArchive subBDA : moduleBDA.getBeanDeploymentArchives()) {
                    subBDA.getServices().add(ResourceLoader.class, loader);
                }
            }
        }

        // This fallback pass runs last so the module loaders set above are not overwritten; only
        // archives whose lookup returns null receive the application loader.
        for (BeanDeploymentArchive bda : appBDA.getBeanDeploymentArchives()) {
            ResourceLoader resourceLoader = bda.getServices().get(ResourceLoader.class);
            if (resourceLoader == null) {
                bda.getServices().add(ResourceLoader.class, new ResourceLoaderImpl(app.getClassLoader()));
            }
        }
    }

    /**
     * Walks the cause chain to the first DefinitionException or DeploymentException; for example,
     * a RuntimeException caused by a DefinitionException yields "CDI definition failure:". A chain
     * with neither falls back to the deployment prefix, and the cause != t check stops on a
     * throwable that is its own cause.
     */
    private static String getDeploymentErrorMsgPrefix(Throwable t) {
        if (t instanceof DefinitionException) {
            return "CDI definition failure:";
        }
        if (t instanceof DeploymentException) {
            return "CDI deployment failure:";
        }
        final Throwable cause = t.getCause();
        if (cause != t && cause != null) {
            return getDeploymentErrorMsgPrefix(cause);
        }
        return "CDI deployment failure:";
    }

    // stop cdi container of app
    public static void stopCDIContainer(J2EEApplication app) {
        // Shutdown runs only when the started flag is set, but the bootstrap and deployment are
        // cleared on the app regardless, so a second call finds nothing to do.
        ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(app.getClassLoader());
        try {
            WeldBootstrap bootstrap = app.getWeldBootstrap();
            if (bootstrap != null) {
                if (app.isWeldContainerStarted()) {
                    bootstrap.shutdown();
                }
                app.setWeldBootstrap(null);
            }

            DeploymentImpl deploymentImpl = app.getWeldDepolyment();
            if (deploymentImpl != null) {
                deploymentImpl.cleanUp();
                app.setWeldDepolyment(null);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(currentContextClassLoader);
        }
    }
}
