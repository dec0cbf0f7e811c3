package com.fensalor.rs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.ProcessSessionBean;
import javax.enterprise.inject.spi.WithAnnotations;
import javax.enterprise.util.AnnotationLiteral;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

/**
 * Makes JAX-RS classes CDI beans with the JAX-RS life cycle: a root resource without a scope of
 * its own lives for one request, a provider or Application subclass for the application. Also
 * records which bean type stands for an EJB resource, for CdiInjectorFactory.
 */
public class ResteasyCdiExtension implements Extension {
	@SuppressWarnings("serial")
	private static final Annotation REQUEST_SCOPED = new AnnotationLiteral<RequestScoped>() {
	};
	@SuppressWarnings("serial")
	private static final Annotation APPLICATION_SCOPED = new AnnotationLiteral<ApplicationScoped>() {
	};

	private final Map<Class<?>, Type> sessionBeanInterface = new HashMap<Class<?>, Type>();

	public <T> void observeJaxrsTypes(@Observes @WithAnnotations({ Path.class, Provider.class }) ProcessAnnotatedType<T> event,
			BeanManager beanManager) {
		AnnotatedType<T> type = event.getAnnotatedType();
		if (type.isAnnotationPresent(Path.class)) {
			addScope(event, beanManager, REQUEST_SCOPED);
		} else if (type.isAnnotationPresent(Provider.class)) {
			addScope(event, beanManager, APPLICATION_SCOPED);
		}
	}

	/**
	 * Fires for every type assignable to Application, annotated or not.
	 */
	public <T extends Application> void observeApplications(@Observes ProcessAnnotatedType<T> event,
			BeanManager beanManager) {
		addScope(event, beanManager, APPLICATION_SCOPED);
	}

	/**
	 * Only concrete classes that are no session beans and declare no scope of their own.
	 */
	private static <T> void addScope(ProcessAnnotatedType<T> event, BeanManager beanManager, Annotation scope) {
		AnnotatedType<T> type = event.getAnnotatedType();
		Class<T> clazz = type.getJavaClass();
		// Interfaces and abstract classes become no beans. Session bean life cycles belong to the
		// EJB container, and CDI rejects a request scope on a stateless bean. A scope the class
		// declares itself, @Dependent included, is kept.
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) || isSessionBean(type)
				|| hasScope(type, beanManager)) {
			return;
		}
		event.setAnnotatedType(new JaxrsAnnotatedType<T>(type, scope));
	}

	/**
	 * A session bean resource is reached through its no-interface view when it has one, else
	 * through its first business interface.
	 */
	public <T> void observeSessionBeans(@Observes ProcessSessionBean<T> event) {
		Class<?> beanClass = event.getAnnotatedBeanClass().getJavaClass();
		if (!beanClass.isAnnotationPresent(Path.class)) {
			return;
		}
		Type chosen = null;
		for (Type t : event.getBean().getTypes()) {
			// The bean class itself among the bean types means a no-interface view, and it wins at
			// once.
			if (t == beanClass) {
				chosen = t;
				break;
			}
			// Otherwise the first interface in the iteration order of getTypes(), which is a set,
			// is chosen. Serializable is not taken as a business interface.
			if (chosen == null && t instanceof Class && ((Class<?>) t).isInterface()
					&& t != java.io.Serializable.class) {
				chosen = t;
			}
		}
		// A bean with neither is not recorded.
		if (chosen != null) {
			sessionBeanInterface.put(beanClass, chosen);
		}
	}

	/**
	 * The map itself, not a copy.
	 */
	public Map<Class<?>, Type> getSessionBeanInterface() {
		return sessionBeanInterface;
	}

	private static boolean isSessionBean(AnnotatedType<?> type) {
		return type.isAnnotationPresent(Stateless.class) || type.isAnnotationPresent(Stateful.class)
				|| type.isAnnotationPresent(Singleton.class);
	}

	private static boolean hasScope(AnnotatedType<?> type, BeanManager beanManager) {
		for (Annotation a : type.getAnnotations()) {
			if (beanManager.isScope(a.annotationType())) {
				return true;
			}
		}
		return false;
	}
}
