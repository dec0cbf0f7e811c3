/*
 * Configures a RESTEasy dispatcher servlet before it starts. init collects RESTEasy parameters
 * from this servlet's or the context's init parameters and, if asked, scans the web application's
 * class files and jars with ASM for classes annotated @Path or @Provider. It passes all of this to
 * the base class through a wrapping ServletConfig. Each class file is patched in memory so the old
 * class reader can parse newer constant pool entries, and only its header and annotations are
 * read. Names go into LinkedHashSets, so duplicates fall away and discovery order is kept in the
 * comma-joined values.
 */
package com.fensalor.rs;

import com.fensalor.org.objectweb.asm.AnnotationVisitor;
import com.fensalor.org.objectweb.asm.ClassReader;
import com.fensalor.org.objectweb.asm.Opcodes;
import com.fensalor.org.objectweb.asm.commons.EmptyVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyContextParameters;

/**
 * The JAX-RS servlet the web container maps under /rest. It hands RESTEasy the mapping prefix
 * given as fensalor.rs.servlet.mapping.prefix and, when fensalor.rs.scan is true, the root
 * resources (@Path) and providers (@Provider) found in WEB-INF/classes and WEB-INF/lib.
 */
public class RestfulServiceServlet extends HttpServletDispatcher {
	private static final long serialVersionUID = 1L;

	public static final String SCAN = "fensalor.rs.scan";
	public static final String SERVLET_MAPPING_PREFIX = "fensalor.rs.servlet.mapping.prefix";

	private static final String PATH_DESC = "Ljavax/ws/rs/Path;";
	private static final String PROVIDER_DESC = "Ljavax/ws/rs/ext/Provider;";

	@Override
	public void init(ServletConfig config) throws ServletException {
		Map<String, String> params = new HashMap<String, String>();
		// A servlet init parameter wins over a context parameter of the same name; with neither,
		// no mapping prefix is passed and RESTEasy keeps its own setting.
		String prefix = getParameter(config, SERVLET_MAPPING_PREFIX);
		if (prefix != null) {
			params.put(ResteasyContextParameters.RESTEASY_SERVLET_MAPPING_PREFIX, prefix);
		}
		// parseBoolean gives false for null or for anything but "true" in any letter case, so
		// scanning stays off unless it is asked for.
		if (Boolean.parseBoolean(getParameter(config, SCAN))) {
			Set<String> resources = new LinkedHashSet<String>();
			Set<String> providers = new LinkedHashSet<String>();
			try {
				scan(config.getServletContext(), resources, providers);
			} catch (IOException e) {
				throw new ServletException(e);
			}
			// An empty set adds no parameter at all rather than an empty list.
			if (!resources.isEmpty()) {
				params.put(ResteasyContextParameters.RESTEASY_SCANNED_RESOURCES, join(resources));
			}
			if (!providers.isEmpty()) {
				params.put(ResteasyContextParameters.RESTEASY_SCANNED_PROVIDERS, join(providers));
			}
		}
		// The wrapper is built only once params is complete; its entries take precedence over the
		// container's values for the same names.
		super.init(new Config(config, params));
	}

	private static String getParameter(ServletConfig config, String name) {
		String value = config.getInitParameter(name);
		return value != null ? value : config.getServletContext().getInitParameter(name);
	}

	/**
	 * Example: the set {a.B, c.D} becomes "a.B,c.D".
	 */
	private static String join(Set<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(name);
		}
		return sb.toString();
	}

	static void scan(ServletContext context, Set<String> resources, Set<String> providers) throws IOException {
		// WEB-INF/classes is walked before the jars, so its classes come first in the joined
		// lists.
		scanClasses(context, "/WEB-INF/classes/", resources, providers);
		Set<String> libs = context.getResourcePaths("/WEB-INF/lib/");
		if (libs != null) {
			for (String lib : libs) {
				// Only direct entries of WEB-INF/lib ending in .jar are read; subdirectories there
				// are not descended into.
				if (lib.endsWith(".jar")) {
					InputStream in = context.getResourceAsStream(lib);
					if (in != null) {
						// scanJar closes this stream when it closes the JarInputStream that wraps
						// it.
						scanJar(in, resources, providers);
					}
				}
			}
		}
	}

	private static void scanClasses(ServletContext context, String dir, Set<String> resources, Set<String> providers)
			throws IOException {
		Set<String> paths = context.getResourcePaths(dir);
		if (paths == null) {
			return;
		}
		for (String path : paths) {
			// getResourcePaths lists subdirectories with a trailing slash, so this recursion walks
			// the whole tree; a null listing ends a branch.
			if (path.endsWith("/")) {
				scanClasses(context, path, resources, providers);
			} else if (path.endsWith(".class")) {
				InputStream in = context.getResourceAsStream(path);
				if (in != null) {
					try {
						classify(in, resources, providers);
					} finally {
						in.close();
					}
				}
			}
		}
	}

	private static void scanJar(InputStream in, Set<String> resources, Set<String> providers) throws IOException {
		JarInputStream jar = new JarInputStream(in);
		try {
			for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
				if (entry.getName().endsWith(".class")) {
					// The JarInputStream itself is passed: reading it to its end yields only the
					// current entry's bytes, and getNextJarEntry then moves on.
					classify(jar, resources, providers);
				}
			}
		} finally {
			jar.close();
		}
	}

	/**
	 * Concrete classes only: an annotated interface is a resource's contract, not a resource.
	 */
	static void classify(InputStream in, Set<String> resources, Set<String> providers) throws IOException {
		AnnotationFinder finder = new AnnotationFinder();
		// Skipping code, debug data and frames leaves only the header, members and annotations to
		// parse, which is why readable may alter constants that only code uses.
		new ClassReader(readable(in.readAllBytes()))
			.accept(finder, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		// Interfaces and abstract classes alike are left out.
		if ((finder.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) != 0) {
			return;
		}
		// A class annotated with both @Path and @Provider is recorded only as a resource.
		if (finder.path) {
			resources.add(finder.className);
		} else if (finder.provider) {
			providers.add(finder.className);
		}
	}

	/**
	 * ASM 3 reads only the constant pool entries of Java 6 class files: the method handle (15),
	 * dynamic (17) and invokedynamic (18) entries later compilers write for string concatenation
	 * and lambdas throw it off. Each becomes an entry of the same length that it reads (a one-byte
	 * Utf8, an Integer); only code refers to them, and the scan skips code.
	 */
	private static byte[] readable(byte[] b) {
		// Bytes 8 and 9, after the magic number and version, hold the big-endian
		// constant_pool_count; entries run from index 1 to count - 1.
		int count = ((b[8] & 0xFF) << 8) | (b[9] & 0xFF);
		for (int i = 10, k = 1; k < count; k++) {
			switch (b[i]) {
			case 1:
				// A Utf8 entry is a tag, a two-byte length and that many bytes; a length of 5
				// moves i on by 8.
				i += 3 + (((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF));
				break;
			case 5: case 6:
				// Long and Double entries are 9 bytes and take two pool slots, so k advances
				// twice.
				i += 9;
				k++;
				break;
			case 15:
				// A method handle is 4 bytes (tag, kind, index); as a Utf8 of length 1 holding its
				// last byte it stays 4 bytes, so later offsets do not move.
				b[i] = 1;
				b[i + 1] = 0;
				b[i + 2] = 1;
				i += 4;
				break;
			case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
				// Tags 17 and 18 become Integer (3), also 5 bytes long; the other tags in this
				// case keep their value.
				b[i] = (b[i] >= 17) ? 3 : b[i];
				i += 5;
				break;
			default:
				// Every remaining tag is followed by a two-byte value, 3 bytes in all.
				i += 3;
			}
		}
		return b;
	}

	/**
	 * One instance per class file; the reader's callbacks fill its fields and classify reads them
	 * after accept returns.
	 */
	private static class AnnotationFinder extends EmptyVisitor {
		String className;
		int access;
		boolean path;
		boolean provider;

		@Override
		public void visit(int version, int access, String name, String signature, String superName,
				String[] interfaces) {
			// Internal names use slashes, so a/b/C becomes a.b.C.
			this.className = name.replace('/', '.');
			this.access = access;
		}

		@Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			if (PATH_DESC.equals(desc)) {
				path = true;
			} else if (PROVIDER_DESC.equals(desc)) {
				provider = true;
			}
			return null;
		}
	}

	/**
	 * The servlet's configuration with the RESTEasy parameters set above in front of it.
	 */
	private static class Config implements ServletConfig {
		private final ServletConfig config;
		private final Map<String, String> params;

		Config(ServletConfig config, Map<String, String> params) {
			this.config = config;
			this.params = params;
		}

		@Override
		public String getServletName() {
			return config.getServletName();
		}

		@Override
		public ServletContext getServletContext() {
			return config.getServletContext();
		}

		@Override
		public String getInitParameter(String name) {
			String value = params.get(name);
			return value != null ? value : config.getInitParameter(name);
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			// Names from params come first; a name found in both is listed once.
			Set<String> names = new LinkedHashSet<String>(params.keySet());
			names.addAll(Collections.list(config.getInitParameterNames()));
			return Collections.enumeration(names);
		}
	}
}
