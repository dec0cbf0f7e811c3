/*
 * Turns an exploded directory into a bean archive when it holds META-INF/beans.xml. The builder
 * parses that file, then the constructor walks the directory tree for .class files, records their
 * class names, and creates an EJB descriptor for each supplied EJB whose class was found. The list
 * of nested archives starts empty and is filled by callers.
 */
package com.fensalor.cdi.bda;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.enterprise.inject.spi.DefinitionException;

public class FolderBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	private BeansXml beansXml;
	private List<String> beanClasses = new ArrayList<String>();
	private List<EjbDescriptor<?>> ejbDescs = new ArrayList<EjbDescriptor<?>>();
	private List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();

	/**
	 * FolderBeanDeploymentArchive consists of META-INF/beans.xml and the
	 * ".class" files found in the folder
	 */
	public static BeanDeploymentArchive buildFolderBeanDeploymentArchive(WeldBootstrap bootstrap, File folder,
			String id, EJBModel[] ejbs) {
		/*
		 * The folder is a bean archive only if META-INF/beans.xml exists
		 */
		File beansXmlFile = new File(folder, "META-INF/beans.xml");
		// Without beans.xml the folder is not a bean archive and null is returned, which the
		// application archive reads as no archive.
		if (beansXmlFile.exists()) {
			try {
				BeansXml beansXml = bootstrap.parse(beansXmlFile.toURI().toURL());
				return new FolderBeanDeploymentArchive(id, folder, ejbs, beansXml);
			} catch (MalformedURLException e) {
				throw new DefinitionException(e);
			}
		}
		return null;
	}

	private FolderBeanDeploymentArchive(String id, File folder, EJBModel[] ejbs, BeansXml beansXml) {
		super(id);
		this.beansXml = beansXml;
		scanFolder(folder);
		// populateEjbs matches against beanClasses, so the scan has to run first.
		populateEjbs(ejbs);

	}

	private void scanFolder(File folder) {
		for (File file : folder.listFiles()) {
			handleClassFile(folder, file);
		}
	}

	private void handleClassFile(File rootFolder, File file) {

		if (file.isFile() && file.getName().endsWith(".class")) {
			// The path relative to the root becomes the class name: root m and file
			// m/com/a/B.class give com/a/B.class, then com.a.B once separators become dots and the
			// six characters of .class are cut.
			String fileName = file.getAbsolutePath().substring(rootFolder.getAbsolutePath().length() + 1);
			String className = fileName.replace(File.separatorChar, '.');
			className = className.substring(0, className.length() - 6);

			beanClasses.add(className);

		} else if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				handleClassFile(rootFolder, subFile);
			}

		}
	}

	private void populateEjbs(EJBModel[] ejbs) {
		if (ejbs != null) {
			for (String beanClass : beanClasses) {

				for (EJBModel ejb : ejbs) {
					// An EJB whose class was not scanned gets no descriptor; two EJB models naming
					// the same class get two.
					if (beanClass.equals(ejb.getEjbClass().getName())) {
						EjbDescriptor<?> ejbDesc = new EjbDescriptorImpl<Object>(ejb);
						ejbDescs.add(ejbDesc);
					}
				}
			}
		}

	}

	@Override
	public Collection<String> getBeanClasses() {
		return beanClasses;
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		return beanDeploymentArchives;
	}

	@Override
	public BeansXml getBeansXml() {
		return beansXml;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return ejbDescs;
	}

}
