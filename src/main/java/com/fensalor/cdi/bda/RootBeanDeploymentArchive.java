/*
 * Top-level archive for an application, with id "root/" plus the application name. It holds no
 * bean classes, EJBs or beans.xml of its own, and it exposes the archives of the given
 * AppBeanDeploymentArchive as its children.
 */
package com.fensalor.cdi.bda;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * application root bda
 *
 */
public class RootBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	
	// app bda
    private AppBeanDeploymentArchive appBeanDeploymentArchive;
    
	public RootBeanDeploymentArchive(J2EEApplication app, AppBeanDeploymentArchive appBeanDeploymentArchive) {
		super("root/" + app.getName());
		this.appBeanDeploymentArchive = appBeanDeploymentArchive;
	}

	@Override
	public Collection<String> getBeanClasses() {
		// Returns a new empty list on each call, so adding to it changes nothing here.
		return new ArrayList<String>();
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		return appBeanDeploymentArchive.getBeanDeploymentArchives();
	}

	public BeansXml getBeansXml() {
		return null;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return new ArrayList<EjbDescriptor<?>>();
	}

}
