/*
 * Bridges Weld's EJB SPI to the server's EJB models: each Weld descriptor is unwrapped to the
 * EjbDescriptorImpl that holds the EJBModel. resolveEjb looks up or creates a local reference and
 * wraps it for Weld, and registerInterceptors copies the CDI interceptor bindings onto the model
 * as EJB interceptors. Class-level interceptors are collected first so method-level binding can
 * skip them, keeping one interceptor class from being added at both levels.
 */
package com.fensalor.cdi.services;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.cdi.ejb.SessionObjectReferenceImpl;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EnvAnnotationProcessor;
import com.fensalor.deploy.runtime.Interceptor;
import com.fensalor.ejb.container.EJBLocalBeanProxy;
import com.fensalor.ejb.container.ManagedBeanContainer;
import com.fensalor.org.jboss.weld.ejb.InternalEjbDescriptor;
import com.fensalor.org.jboss.weld.ejb.api.SessionObjectReference;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.org.jboss.weld.ejb.spi.EjbServices;
import com.fensalor.org.jboss.weld.ejb.spi.InterceptorBindings;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.EJBException;
import javax.enterprise.inject.spi.InterceptionType;
import javax.naming.InitialContext;

/**
 * Gives Weld references to the server's session beans and hands the CDI interceptors bound to a
 * bean to its EJB model, where the EJB container runs them like any other interceptor.
 */
public class EjbServicesImpl implements EjbServices {
	/**
	 * Callback kinds whose interceptors are treated as bound to the whole bean class.
	 */
	private static final InterceptionType[] LIFECYCLE = { InterceptionType.POST_CONSTRUCT,
			InterceptionType.PRE_DESTROY, InterceptionType.PRE_PASSIVATE, InterceptionType.POST_ACTIVATE };
	/**
	 * Kinds of method interception collected for each business method.
	 */
	private static final InterceptionType[] BUSINESS = { InterceptionType.AROUND_INVOKE,
			InterceptionType.AROUND_TIMEOUT };

	/**
	 * Weld may pass its own InternalEjbDescriptor wrapper, whose delegate is the EjbDescriptorImpl
	 * this server created; any other descriptor type fails the cast with ClassCastException.
	 */
	private static EJBModel getModel(EjbDescriptor<?> descriptor) {
		if (descriptor instanceof InternalEjbDescriptor) {
			descriptor = ((InternalEjbDescriptor<?>) descriptor).delegate();
		}
		return ((EjbDescriptorImpl<?>) descriptor).getEJBModel();
	}

	/**
	 * A new session for a stateful bean, the shared one for stateless and singleton beans; through
	 * the local business view, else the no-interface view.
	 */
	@Override
	public SessionObjectReference resolveEjb(EjbDescriptor<?> descriptor) {
		EJBModel model = getModel(descriptor);
		try {
			// A local business view takes priority over the no-interface view; the flag given to
			// SessionObjectReferenceImpl is false here and true for the no-interface reference.
			if (model.getBusinessLocal() != null) {
				Object ref = new InitialContext().lookup(model.getBusinessLocalJndiName());
				return new SessionObjectReferenceImpl(ref, false);
			}
			if (model.isLocalBean()) {
				Object ref;
				// A managed bean container makes its proxy directly, other beans are looked up by
				// their global JNDI name; an EJBLocalBeanProxy is then unwrapped so Weld receives
				// the local bean object rather than the proxy wrapper.
				if (model.getContainer() instanceof ManagedBeanContainer) {
					ref = ((ManagedBeanContainer) model.getContainer()).createLocalBeanProxy();
				} else {
					ref = new InitialContext().lookup(model.getLocalBeanGlobalJndiName());
				}
				if (ref instanceof EJBLocalBeanProxy) {
					ref = ((EJBLocalBeanProxy) ref).getLocalBeanObject();
				}
				return new SessionObjectReferenceImpl(ref, true);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException("Cannot resolve EJB " + model.getName(), e);
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new UndeclaredThrowableException(e);
		}
		// Reached only when the bean has neither a local business interface nor a no-interface
		// view, for example a bean with only remote interfaces.
		throw new IllegalArgumentException("EJB " + model.getName() + " has no local view");
	}

	/**
	 * Interceptors bound to the bean class (those with lifecycle callbacks) become class-level
	 * interceptors; the others are bound to each business method they intercept.
	 */
	@Override
	public void registerInterceptors(EjbDescriptor<?> descriptor, InterceptorBindings bindings) {
		EJBModel model = getModel(descriptor);
		// The LinkedHashSet keeps an interceptor class bound to several lifecycle types only once,
		// in the order Weld reported them.
		Set<Class<?>> classLevel = new LinkedHashSet<Class<?>>();
		for (InterceptionType type : LIFECYCLE) {
			for (javax.enterprise.inject.spi.Interceptor<?> i : bindings.getLifecycleInterceptors(type)) {
				classLevel.add(i.getBeanClass());
			}
		}
		for (Class<?> c : classLevel) {
			// An interceptor class the model already has at class level is not added a second
			// time.
			if (model.getClassInterceptor(c.getName()) == null) {
				model.addClassInterceptor(newInterceptor(c, Interceptor.CLASS_LEVEL, model));
			}
		}
		// Walks the bean class and its superclasses up to, but not including, Object, so inherited
		// methods get their bindings too; static, private and synthetic methods such as bridge
		// methods are skipped.
		for (Class<?> c = model.getEjbClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isSynthetic() || Modifier.isStatic(m.getModifiers()) || Modifier.isPrivate(m.getModifiers())) {
					continue;
				}
				Set<Class<?>> bound = new LinkedHashSet<Class<?>>();
				for (InterceptionType type : BUSINESS) {
					for (javax.enterprise.inject.spi.Interceptor<?> i : bindings.getMethodInterceptors(type, m)) {
						// An interceptor already registered at class level would otherwise run
						// twice for this method.
						if (!classLevel.contains(i.getBeanClass())) {
							bound.add(i.getBeanClass());
						}
					}
				}
				for (Class<?> ic : bound) {
					model.addMethodInterceptor(newInterceptor(ic, Interceptor.METHOD_LEVEL, model), m, 0);
				}
			}
		}
	}

	/**
	 * Builds the model-side interceptor; its callbacks are discovered through
	 * EnvAnnotationProcessor and then checked against the bean's model before it is registered.
	 */
	private static Interceptor newInterceptor(Class<?> clazz, int level, EJBModel model) {
		Interceptor interceptor = new Interceptor(clazz, level);
		EnvAnnotationProcessor.discoverCallbacks(interceptor);
		interceptor.checkEjbCallbacks(model);
		return interceptor;
	}

	/**
	 * Keeps no state, so there is nothing to release.
	 */
	@Override
	public void cleanup() {
	}
}
