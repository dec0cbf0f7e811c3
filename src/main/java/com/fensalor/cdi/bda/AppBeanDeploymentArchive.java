/*
 * Builds the archive graph for a whole application: one child archive per qualifying WAR, EJB and
 * RAR module, plus one per jar in the application library directory, with each module archive also
 * holding archives for its own classpath jars. Visibility is then wired: web archives and their
 * nested archives see EJB, library and RAR archives; EJB archives see libraries, RARs and each
 * other; RAR archives see libraries; library archives see each other. Two maps link modules and
 * archives in both directions, and cleanup cleans the children before emptying every list and map.
 */
package com.fensalor.cdi.bda;

import com.fensalor.deploy.runtime.ConnectorModule;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBeanDeploymentArchive extends VirturalBeanDeploymentArchive {
	/**
	 * One list per archive kind; getBeanDeploymentArchives joins them in ejb, lib, rar, web order.
	 */
	private List<BeanDeploymentArchive> webBDAs = new ArrayList<BeanDeploymentArchive>();
	private List<BeanDeploymentArchive> ejbBDAs = new ArrayList<BeanDeploymentArchive>();
	private List<BeanDeploymentArchive> rarBDAs = new ArrayList<BeanDeploymentArchive>();
	private List<BeanDeploymentArchive> libBDAs = new ArrayList<BeanDeploymentArchive>();
	private Map<BeanDeploymentArchive, J2EEModule> bdaToModule = new HashMap<BeanDeploymentArchive, J2EEModule>();
	private Map<J2EEModule, BeanDeploymentArchive> moduleToBDA = new HashMap<J2EEModule, BeanDeploymentArchive>();

	public AppBeanDeploymentArchive(J2EEApplication app) {
		super(app.getName());
		populateBDAs(app);
	}

	private void populateBDAs(J2EEApplication app) {
		WeldBootstrap bootstrap = app.getWeldBootstrap();

		for (J2EEModule module : app.getModuleList()) {
			// Stays null when the module is not a WAR, EJB or RAR, or yields no bean archive; its
			// classpath jars are then ignored as well.
			BeanDeploymentArchive moduleBDA = null;
			if (module.getModuleType() == ModuleType.WAR) {
				WebModule webModule = (WebModule) module;
				// A WAR is skipped when its major version is below 3 or its init parameter
				// com.fensalor.cdi.disabled equals "true" in any case.
				String cdistr = webModule.getInitParameter("com.fensalor.cdi.disabled");
				if (webModule.getMajorVersion() >= 3 && !"true".equalsIgnoreCase(cdistr)) {
					WebBeanDeploymentArchive webBDA = new WebBeanDeploymentArchive(webModule);
					// A WAR that passes the version and flag checks is still dropped when
					// WebBeanDeploymentArchive reports no CDI support.
					if (webBDA.isWarSupportCDI()) {
						moduleBDA = webBDA;
						webBDAs.add(webBDA);
						bdaToModule.put(webBDA, module);
						moduleToBDA.put(module, webBDA);
					}
				}
			} else if (module.getModuleType() == ModuleType.EJB) {
				EJBModule ejbModule = (EJBModule) module;
				moduleBDA = buildEjbBDA(ejbModule);
				if (moduleBDA != null) {
					ejbBDAs.add(moduleBDA);
					bdaToModule.put(moduleBDA, module);
					moduleToBDA.put(module, moduleBDA);
				}
			} else if (module.getModuleType() == ModuleType.RAR) {
				ConnectorModule rarModule = (ConnectorModule) module;
				moduleBDA = buildRarBDA(rarModule);
				if (moduleBDA != null) {
					rarBDAs.add(moduleBDA);
					bdaToModule.put(moduleBDA, module);
					moduleToBDA.put(module, moduleBDA);
				}
			}
			/*
			 * add classpath lib
			 */
			if (moduleBDA != null) {
				for (File lib : module.getClasspathLibs()) {
					// Each classpath jar is named classpathLib/ plus its file name and carries no
					// EJBs; a jar that is not a bean archive comes back null and is skipped.
					JarBeanDeploymentArchive libBDA = JarBeanDeploymentArchive.buildJarBeanDeploymentArchive(bootstrap,
							lib, "classpathLib/" + lib.getName(), null);
					if (libBDA != null) {
						moduleBDA.getBeanDeploymentArchives().add(libBDA);
					}
				}

			}
		}
		/*
		 * add library jars in the application library directory
		 */
		File libDir = new File(app.getRootDir(), app.getLibraryDirectory());
		// The directory resolves against the application root, e.g. root shop with library
		// directory lib gives shop/lib, where a.jar becomes archive lib/a.jar; only .jar files
		// directly inside are read, not subfolders.
		if (libDir.exists()) {
			for (File file : libDir.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					JarBeanDeploymentArchive libBDA = JarBeanDeploymentArchive.buildJarBeanDeploymentArchive(bootstrap,
							file, "lib/" + file.getName(), null);
					if (libBDA != null) {
						libBDAs.add(libBDA);
					}
				}
			}
		}
		/*
		 * set up BeanDeploymentArchive access: web archives and their
		 * sub-archives can access the ejb, lib and rar archives
		 */
		for (BeanDeploymentArchive webBDA : webBDAs) {
			// The nested archives are wired before the shared archives are added to the web
			// archive itself, so this loop walks only what the web archive already held, such as
			// its classpath jars.
			for (BeanDeploymentArchive subBDA : webBDA.getBeanDeploymentArchives()) {
				subBDA.getBeanDeploymentArchives().addAll(ejbBDAs);
				subBDA.getBeanDeploymentArchives().addAll(libBDAs);
				subBDA.getBeanDeploymentArchives().addAll(rarBDAs);
			}
			webBDA.getBeanDeploymentArchives().addAll(ejbBDAs);
			webBDA.getBeanDeploymentArchives().addAll(libBDAs);
			webBDA.getBeanDeploymentArchives().addAll(rarBDAs);
		}
		for (BeanDeploymentArchive ejbBDA : ejbBDAs) {
			ejbBDA.getBeanDeploymentArchives().addAll(libBDAs);
			ejbBDA.getBeanDeploymentArchives().addAll(rarBDAs);
			// ejb archives can access each other
			for (BeanDeploymentArchive otherEjbBDA : ejbBDAs) {
				// Comparing ids keeps an archive out of its own list; two EJB archives with the
				// same readable name would also not see each other.
				if (!ejbBDA.getId().equals(otherEjbBDA.getId())) {
					ejbBDA.getBeanDeploymentArchives().add(otherEjbBDA);
				}
			}
		}
		for (BeanDeploymentArchive rarBDA : rarBDAs) {
			rarBDA.getBeanDeploymentArchives().addAll(libBDAs);
		}

		for (BeanDeploymentArchive libBDA : libBDAs) {
			// lib archives can access each other
			for (BeanDeploymentArchive otherLibBDA : libBDAs) {
				if (!libBDA.getId().equals(otherLibBDA.getId())) {
					libBDA.getBeanDeploymentArchives().add(otherLibBDA);
				}
			}
		}
	}

	/**
	 * A null result leaves the RAR module out of the graph and the maps.
	 */
	private RarBeanDeploymentArchive buildRarBDA(ConnectorModule rarModule) {
		File moduleFile = rarModule.getModuleFile();
		WeldBootstrap bootstrap = rarModule.getApplication().getWeldBootstrap();
		return RarBeanDeploymentArchive.buildRarBeanDeploymentArchive(bootstrap, moduleFile,
				rarModule.getModuleReadableName(), null);
	}

	private BeanDeploymentArchive buildEjbBDA(EJBModule ejbModule) {
		File moduleFile = ejbModule.getModuleFile();
		WeldBootstrap bootstrap = ejbModule.getApplication().getWeldBootstrap();

		EJBModel[] ejbs = ejbModule.getEjbList();
		// A packed module is read as a jar and an exploded one as a folder; both match the
		// module's EJB list against the classes they find.
		if (moduleFile.isFile()) {
			return JarBeanDeploymentArchive.buildJarBeanDeploymentArchive(bootstrap, moduleFile,
					ejbModule.getModuleReadableName(), ejbs);
		} else {
			return FolderBeanDeploymentArchive.buildFolderBeanDeploymentArchive(bootstrap, moduleFile,
					ejbModule.getModuleReadableName(), ejbs);
		}
	}

	@Override
	public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
		// A new list on each call, so a caller adding to it does not change this archive's
		// children.
		List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();
		beanDeploymentArchives.addAll(ejbBDAs);
		beanDeploymentArchives.addAll(libBDAs);
		beanDeploymentArchives.addAll(rarBDAs);
		beanDeploymentArchives.addAll(webBDAs);
		return beanDeploymentArchives;
	}

	/**
	 * Linear search by id, returning null when nothing matches; the EJB and RAR lookups below work
	 * the same way.
	 */
	public BeanDeploymentArchive getWebBeanDeploymentArchive(String name) {
		for (BeanDeploymentArchive webBDA : webBDAs) {
			if (webBDA.getId().equals(name)) {
				return webBDA;
			}
		}
		return null;
	}

	public BeanDeploymentArchive getEjbBeanDeploymentArchive(String name) {
		for (BeanDeploymentArchive ejbBDA : ejbBDAs) {
			if (ejbBDA.getId().equals(name)) {
				return ejbBDA;
			}
		}
		return null;
	}

	public BeanDeploymentArchive getRarBeanDeploymentArchive(String name) {
		for (BeanDeploymentArchive rarBDA : rarBDAs) {
			if (rarBDA.getId().equals(name)) {
				return rarBDA;
			}
		}
		return null;
	}

	public List<BeanDeploymentArchive> getLibBeanDeploymentArchives() {
		// The live list is returned, so changes by a caller show up in getBeanDeploymentArchives
		// and cleanup.
		return libBDAs;
	}

	public boolean isAppSupportCDI() {
		// True once at least one module or library jar produced an archive.
		return !getBeanDeploymentArchives().isEmpty();
	}

	public BeanDeploymentArchive getModuleBeanDeploymentArchive(J2EEModule module) {
		// An EJB module owned by a WAR resolves, by a recursive call, to that WAR's archive
		// instead of its own.
		if (module.getModuleType() == ModuleType.EJB) {
			EJBModule ejbModule = (EJBModule) module;
			WebModule warOwner = ejbModule.getWarOwner();
			if (warOwner != null) {
				return getModuleBeanDeploymentArchive(warOwner);
			}
		}
		return moduleToBDA.get(module);
	}

	public J2EEModule getModule(BeanDeploymentArchive bda) {
		return bdaToModule.get(bda);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Children are cleaned before the lists are cleared, because getBeanDeploymentArchives
		// reads those lists.
		for (BeanDeploymentArchive bda : getBeanDeploymentArchives()) {
			if (bda instanceof AbstractSimpleServiceRegistryBeanDeploymentArchive) {
				AbstractSimpleServiceRegistryBeanDeploymentArchive bdaImpl = (AbstractSimpleServiceRegistryBeanDeploymentArchive) bda;
				bdaImpl.cleanup();
			}
		}

		webBDAs.clear();
		ejbBDAs.clear();
		rarBDAs.clear();
		libBDAs.clear();
		bdaToModule.clear();
		moduleToBDA.clear();
	}
}
