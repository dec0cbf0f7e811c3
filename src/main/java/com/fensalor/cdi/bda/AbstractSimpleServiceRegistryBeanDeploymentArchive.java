/*
 * Base for the bean archives in this package. It holds the archive id, creates a
 * SimpleServiceRegistry on first request, and caches injection targets per annotated type. cleanup
 * empties that cache and cleans the registry if one was ever created. It then cleans each EJB
 * descriptor that the subclass reports through getEjbs, unwrapping InternalEjbDescriptor wrappers
 * first so the EjbDescriptorImpl underneath is reached.
 */
package com.fensalor.cdi.bda;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.org.jboss.weld.bootstrap.api.ServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.ejb.InternalEjbDescriptor;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.InjectionTarget;

public abstract class AbstractSimpleServiceRegistryBeanDeploymentArchive implements BeanDeploymentArchive {
	/**
	 * Keyed by AnnotatedType equality; putting a second target for the same type replaces the
	 * first, and lookups for an unknown type return null.
	 */
	private final Map<AnnotatedType<?>, InjectionTarget<?>> itMap = new HashMap<AnnotatedType<?>, InjectionTarget<?>>();

	protected SimpleServiceRegistry simpleServiceRegistry = null;

	protected String id;

	public AbstractSimpleServiceRegistryBeanDeploymentArchive(String id) {
		this.id = id;
	}

	@Override
	public ServiceRegistry getServices() {
		// The registry is built lazily, so cleanup can skip it when getServices was never called.
		if (simpleServiceRegistry == null) {
			simpleServiceRegistry = new SimpleServiceRegistry();
		}
		return simpleServiceRegistry;
	}

	@Override
	public String getId() {
		return id;
	}

	public void putInjectionTarget(AnnotatedType<?> at, InjectionTarget<?> it) {
		itMap.put(at, it);
	}

	public InjectionTarget<?> getInjectionTarget(AnnotatedType<?> at) {
		return itMap.get(at);
	}

	public void cleanup() {
		itMap.clear();
		
		if (simpleServiceRegistry != null) {
			simpleServiceRegistry.cleanup();
		}
		
		for (EjbDescriptor<?> ejbDesc : getEjbs()) {
			if (ejbDesc instanceof InternalEjbDescriptor)
				ejbDesc = ((InternalEjbDescriptor) ejbDesc).delegate();
			if (ejbDesc instanceof EjbDescriptorImpl) {
				EjbDescriptorImpl<?> ejbDescriptorImpl = (EjbDescriptorImpl<?>) ejbDesc;
				ejbDescriptorImpl.cleanup();
			}
		}
	}
}
