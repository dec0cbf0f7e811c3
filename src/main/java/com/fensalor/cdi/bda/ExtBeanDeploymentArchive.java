/*
 * An archive with a random id whose bean classes are registered one by one, each class's loader
 * remembered by name so getClassLoader can return it later. Linked archives are added explicitly,
 * and it has no beans.xml and an EJB list that starts empty.
 */
package com.fensalor.cdi.bda;

import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.util.Uuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	private Set<String> beanClasses = new HashSet<String>();
	private List<BeanDeploymentArchive> bdas = new ArrayList<BeanDeploymentArchive>();
	private List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
	private Map<String, ClassLoader> classloaderMap = new HashMap<String, ClassLoader>();

	public ExtBeanDeploymentArchive() {
		super(Uuid.randomUUID().toString());
	}

	public void addBeanClass(Class<?> clazz) {
		beanClasses.add(clazz.getName());
		// A later class with the same name replaces the stored loader while the name set keeps a
		// single entry.
		classloaderMap.put(clazz.getName(), clazz.getClassLoader());
	}

	public ClassLoader getClassLoader(String className) {
		return classloaderMap.get(className);
	}

	@Override
	public Collection<String> getBeanClasses() {
		return beanClasses;
	}

	public void addBeanDeploymentArchives(Collection<? extends BeanDeploymentArchive> archives) {
		for (BeanDeploymentArchive bda : archives) {
			// The identity check keeps this archive out of its own list; repeated calls can add
			// the same archive twice.
			if (bda != this) {
				bdas.add(bda);
			}
		}
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		return bdas;
	}

	@Override
	public BeansXml getBeansXml() {
		return null;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return ejbs;
	}

	@Override
	public void cleanup() {
		// Only the loader map is emptied; bean class names, linked archives and the EJB list
		// remain.
		classloaderMap.clear();
	}
}
