/*
 * Static helpers that use the Weld bootstrap held by a module's application to create or inject
 * CDI-managed objects. createManagedBean and createInterceptorInstance find the archive that holds
 * the class, falling back to the module's own archive. They then take that archive's bean manager
 * and produce and inject an instance. injectManagedObject only injects an existing object, using
 * the module's archive. createCDIInjectionContext looks up the component BeanManager over JNDI and
 * produces an EJB instance without calling inject.
 */
package com.fensalor.cdi.help;

import com.fensalor.cdi.DeploymentImpl;
import com.fensalor.cdi.bda.AbstractSimpleServiceRegistryBeanDeploymentArchive;
import com.fensalor.cdi.bda.AppBeanDeploymentArchive;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.org.jboss.weld.bean.SessionBean;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.org.jboss.weld.manager.BeanManagerImpl;
import com.fensalor.org.jboss.weld.manager.api.WeldManager;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CDIService {
	public static <T> CDIInjectionContext<T> createManagedBean(J2EEModule module,Class<T> clazz){
		
		J2EEApplication application = module.getApplication();
		DeploymentImpl deploymentImpl = application.getWeldDepolyment();
		
		WeldBootstrap bootstrap = application.getWeldBootstrap();
		BeanDeploymentArchive bda = deploymentImpl.getBeanDeploymentArchive(clazz);
		// A class not registered in any archive falls back to the archive of the module itself.
		if(bda == null){
			bda = deploymentImpl.getAppBeanDeploymentArchive().getModuleBeanDeploymentArchive(module);
		}
		BeanManagerImpl beanManager = bootstrap.getManager(bda);
		// A null contextual gives a creational context that is not tied to any bean.
		CreationalContext<T> createContext = (CreationalContext<T>) beanManager.createCreationalContext(null);
		
		AnnotatedType<T> annotatedType = beanManager.createAnnotatedType(clazz);

		InjectionTarget<T> injectionTarget = null;
		// The cast requires the archive to be a simple-service-registry archive. A target cached
		// there is reused; otherwise one is built by firing the ProcessInjectionTarget event.
		injectionTarget = (InjectionTarget<T>) ((AbstractSimpleServiceRegistryBeanDeploymentArchive) bda).getInjectionTarget(annotatedType);
		if(injectionTarget == null){
			injectionTarget = beanManager.fireProcessInjectionTarget(annotatedType);
		}
		// produce runs the constructor and inject fills injection points. The target, context and
		// instance are returned together so the caller keeps all three.
		T obj = injectionTarget.produce(createContext);
		injectionTarget.inject(obj, createContext);
		return new CDIInjectionContext<T>(injectionTarget, createContext, obj);
	}
	
	/**
	 * Unlike createManagedBean, this always uses the module's archive and builds a fresh injection
	 * target on every call.
	 */
	public static void injectManagedObject(J2EEModule module,Object managedObject){
		J2EEApplication app = module.getApplication();
		AppBeanDeploymentArchive appBDA = app.getWeldDepolyment().getAppBeanDeploymentArchive();
		BeanDeploymentArchive bda = appBDA.getModuleBeanDeploymentArchive(module);
		WeldBootstrap bootstrap = app.getWeldBootstrap();
		BeanManager beanManager = bootstrap.getManager(bda);
		AnnotatedType annotatedType = beanManager.createAnnotatedType(managedObject.getClass());
		InjectionTarget it = beanManager.createInjectionTarget(annotatedType);
		CreationalContext cc = beanManager.createCreationalContext(null);
		// Only inject is called, so the object keeps its existing state apart from its injection
		// points. The creational context that owns any dependents is not returned.
		it.inject(managedObject, cc);
	} 
	public static <T> CDIInjectionContext<T> createCDIInjectionContext(EJBModel ejbModel) throws NamingException{
		Context context = new InitialContext();
		// The bean manager is looked up in the component environment of the calling code and cast
		// to the Weld implementation so EJB descriptors can be read.
		BeanManagerImpl beanManager = (BeanManagerImpl) context.lookup("java:comp/BeanManager");
		// The descriptor is found by the EJB model's name, and the session bean for it supplies
		// the creational context.
		EjbDescriptor<Object> ejbDescriptor = beanManager.getEjbDescriptor(ejbModel.getName());
		SessionBean<Object> bean = beanManager.getBean(ejbDescriptor); 
		InjectionTarget injectionTarget = beanManager.createInjectionTarget(ejbDescriptor);
		CreationalContext<?> createContext = beanManager.createCreationalContext(bean);
		// Only produce is called here, so no injection is done on the returned instance.
		Object obj = injectionTarget.produce(createContext);
		return new CDIInjectionContext<T>(injectionTarget, createContext, (T)obj);
	}
	
	public static <T> T createInterceptorInstance(J2EEModule module,Class<T> interceptorClass){
		J2EEApplication application = module.getApplication();
		DeploymentImpl deploymentImpl = application.getWeldDepolyment();
		WeldBootstrap bootstrap = application.getWeldBootstrap();
		BeanDeploymentArchive bda = deploymentImpl.getBeanDeploymentArchive(interceptorClass);
		if(bda == null){
			bda = deploymentImpl.getAppBeanDeploymentArchive().getModuleBeanDeploymentArchive(module);
		}
		BeanManagerImpl beanManager = bootstrap.getManager(bda);
		AnnotatedType<T> annotatedType = beanManager.createAnnotatedType(interceptorClass);
		CreationalContext<T> cc = (CreationalContext<T>) beanManager.createCreationalContext(null);
		// Weld's interceptor injection target is used instead of a plain one, so the class is
		// built as an interceptor; a cached target is not looked up.
		InjectionTarget<T> it = ((WeldManager)beanManager).getInjectionTargetFactory(annotatedType).createInterceptorInjectionTarget();
		T interceptorInstance = it.produce(cc);
		it.inject(interceptorInstance, cc);
		return interceptorInstance;
	}
}
