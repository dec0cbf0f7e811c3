/*
 * Builds the bean deployment archive of an unpacked war module for the Weld bootstrap. The
 * constructor runs buildBDAs, which parses beans.xml if the war has one, then scans
 * WEB-INF/classes for class files and matches them against the module's EJBModels. Jars in
 * WEB-INF/lib become separate child archives whether or not a beans.xml exists. The lib archives
 * are linked to each other and to this archive in both directions, so beans can be injected across
 * them.
 */
package com.fensalor.cdi.bda;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * web(war)处理成的BDA，其包含classes, lib.<br>
 *
 */
public class WebBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	
	// like WEB-INF/lib/*.jar
	private List<JarBeanDeploymentArchive> libBDAs = new ArrayList<JarBeanDeploymentArchive>();
	
	// classes in WEB-INF/classes
	private List<String> beanClasses = new ArrayList<String>();
	
	// beans.xml of the war
	private BeansXml beansXml;
	
	private List<EjbDescriptor<?>> ejbDescs = new ArrayList<EjbDescriptor<?>>();
	
	private List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();

	public WebBeanDeploymentArchive(WebModule webModule) {
		super(webModule.getModuleReadableName());
		buildBDAs(webModule);
	}
	
	private void buildBDAs(WebModule webModule) {
		WeldBootstrap bootstrap = webModule.getApplication().getWeldBootstrap();
		// 将war:WEB-INF/classes作为一个单独JAR的内容看待.
		File classesDir = new File(webModule.getModuleFile(), "WEB-INF/classes");
		File webinfBeansXml = new File(webModule.getModuleFile(), "WEB-INF/beans.xml");
		File metainfBeansXml = new File(classesDir, "META-INF/beans.xml");
		// WEB-INF/beans.xml wins over WEB-INF/classes/META-INF/beans.xml; if neither exists or the
		// path cannot become a URL, no classes are scanned and no EJB descriptors are made.
		URL beansXmlURL = null;
		try {
			// 查找优先顺序为：先WEB-INF/beans.xml再META-INF/beans.xml
			if (webinfBeansXml.exists()) {
				beansXmlURL = webinfBeansXml.toURI().toURL();
			} else if (metainfBeansXml.exists()) {
				beansXmlURL = metainfBeansXml.toURI().toURL();
			}
		} catch (MalformedURLException ingore) {
			beansXmlURL = null;
		}
		if (beansXmlURL != null) {
			beansXml = bootstrap.parse(beansXmlURL);
			EJBModel[] ejbs = webModule.getEjbList();
			// 将WEB-INF/classes下的类作为一个BDA看待.
			if (classesDir.exists()) {
				scanWebInfClasses(classesDir); // classes in war
			}
			populateEjbs(ejbs);
		}
		
		// 扫描WEB-INF/lib
		File weblibDir = new File(webModule.getModuleFile(), "WEB-INF/lib");
		if (weblibDir.exists()) {
			// Only regular .jar files directly in WEB-INF/lib are used; they get no EJB list and
			// ids of the form webClasspathLib/ plus the file name.
			for (File file : weblibDir.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".jar")) { // jar
					JarBeanDeploymentArchive libBDA = JarBeanDeploymentArchive.
							buildJarBeanDeploymentArchive(bootstrap, file, "webClasspathLib/" + file.getName(), null);
					if (libBDA != null) {
						libBDAs.add(libBDA);
					}
				}
			}
		}
		// 将lib存在各自之间的访问以确保可以相互注入
		for (BeanDeploymentArchive firstLibBDA : libBDAs) {
			for (BeanDeploymentArchive otherLibBDA : libBDAs) {
				// Pairs are compared by id, so each lib archive gets every other one with a
				// different id, but never itself.
				if (!firstLibBDA.getId().equals(otherLibBDA.getId())) {
					firstLibBDA.getBeanDeploymentArchives().add(otherLibBDA);
				}
			}
		}
		// 将自身各子BDA的依赖得到
		beanDeploymentArchives.addAll(libBDAs);
		// 将子BDA对自身的依赖得到
		for (BeanDeploymentArchive libBDA : libBDAs) {
			// Each lib archive also lists this war archive, so lib beans can reach the classes
			// from WEB-INF/classes.
			libBDA.getBeanDeploymentArchives().add(this);
		}
	}

	private void populateEjbs(EJBModel[] ejbs) {
		// A descriptor is added for each bean class whose name equals an EJBModel's class name.
		for (String beanClass : beanClasses) {
			for (EJBModel ejb : ejbs) {
				if (beanClass.equals(ejb.getEjbClass().getName())) {
					EjbDescriptor<?> ejbDesc = new EjbDescriptorImpl<Object>(ejb);
					ejbDescs.add(ejbDesc);
				}
			}
		}
	}
	
	private void scanWebInfClasses(File webinfClasses) {
		for (File file : webinfClasses.listFiles()) {
			handleClassFile(webinfClasses, file);
		}
	}
	
	private void handleClassFile(File webinfClasses, File file) {
		if (file.isFile() && file.getName().endsWith(".class")) {
			// The class name is the path relative to classesDir: /w/WEB-INF/classes/a/B.class
			// gives a/B.class (the +1 drops the separator), then a.B.class, then a.B after cutting
			// ".class".
			String fileName = file.getAbsolutePath().substring(webinfClasses.getAbsolutePath().length() + 1);
			String className = fileName.replace(File.separatorChar, '.');
			className = className.substring(0, className.length() - 6);
			beanClasses.add(className);
		} else if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				handleClassFile(webinfClasses, subFile);
			}
		}
	}
	
	/**
	 * true if this war have CDI service(means have a beans.xml and/or lib BDAs).<br>
	 *
	 * @return true if this war support CDI service.
	 */
	public boolean isWarSupportCDI() {
		// A war counts as CDI-enabled with a beans.xml or at least one lib archive, even if
		// WEB-INF/classes held no classes.
		if (beansXml == null && libBDAs.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public Collection<String> getBeanClasses() {
		return beanClasses;
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		return beanDeploymentArchives;
	}

	public BeansXml getBeansXml() {
		return beansXml;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return ejbDescs;
	}

}
