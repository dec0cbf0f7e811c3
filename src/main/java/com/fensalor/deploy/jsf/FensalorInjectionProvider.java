/*
 * Plugs the web container into JSF as its injection provider: each bean's class goes through
 * module discovery once per class name, then its dependencies are injected through CDI when the
 * application supports it or through the container's environment context otherwise. Post-construct
 * and pre-destroy hand the bean to the container's callback invocation with different codes, and
 * every failure is wrapped in InjectionProviderException.
 */
package com.fensalor.deploy.jsf;

import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;
import com.sun.faces.spi.DiscoverableInjectionProvider;
import com.sun.faces.spi.InjectionProviderException;

import java.util.Set;

import javax.servlet.ServletContext;

public class FensalorInjectionProvider extends DiscoverableInjectionProvider {
    
    private WebContainer container;

    private Set<String> scanedManagerBean = Utils.newSet();

    public FensalorInjectionProvider(ServletContext container) {
        // Any other context leaves container null, and every later method needs it set.
        if (container instanceof WebContainer) {
            this.container = (WebContainer)container;
        } 
    }
    
    public void inject(Object bean) throws InjectionProviderException {
        String clazzName = bean.getClass().getCanonicalName();
        // Classes whose canonical name is already in the set skip discovery; the lock is on the
        // class object, so it is shared by all provider instances.
        if (!this.scanedManagerBean.contains(clazzName)) {
            synchronized (FensalorInjectionProvider.class) {
                this.container.getWebModule().discoverClass(bean.getClass());
                this.scanedManagerBean.add(clazzName);
            }
        }
        try {
            WebModule module = container.getWebModule();
            J2EEApplication app = module.getApplication();
            // Any Throwable from either path, errors included, is rethrown wrapped.
            if (app.isSupportCDI()) {
                CDIService.injectManagedObject(module, bean);
            } else {
                container.getEnvContext().injectResources(bean, container);
            }
        } catch (Throwable ex) {
            throw new InjectionProviderException(ex);
        }
    }
    
    public void invokePostConstruct(Object bean)
        throws InjectionProviderException {
        try {
            container.invokeCallbackMethods(bean, 0);
        } catch (Throwable ex) {
            throw new InjectionProviderException(ex);
        }
    }
    
    public void invokePreDestroy(Object bean)
        throws InjectionProviderException {
        try {
            container.invokeCallbackMethods(bean, 1);
        } catch (Throwable ex) {
            throw new InjectionProviderException(ex);
        }
    }
}
