/*
 * Hands RESTEasy a constructor injector that obtains JAX-RS classes from CDI when they resolve to
 * a bean, and falls back to RESTEasy's reflective construction when they do not. The bean manager
 * is looked up in JNDI once, when the factory is built. The session-bean map comes from
 * ResteasyCdiExtension and tells which bean type to look up for an EJB resource. Property,
 * parameter and method injectors are always RESTEasy's own, so JAX-RS injection still runs on the
 * object CDI returns.
 */
package com.fensalor.rs;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.resteasy.core.InjectorFactoryImpl;
import org.jboss.resteasy.core.ValueInjector;
import org.jboss.resteasy.spi.ConstructorInjector;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.InjectorFactory;
import org.jboss.resteasy.spi.MethodInjector;
import org.jboss.resteasy.spi.PropertyInjector;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.metadata.Parameter;
import org.jboss.resteasy.spi.metadata.ResourceClass;
import org.jboss.resteasy.spi.metadata.ResourceConstructor;
import org.jboss.resteasy.spi.metadata.ResourceLocator;

/**
 * RESTEasy injector factory (named by the init parameter resteasy.injector.factory) that takes
 * resources and providers that are CDI beans from the application's bean manager; everything else,
 * and the JAX-RS field and parameter injection, stays with RESTEasy's own factory.
 */
public class CdiInjectorFactory implements InjectorFactory {
	/**
	 * Receives every request this factory does not serve itself.
	 */
	private final InjectorFactory delegate = new InjectorFactoryImpl();
	private final BeanManager manager;
	/**
	 * Keyed by EJB bean class, valued by the view type a session bean is resolved through.
	 */
	private final Map<Class<?>, Type> sessionBeanInterface;

	public CdiInjectorFactory() {
		try {
			// Done in the constructor, so without a bound bean manager the factory itself cannot
			// be created.
			manager = (BeanManager) new InitialContext().lookup("java:comp/BeanManager");
		} catch (NamingException e) {
			throw new IllegalStateException("The CDI bean manager is not bound under java:comp/BeanManager", e);
		}
		// The map is the extension's own field, filled as session beans are processed;
		// getExtension fails when the extension is not registered.
		sessionBeanInterface = manager.getExtension(ResteasyCdiExtension.class).getSessionBeanInterface();
	}

	@Override
	public ConstructorInjector createConstructor(Constructor constructor, ResteasyProviderFactory factory) {
		ConstructorInjector injector = createCdiConstructor(constructor.getDeclaringClass());
		// A null injector means the class is not a resolvable bean.
		return injector != null ? injector : delegate.createConstructor(constructor, factory);
	}

	@Override
	public ConstructorInjector createConstructor(ResourceConstructor constructor, ResteasyProviderFactory factory) {
		ConstructorInjector injector = createCdiConstructor(constructor.getResourceClass().getClazz());
		return injector != null ? injector : delegate.createConstructor(constructor, factory);
	}

	private ConstructorInjector createCdiConstructor(Class<?> clazz) {
		Type type = sessionBeanInterface.get(clazz);
		boolean sessionBean = type != null;
		if (type == null) {
			type = clazz;
		}
		Set<Bean<?>> beans = manager.getBeans(type);
		// No bean of that type: RESTEasy builds the object by reflection.
		if (beans.isEmpty()) {
			return null;
		}
		Bean<?> bean = manager.resolve(beans);
		if (bean == null) {
			return null;
		}
		return new CdiConstructorInjector(bean, type, sessionBean);
	}

	/**
	 * Gives the contextual instance itself for a normal-scoped bean (not its client proxy), so that
	 * RESTEasy's field injection reaches the object that serves the request.
	 */
	private class CdiConstructorInjector implements ConstructorInjector {
		private final Bean<?> bean;
		private final Type type;
		private final boolean sessionBean;

		CdiConstructorInjector(Bean<?> bean, Type type, boolean sessionBean) {
			this.bean = bean;
			this.type = type;
			this.sessionBean = sessionBean;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object construct() {
			// The creational context is made per construction, so each object gets its own
			// dependent instances.
			CreationalContext cc = manager.createCreationalContext(bean);
			// A normal-scoped non-session bean, such as a root resource the extension made
			// request-scoped, comes straight from its context, creating it if absent. Session
			// beans and pseudo-scoped beans go through getReference, typed by the view type.
			if (!sessionBean && manager.isNormalScope(bean.getScope())) {
				return manager.getContext(bean.getScope()).get((Bean) bean, cc);
			}
			return manager.getReference(bean, type, cc);
		}

		@Override
		public Object construct(HttpRequest request, HttpResponse response) {
			// The request and response are not needed, because the object comes from CDI.
			return construct();
		}

		@Override
		public Object[] injectableArguments() {
			// CDI supplies the object whole, so there are never constructor arguments.
			return new Object[0];
		}

		@Override
		public Object[] injectableArguments(HttpRequest request, HttpResponse response) {
			return new Object[0];
		}
	}

	@Override
	public PropertyInjector createPropertyInjector(Class resourceClass, ResteasyProviderFactory factory) {
		// Field and setter injection such as @Context or @PathParam is RESTEasy's, applied to the
		// object construct returned.
		return delegate.createPropertyInjector(resourceClass, factory);
	}

	@Override
	public PropertyInjector createPropertyInjector(ResourceClass resourceClass, ResteasyProviderFactory factory) {
		return delegate.createPropertyInjector(resourceClass, factory);
	}

	@Override
	public ValueInjector createParameterExtractor(Class injectTargetClass, AccessibleObject injectTarget,
			Class type, Type genericType, Annotation[] annotations, ResteasyProviderFactory factory) {
		return delegate.createParameterExtractor(injectTargetClass, injectTarget, type, genericType, annotations,
				factory);
	}

	@Override
	public ValueInjector createParameterExtractor(Class injectTargetClass, AccessibleObject injectTarget,
			Class type, Type genericType, Annotation[] annotations, boolean useDefault,
			ResteasyProviderFactory factory) {
		return delegate.createParameterExtractor(injectTargetClass, injectTarget, type, genericType, annotations,
				useDefault, factory);
	}

	@Override
	public ValueInjector createParameterExtractor(Parameter parameter, ResteasyProviderFactory factory) {
		return delegate.createParameterExtractor(parameter, factory);
	}

	@Override
	public MethodInjector createMethodInjector(ResourceLocator method, ResteasyProviderFactory factory) {
		return delegate.createMethodInjector(method, factory);
	}
}
