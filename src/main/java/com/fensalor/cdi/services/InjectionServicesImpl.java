package com.fensalor.cdi.services;

import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.InjectionInfo;
import com.fensalor.deploy.runtime.NamedObject;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.org.jboss.weld.injection.spi.InjectionContext;
import com.fensalor.org.jboss.weld.injection.spi.InjectionServices;

import javax.enterprise.inject.InjectionException;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.InjectionTarget;

/**
 * Java EE resource injection for the CDI beans of a web module, through the web module's
 * environment. EJBs of the archive are left to the EJB container, which injects them itself.
 */
public class InjectionServicesImpl implements InjectionServices {
	private EnvContext envContext;
	private WebModule webModule;
	private BeanDeploymentArchive bda;

	public InjectionServicesImpl(EnvContext envContext, WebModule webModule, BeanDeploymentArchive bda) {
		this.envContext = envContext;
		this.webModule = webModule;
		this.bda = bda;
	}

	@Override
	public <T> void aroundInject(InjectionContext<T> injectionContext) {
		Object instance = injectionContext.getTarget();
		// EJB instances are skipped, because the EJB container injects their resources itself.
		if (!isEjb(instance.getClass())) {
			try {
				envContext.injectResources(instance, null);
			} catch (Exception e) {
				throw new InjectionException(e);
			}
		}
		// Runs for every instance, after Java EE resources are set.
		injectionContext.proceed();
	}

	/**
	 * Classes the web module has not already described (web components are) get their resource
	 * references discovered and added to the module environment.
	 */
	@Override
	public <T> void registerInjectionTarget(InjectionTarget<T> injectionTarget, AnnotatedType<T> annotatedType) {
		Class<T> clazz = annotatedType.getJavaClass();
		// EJBs are left out here as in aroundInject.
		if (!isEjb(clazz) && !isKnown(clazz)) {
			EjbModuleInjectionServicesImpl.staticRegisterInjectionTarget(injectionTarget, annotatedType, webModule,
					envContext);
		}
	}

	/**
	 * Also matches subclasses of an EJB bean class. Every EJB of the archive is scanned on each
	 * call.
	 */
	private boolean isEjb(Class<?> clazz) {
		for (EjbDescriptor<?> ejb : bda.getEjbs()) {
			if (ejb.getBeanClass().isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

	private boolean isKnown(Class<?> clazz) {
		for (NamedObject obj : envContext.getNamedObjects()) {
			for (InjectionInfo injection : obj.getInjections()) {
				// Compared by name, so a same-named class from another loader also counts as
				// known.
				if (clazz.getName().equals(injection.getTargetClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void cleanup() {
		// After this, the service cannot be used again.
		envContext = null;
		webModule = null;
		bda = null;
	}
}
