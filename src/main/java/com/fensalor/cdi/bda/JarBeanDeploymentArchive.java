/*
 * Decides whether a jar is a bean archive and builds one if so. A jar whose META-INF/beans.xml is
 * found is accepted with that file parsed. Otherwise classes are read with ASM, and the jar is
 * accepted without beans.xml once one class implements Bean and has a no-argument or @Inject
 * constructor. An accepted jar lists every .class entry as a bean class and gets descriptors for
 * matching EJBs; the JarFile is closed before the builder returns.
 */
package com.fensalor.cdi.bda;

import com.fensalor.cdi.ejb.EjbDescriptorImpl;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.org.objectweb.asm.AnnotationVisitor;
import com.fensalor.org.objectweb.asm.ClassReader;
import com.fensalor.org.objectweb.asm.MethodVisitor;
import com.fensalor.org.objectweb.asm.Type;
import com.fensalor.org.objectweb.asm.commons.EmptyVisitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.DefinitionException;

public class JarBeanDeploymentArchive extends AbstractSimpleServiceRegistryBeanDeploymentArchive {
	private BeansXml beansXml;
	private List<String> beanClasses = new ArrayList<String>();
	private List<EjbDescriptor<?>> ejbDescs = new ArrayList<EjbDescriptor<?>>();
	private List<BeanDeploymentArchive> beanDeploymentArchives = new ArrayList<BeanDeploymentArchive>();

	/**
	 * A jar is a bean archive if it contains META-INF/beans.xml or a class
	 * implementing javax.enterprise.inject.spi.Bean with a no-arg or
	 * \@Inject constructor
	 */
	public static JarBeanDeploymentArchive buildJarBeanDeploymentArchive(WeldBootstrap bootstrap, File jar,
			String bdaName, EJBModel[] ejbs) {
		JarBeanDeploymentArchive jarBDA = null;

		ClassLoader throwAwayClassLoader = null;
		try {
			// With a null parent, resources come from the bootstrap loader and this jar, not from
			// the application class path.
			throwAwayClassLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
		} catch (MalformedURLException ignore) {
		}

		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			// If the URL could not be built there is no loader, and null is returned without
			// scanning.
			if (throwAwayClassLoader == null || jarFile == null) {
				return jarBDA;
			}
			URL metainfBeansXmlURL = throwAwayClassLoader.getResource("META-INF/beans.xml");
			if (metainfBeansXmlURL != null) {
				BeansXml beansXml = bootstrap.parse(metainfBeansXmlURL);
				jarBDA = new JarBeanDeploymentArchive(bdaName, jarFile, ejbs, beansXml);
			} else {
				if (scanJarForBean(jarFile)) {
					jarBDA = new JarBeanDeploymentArchive(bdaName, jarFile, ejbs, null);
				}
			}
		} catch (IOException e) {
			throw new DefinitionException(e);
		} finally {
			// The jar is closed on every path, including the early return and the rethrown
			// IOException; a failing close is ignored.
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException ignore) {
				}
			}
		}
		return jarBDA;
	}

	private JarBeanDeploymentArchive(String id, JarFile jarFile, EJBModel[] ejbs, BeansXml beansXml) {
		super(id);
		this.beansXml = beansXml;
		// scanJar fills beanClasses before populateEjbs reads it.
		scanJar(jarFile);
		populateEjbs(ejbs);

	}

	private static boolean scanJarForBean(JarFile jarFile) {
		for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			// Stops at the first qualifying class; a class ASM cannot read, or any other failure,
			// is passed over and the scan goes on.
			if (entry.getName().endsWith(".class")) {
				try {
					// A fresh visitor per class keeps the flags of one class from mixing with
					// another.
					SearchBeanVisitor v = new SearchBeanVisitor();
					InputStream inputStream = jarFile.getInputStream(entry);
					ClassReader cr = new ClassReader(inputStream);
					cr.accept(v, 0);
					if (v.hasCDIBean()) {
						return true;
					}
				} catch (Throwable t) {
				}
			}
		}
		return false;
	}

	// Detects a class implementing Bean with a no-arg or @Inject constructor
	private static class SearchBeanVisitor extends EmptyVisitor {
		private boolean implBeanInterface = false;
		private boolean hasEmptyConstrutor = false;
		private boolean hasInjectedConstrutor = false;

		public boolean hasCDIBean() {
			// Both parts must hold within one class: implementing Bean plus either kind of
			// constructor.
			return (implBeanInterface && hasEmptyConstrutor) || (implBeanInterface && hasInjectedConstrutor);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName,
				String[] interfaces) {

			// Classes under javax/ or the bundled Weld package are never counted, so their Bean
			// implementations cannot make a jar a bean archive.
			if (name.startsWith("javax/") || name.startsWith("com/fensalor/org/jboss/weld/")) {
				return;
			}

			String beanInternalName = Type.getType(Bean.class).getInternalName();
			// Only interfaces listed directly are checked; Bean inherited through a superclass or
			// sub-interface is not detected.
			for (String interfaze : interfaces) {
				if (interfaze.equals(beanInternalName)) {
					implBeanInterface = true;
					break;
				}
			}
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

			if (name.equals("<init>")) {
				// A no-argument constructor's descriptor begins with (); every other constructor
				// is searched for @Inject.
				if (!desc.startsWith("()")) {
					return new ConstructorVisitor();
				} else {
					hasEmptyConstrutor = true;
				}
			}
			return null;
		}

		class ConstructorVisitor extends EmptyVisitor {
			@Override
			public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
				if (desc.equals("Ljavax/inject/Inject;")) {
					hasInjectedConstrutor = true;
				}
				return null;
			}
		}
	}

	private void scanJar(JarFile jarFile) {
		for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".class")) {
				// Entry names use slashes, so com/a/B.class becomes com.a.B once the suffix is
				// cut; all class entries are listed, even without beans.xml.
				String className = entry.getName().replace("/", ".");
				className = className.substring(0, className.length() - 6);

				beanClasses.add(className);

			}
		}
	}

	private void populateEjbs(EJBModel[] ejbs) {
		if (ejbs != null) {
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

	@Override
	public BeansXml getBeansXml() {
		return beansXml;
	}

	@Override
	public Collection<EjbDescriptor<?>> getEjbs() {
		return ejbDescs;
	}

}
