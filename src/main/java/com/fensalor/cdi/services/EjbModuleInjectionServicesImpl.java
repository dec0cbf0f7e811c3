/*
 * Handles Java EE environment injection for the non-EJB classes of one EJB module as Weld creates
 * and injects their instances. When an injection target is registered, the class's references are
 * discovered, initialized, resolved against the module and added to a context shared by this
 * instance. Around each injection, that shared context injects resources into the instance before
 * Weld continues. Module EJB classes and their subclasses are skipped in both steps, and cleanup
 * clears the module and context, so it must be the last call.
 */
package com.fensalor.cdi.services;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EnvAnnotationProcessor;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.NamedObject;
import com.fensalor.deploy.runtime.Resolveable;
import com.fensalor.org.jboss.weld.injection.spi.InjectionContext;
import com.fensalor.org.jboss.weld.injection.spi.InjectionServices;

import javax.enterprise.inject.InjectionException;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.InjectionTarget;

/**
 * {@link InjectionServices}的实现类。
 */
public class EjbModuleInjectionServicesImpl implements InjectionServices {
	private EJBModule ejbModule;
	private EnvContext envContext;

	/**
	 * 基于指定的ejbModule构造一个EjbModuleInjectionServicesImpl实例对象。
	 * 
	 * @param ejbModule
	 *            EJB模块对象
	 */
	public EjbModuleInjectionServicesImpl(EJBModule ejbModule) {
		this.ejbModule = ejbModule;
		this.envContext = new EnvContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void aroundInject(InjectionContext<T> injectionContext) {
		Object instance = injectionContext.getTarget();
		boolean isEjb = false;
		// A class counts as an EJB when some bean class of the module is the same as, or a
		// supertype of, the instance's class.
		for (EJBModel ejb : ejbModule.getEjbList()) {
			if (ejb.getEjbClass().isAssignableFrom(instance.getClass())) {
				isEjb = true;
				break;
			}
		}

		if (!isEjb) {
			try {
				envContext.injectResources(instance, null);
			} catch (Exception e) {
				throw new InjectionException(e);
			}
		}

		// Weld's own injection runs for every instance, EJB or not, after any environment
		// resources are set.
		injectionContext.proceed();
	}

	/**
	 * 在产生InjectionTarget时，对于非EJB类，把其env上下文信息与其Injection相关联。
	 * @param injectionTarget CDI InjectionTarget
	 * @param annotatedType InjectionTarget对应的 AnnotatedType
	 */
	@Override
	public <T> void registerInjectionTarget(InjectionTarget<T> injectionTarget, AnnotatedType<T> annotatedType) {
		boolean isEjb = false;
		for (EJBModel ejb : ejbModule.getEjbList()) {
			if (ejb.getEjbClass().isAssignableFrom(annotatedType.getJavaClass())) {
				isEjb = true;
				break;
			}
		}

		// Only non-EJB types get their references added to the shared context that aroundInject
		// later uses.
		if (!isEjb) {
			staticRegisterInjectionTarget(injectionTarget, annotatedType, ejbModule, envContext);
		}
	}
	
	/**
	 * 基于AnnotatedType和EJB模块，从对应的类上获取Injection信息，并将其保存到指定的envContext中。
	 * @param injectionTarget  CDI InjectionTarget对象
	 * @param annotatedType AnnotatedType 对象
	 * @param ejbModule 应用中的EJB模块
	 * @param envContext Injection保存容器
	 */
	public static <T> void staticRegisterInjectionTarget(InjectionTarget<T> injectionTarget, AnnotatedType<T> annotatedType, J2EEModule ejbModule, EnvContext envContext) {
		try {			
			// References are gathered into a fresh context, so the shared context receives none of
			// them if discovery, initialization or resolution throws.
			EnvContext localEnvContext = new EnvContext();
			EnvAnnotationProcessor.discoverDependencies(annotatedType.getJavaClass(), localEnvContext, ejbModule);
			localEnvContext.initializeInjections(ejbModule, ejbModule.getClassLoader());
			// Only references that implement Resolveable are resolved against the module; the rest
			// are added unchanged.
			for (NamedObject ref : localEnvContext.getNamedObjects()) {
				if (ref instanceof Resolveable) {
					ejbModule.resolveExternalReference((Resolveable) ref);
				}
			}
			
			for (NamedObject ref : localEnvContext.getNamedObjects()) {
				envContext.addNamedObject(ref);
			}		
		} catch (Exception e) {
			// Any failure is rethrown as the CDI InjectionException, wrapping the cause.
			throw new InjectionException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanup() {
		this.ejbModule = null;
		this.envContext = null;
	}
}
