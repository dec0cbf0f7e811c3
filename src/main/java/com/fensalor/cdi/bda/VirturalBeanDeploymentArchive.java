package com.fensalor.cdi.bda;

import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Archive that stands for no jar or folder of its own: it has no bean classes, EJBs or beans.xml,
 * only an id, services and the archives it can see.
 */
public class VirturalBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	/**
	 * The live list is returned by getBeanDeploymentArchives, so archives added to it are the ones
	 * this archive can see.
	 */
	private Collection<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();

	public VirturalBeanDeploymentArchive(String id) {
		super(id);
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		return beanDeploymentArchives;
	}

	@Override
	public Collection<String> getBeanClasses() {
		return Collections.emptyList();
	}

	@Override
	public BeansXml getBeansXml() {
		// Null stands for no beans.xml at all, since this archive has no folder of its own.
		return null;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return Collections.emptyList();
	}
}
