/*
 * Turns a rar file into a bean deployment archive for the Weld bootstrap. If the rar holds
 * META-INF/beans.xml, every .class entry of the rar becomes a bean class of one archive that
 * carries the parsed beans.xml. Otherwise the rar is unpacked, and each jar found in it, whether
 * packed or an unpacked directory, becomes its own child archive. The classes and EJB descriptors
 * of those child archives are merged into this one.
 */
package com.fensalor.cdi.bda;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.enterprise.inject.spi.DefinitionException;

/**
 * rar处理成的BDA。<br>
 * 单独的rar如果有beans.xml，则视为一个单独的BDA，否则将rar中所包含的各JAR分别作为BDA，并将其所有类合起来作为该BDA的类对待。
 *
 */
public class RarBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	
	/**
	 * Parsed META-INF/beans.xml of the rar; it stays null for an archive built from included jars.
	 */
	private BeansXml beansXml;
	
	private List<String> beanClasses = new ArrayList<String>();
	
	private List<EjbDescriptor<?>> ejbDescs = new ArrayList<EjbDescriptor<?>>();
	
	private List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();
	
	/**
	 * Build a RarBeanDeploymentArchive.<br>
	 * If the rar has a META-INF/beans.xml, the returned archive contains all classes in the rar;<br>
	 * otherwise it is built from the jars included in the rar, or null if none of them is a BDA.<br>
	 *
	 * @param jar			rar source jar
	 * @param bdaName    	Name of bda to be built
	 * @param ejbs			EJB List in rar
	 * @return RarBeanDeploymentArchive  	built RarBeanDeploymentArchive
	 */
	public static RarBeanDeploymentArchive buildRarBeanDeploymentArchive(WeldBootstrap bootstrap, File jar, String bdaName, EJBModel[] ejbs) {
		RarBeanDeploymentArchive rarBDA = null;
		// The unpack directory is java.io.tmpdir plus the rar file name, and it is passed to
		// FileUtil.removeDir before unpacking, so rars with the same file name share it.
		File baseDir = new File(System.getProperty("java.io.tmpdir"), jar.getName());
		FileUtil.removeDir(baseDir);
		JarFile jarFile = null;
		try {
			FileUtil.unpackJarFile(jar, baseDir);
			DynamicClassLoader throwAwayClassLoader = null;
			throwAwayClassLoader = new DynamicClassLoader();
			throwAwayClassLoader.addFile(jar);
			jarFile = new JarFile(jar);
			if (throwAwayClassLoader != null && jarFile != null) {
				// 扫描META-INF/beans.xml
				URL metainfBeansXmlURL = throwAwayClassLoader.getResource("META-INF/beans.xml");
				// The constructor reads entries from jarFile, so it must run before the finally
				// block closes that file.
				if (metainfBeansXmlURL != null) {
					BeansXml beansXml = bootstrap.parse(metainfBeansXmlURL);
					rarBDA = new RarBeanDeploymentArchive(bdaName, jarFile, ejbs, beansXml);
				} else {// 没有则看该rar是否有依赖lib
					List<BeanDeploymentArchive> bdas = dealIncludeJars(baseDir, bootstrap, bdaName, ejbs);
					// With no beans.xml and no included jar that yields an archive, rarBDA stays
					// null and the caller gets null.
					if (!bdas.isEmpty()) {
						rarBDA = new RarBeanDeploymentArchive(bdaName, bdas);
					}
				}
			}
		} catch (IOException e) {
			// I/O failures while unpacking or opening the rar are rethrown unchecked as a CDI
			// DefinitionException.
			throw new DefinitionException(e);
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException ignore) {
				}
			}
		}
		return rarBDA;
	}
	
	/**
	 * 将rar解开后目录中的各依赖lib分别按一个BDA看待<br>
	 *
	 * @param dir		rar lib path
	 * @param id		BDA id
	 */
	private static List<BeanDeploymentArchive> dealIncludeJars(File dir, WeldBootstrap bootstrap,
			String id, EJBModel[] ejbs) throws IOException {
		List<BeanDeploymentArchive> bdas = new ArrayList<BeanDeploymentArchive>();

		String[] filenames = dir.list();
		if (filenames != null) {
			for (String name : filenames) {
				File file = new File(dir, name);
				// A directory whose name ends in .jar is treated as an unpacked jar and built as a
				// folder archive; any other directory is searched recursively, so jars nested at
				// any depth are found.
				if (file.isDirectory()) {
					// 解开的jar文件夹
					if (name.endsWith(".jar")) {
						BeanDeploymentArchive folderBDA = FolderBeanDeploymentArchive.buildFolderBeanDeploymentArchive(
								bootstrap, file, "rar/lib" + file.getName(), ejbs);
						if (folderBDA != null) {
							bdas.add(folderBDA);
						}
					} else {
						bdas.addAll(dealIncludeJars(file, bootstrap, id, ejbs));
					}
				} else if (name.endsWith(".jar")) {
					// Archive ids are "rar/lib" followed by the bare file name, so same-named jars
					// in different subdirectories get equal ids.
					JarBeanDeploymentArchive jarBDA = JarBeanDeploymentArchive.buildJarBeanDeploymentArchive(bootstrap, file,
							"rar/lib" + file.getName(), ejbs);
					if (jarBDA != null) {
						bdas.add(jarBDA);
					}
				}
			}
		}
		return bdas;
	}

	
	private RarBeanDeploymentArchive(String id, JarFile jarFile, EJBModel[] ejbs, BeansXml beansXml) {
		super(id);
		this.beansXml = beansXml;
		scanJar(jarFile);
		populateEjbs(ejbs);
	}
	
	public RarBeanDeploymentArchive(String id, List<BeanDeploymentArchive> bdas) {
		super(id);
		beanDeploymentArchives.addAll(bdas);
		// 收集各JAR中的bean类和ejb
		for (BeanDeploymentArchive bda : bdas) {
			// Child classes and EJB descriptors are copied in, so getBeanClasses and getEjbs list
			// the union of all included jars.
			beanClasses.addAll(bda.getBeanClasses());
			ejbDescs.addAll(bda.getEjbs());
		}
	}
	
	private void scanJar(JarFile jarFile) {
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".class")) {
				// Entry names use '/' separators: com/x/Foo.class becomes com.x.Foo.class, and
				// dropping the last 6 characters (".class") gives com.x.Foo.
				String className = entry.getName().replace("/", ".");
				className = className.substring(0, className.length() - 6);
				beanClasses.add(className);
			}
		}
	}
	
	private void populateEjbs(EJBModel[] ejbs) {
		if (ejbs != null) {
			// One descriptor is added per matching class and EJBModel pair, so duplicate EJBModels
			// for a class give duplicate descriptors; a null ejbs array adds none.
			for (String beanClass : beanClasses) {
				for (EJBModel ejb : ejbs) {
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

	public BeansXml getBeansXml() {
		return beansXml;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return ejbDescs;
	}

}
