/*
 * Sorts a web module's classes among registered detectors by reading each class file with an ASM
 * visitor and matching its supertypes and annotation descriptors against what each detector asks
 * for. Callers register detectors, call prepare(), then search(). search() scans WEB-INF/classes
 * and then each fragment, saves the index file, and hands each detector its classes loaded through
 * the web app class loader. Supertypes are read as resources into classCache, and per-class
 * results are memoised in class2DetectorMap, so a shared base type is parsed once. Jar results are
 * kept in per-jar, per-detector sections and reused while the jar's checksum is unchanged.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.org.objectweb.asm.AnnotationVisitor;
import com.fensalor.org.objectweb.asm.ClassReader;
import com.fensalor.org.objectweb.asm.commons.EmptyVisitor;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.IniFile;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 该类目的：
 * 遍历WebModule的WEB-INF/classes目录及各个fragment中的.class文件
 * 然后判定这些文件中有哪些满足Detector的条件
 * 之后，把这样的class集合告知Detector
 * 再由Detector处理这些集合
 * 
 * 判定时检查类的父类(superclass)，接口(interface)，注解(annotation)信息，
 * jar包中满足条件的类会保存到数据文件，jar包未变化时直接从数据文件读取
 */
public class WebModuleSearcher {
	/**
	 * Index file kept in the web app's extend directory.
	 */
	private static final String INIFILE_NAME = ".moduleDiscovery";
	/**
	 * Section mapping each scanned jar name to its checksum at the time its sections were written.
	 */
	private static final String JAR_LIST_SECTION_NAME = "__jarFileList";
	/**
	 * Joins a jar name and a detector class name into a section name, as in "a.jar-p.D".
	 */
	private static final char FILE_SECTION_NAME_SEPARATOR = '-';

	/**
	 * Kept in registration order, so detectorInterests and fillDetectors visit detectors in the
	 * same order.
	 */
	private LinkedHashMap<String, IWebModuleDetector> detectors = new LinkedHashMap<String, IWebModuleDetector>();
	private DetectorInterest[] detectorInterests;
	/**
	 * Matching class names per detector, in discovery order and without duplicates.
	 */
	private Map<IWebModuleDetector, LinkedHashSet<String>> detector2classesMap = new HashMap<IWebModuleDetector, LinkedHashSet<String>>();

	private WebModule webApp;
	private File moduleFile;
	private IniFile iniFile;
	private StringManager sm = StringManager.getManager();

	public WebModuleSearcher(WebModule webApp, File moduleFile) {
		this.webApp = webApp;
		this.moduleFile = moduleFile;
	}

	/**
	 * need call prepare() before can be use.
	 */
	void prepare() {
		// detectorInterests stays null until this runs, so registerDetector must come before it
		// and search() after it. Detectors registered later are never matched against classes.
		initDetectors();
		prepareDetectorInterests();
	}

	void registerDetector(IWebModuleDetector detector) {
		// Keyed by getName(); a second detector with the same name replaces the first.
		detectors.put(detector.getName(), detector);
	}

	//build the internal info.
	private void prepareDetectorInterests() {
		detectorInterests = new DetectorInterest[detectors.size()];
		int i = 0;
		for (IWebModuleDetector detector : detectors.values()) {
			detectorInterests[i++] = new DetectorInterest(detector);
		}
	}

	private void initDetectors() {
	}

	/**
	 * Collects internal names such as "com/x/A" for the class, its superclass and its interfaces,
	 * plus the descriptors of annotations the reader reports to it.
	 */
	private class AnalyseClassVisitor extends EmptyVisitor {
		private ClassInfo classInfo = new ClassInfo();

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			classInfo.name = name;
			classInfo.superClass = superName;
			for (String interfaze : interfaces) {
				classInfo.interfaces.add(interfaze);
			}

		}

		@Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			classInfo.annotations.add(desc);
			return this;
		}

		public ClassInfo getClassInfo() {
			return classInfo;
		}
	}

	private static class ClassInfo {
		String name;
		String superClass;
		Set<String> interfaces = Utils.newSet();
		Set<String> annotations = Utils.newSet();
	}

	private boolean analyze(File file, String fileName) throws IOException {
		boolean result;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			if (fileName.startsWith(File.separator))
				fileName = fileName.substring(1);
			fileName = fileName.replace("\\", File.separator);
			// Example: "/com/x/A.class" from scanDir becomes "com/x/A.class", then
			// "com.x.A.class", and cutting ".class" leaves "com.x.A".
			String classname = fileName.replace(File.separatorChar, '.').substring(0, fileName.length() - 6);
			result = analyze(in, classname, null);
		} finally {
			if (in != null)
				in.close();
		}

		return result;
	}

	private boolean analyze(File file, JarFile jarFile, JarEntry entry) throws IOException {
		InputStream in = jarFile.getInputStream(entry);
		String entryname = entry.getName();
		String classname = entryname.substring(0, entryname.length() - 6).replace('/', '.');
		// Jar entries carry their jar's name so that matches can be written to the index file.
		return analyze(in, classname, WebModule.getFileNameInWebInfLib(file));
	}

	private boolean analyze(InputStream in, String className, String jarFileName) throws IOException {
		ClassInfo classInfo = null;
		if (classCache.get(className) == null) {
			try {
				AnalyseClassVisitor analyseClassVisitor = new AnalyseClassVisitor();
				ClassReader cr = new ClassReader(in);
				cr.accept(analyseClassVisitor, 0);
				classInfo = analyseClassVisitor.getClassInfo();
				// Reads and caches the superclass and interfaces, and theirs in turn, so
				// detectorsWhoCareType can follow the hierarchy.
				populateClassCache(classInfo);
			} catch (ClassFormatError e) {
				webApp.getLogger().warning("Class Format Error : " + className, e);
				// An unreadable class counts as non-matching; it does not stop the scan.
				return false;
			} catch (Exception ex) {
				StringBuffer sb = new StringBuffer(className).append(" in ").append(jarFileName).append(" occured errors ").append(ex.getMessage());
				webApp.getLogger().debug(sb.toString(), ex);
				return false;
			}
		} else {
			classInfo = classCache.get(className);
		}

		// A detector qualifies through a type or an annotation; the union keeps each detector
		// once.
		Set<IWebModuleDetector> typs = detectorsWhoCareType(classInfo);
		Set<IWebModuleDetector> annos = detecorsWhoCareAnnotation(classInfo);
		Set<IWebModuleDetector> result = Utils.newSet();
		result.addAll(typs);
		result.addAll(annos);

		if (result != null && result.size() > 0) {
			for (IWebModuleDetector d : result) {
				classesList(d).add(className);
				if (jarFileName != null) {
					// Stored with the class name as both key and value, so an unchanged jar can be
					// restored without reparsing.
					iniFile.setProperty(getSectionName(jarFileName, d), className, className);
				}
			}
			return true;
		} else 
			return false;
	}

	private void populateClassCache(ClassInfo classInfo) {
		String superclass = classInfo.superClass;
		if (superclass != null && classCache.get(superclass) == null) {
			populateClassCache(superclass);
		}
		for (String is : classInfo.interfaces) {
			if (is != null && classCache.get(is) == null) {
				populateClassCache(is);
			}
		}
	}

	/**
	 * Keyed by internal name. It holds only supertypes read through populateClassCache(String).
	 */
	private final Map<String, ClassInfo> classCache = new HashMap<String, ClassInfo>();
	/**
	 * Memo of detectors per internal class name, filled by detectorsWhoCareType.
	 */
	private final Map<String, Set<IWebModuleDetector>> class2DetectorMap = new HashMap<String, Set<IWebModuleDetector>>();

	private void populateClassCache(String className) {
		ClassLoader cl = webApp.getClassLoader();
		InputStream in = null;

		try {
			in = cl.getResourceAsStream(className.endsWith(".class") ? className : className + ".class");
			AnalyseClassVisitor analyseClassVisitor = new AnalyseClassVisitor();
			ClassReader cr = new ClassReader(in);
			cr.accept(analyseClassVisitor, 0);
			ClassInfo classInfo = analyseClassVisitor.getClassInfo();
			// Cached before recursing, so a type already read is not read again.
			classCache.put(className, classInfo);
			populateClassCache(classInfo);
		} catch (ClassFormatError e) {
			webApp.getLogger().warning("Class Format Error : " + className, e);
		} catch (Exception ex) {
			// On any failure, such as a missing resource, the type stays uncached and its own
			// supertypes are not followed.
			StringBuffer sb = new StringBuffer(className).append(" occured errors ").append(ex.getMessage());
			webApp.getLogger().debug(sb.toString(), ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects detectors interested in the direct supertypes, then recurses into each supertype
	 * found in classCache. Example: A extends B implements I, and B implements J; a detector
	 * asking for J is found through B. The null superclass of java/lang/Object is skipped.
	 */
	private Set<IWebModuleDetector> detectorsWhoCareType(ClassInfo classInfo) throws IOException {
		if (class2DetectorMap.get(classInfo.name) != null)
			return class2DetectorMap.get(classInfo.name);
		Set<IWebModuleDetector> detectors = Utils.newSet();
		Set<String> types = Utils.newSet();
		types.addAll(classInfo.interfaces);
		types.add(classInfo.superClass);

		for (String type : types) {
			if (type != null) {
				for (DetectorInterest interest : detectorInterests) {
					if (!interest.type.isEmpty() && interest.type.contains(type))
						detectors.add(interest.detector);
				}

				if (classCache.get(type) != null) {
					detectors.addAll(detectorsWhoCareType(classCache.get(type)));
				}
			}
		}
		// An empty result is memoised as a shared empty set.
		class2DetectorMap.put(classInfo.name, detectors.isEmpty() ? Utils.<IWebModuleDetector> emptySet() : detectors);
		return detectors;
	}

	/**
	 * Only annotations recorded for this class are checked; annotations of supertypes are not
	 * consulted.
	 */
	private Set<IWebModuleDetector> detecorsWhoCareAnnotation(ClassInfo classInfo) {
		Set<IWebModuleDetector> detectors = Utils.newSet();

		for (DetectorInterest interest : detectorInterests) {
			for (String s : interest.annotations) {
				if (classInfo.annotations.contains(s))
					detectors.add(interest.detector);
			}
		}

		return detectors;
	}

	/**
	 * Any Throwable is logged and gives null, so one bad class does not stop the others.
	 */
	private Class<?> loadClass(String className) {
		Class<?> clazz = null;
		try {
			ClassLoader loader = webApp.getClassLoader();
			clazz = loader.loadClass(className);
		} catch (Throwable t) {
			webApp.getLogger().warning("unable to load the suspect detectable class: " + className, t);
		}
		return clazz;
	}

	/**
	 * The index file is loaded before scanning because the jar step reads and updates it. Saving
	 * after scan() stores new checksums and sections.
	 */
	public void search() throws IOException {
		//use the configured module discovery charset if there is one.
		if (VMOptions.getModuleDiscoveryCharset() != null)
			iniFile = new IniFile(webApp.getExtendDir() + File.separator + INIFILE_NAME, VMOptions.getModuleDiscoveryCharset(), false);
		else
			iniFile = new IniFile(webApp.getExtendDir() + File.separator + INIFILE_NAME, false);

		scan();

		if (!webApp.getExtendDir().exists())
			webApp.getExtendDir().mkdirs();
		iniFile.save();

		fillDetectors();
	}

	/**
	 * Unloadable names are dropped; each detector receives its classes in discovery order.
	 */
	private void fillDetectors() throws IOException {

		for (IWebModuleDetector d : detectors.values()) {
			LinkedHashSet<String> list = classesList(d);
			LinkedHashSet<Class<?>> classSet = new LinkedHashSet<Class<?>>();
			for (String name : list) {
				Class<?> clazz = loadClass(name);
				if (clazz != null)
					classSet.add(clazz);
			}
			d.setSatisfactoryClasses(classSet);
		}
	}

	private void loadAndAnalyzeDataFile() throws IOException {
		Map<String, String> jarMap = iniFile.getSection(JAR_LIST_SECTION_NAME);
		if (jarMap == null)
			jarMap = new HashMap<String, String>();

		if (jarMap != null) {
			// ignore the jars that are not in the ordered libs
			List<String> orderedLibs = webApp.getOrderedLibs();
			Set<String> libSet = new HashSet<String>(orderedLibs);
			LinkedHashSet<WebFragmentInfo> fragments = webApp.getFragments();
			// Checksums of jars no longer among the ordered libs are dropped.
			jarMap.keySet().retainAll(libSet);

			Set<String> detectorNames = Utils.newSet();
			for (IWebModuleDetector d : detectors.values())
				detectorNames.add(d.getClass().getName());

			//remove the invalid section
			Set<String> secNames = new HashSet<String>(iniFile.getSectionNames());

			for (String secName : secNames) {
				// lastIndexOf splits correctly even when the jar name holds a '-', since a Java
				// class name cannot: "a-b.jar-p.D" gives "a-b.jar" and "p.D".
				int pos = secName.lastIndexOf(FILE_SECTION_NAME_SEPARATOR);

				if (pos == -1) {
					// Sections without a separator are removed, except the jar list itself.
					if (!JAR_LIST_SECTION_NAME.equals(secName))
						iniFile.removeSection(secName);
					continue;
				}

				String filename = secName.substring(0, pos);
				String detectorName = secName.substring(pos + 1);

				// Removes sections for jars no longer listed or detectors no longer registered.
				if (!libSet.contains(filename) || !detectorNames.contains(detectorName))
					iniFile.removeSection(secName);
			}

			for (WebFragmentInfo wfi : fragments) {
				File f = wfi.getJarFile();

				// Fragments that do not open as jars are skipped, except directories. These are
				// scanned like WEB-INF/classes, with names relative to the directory.
				if (!isLegalFile(f)) {
					if (f.isDirectory())
						scanDir(f, "");

					//ignore
					continue;
				}

				String fileName = WebModule.getFileNameInWebInfLib(f);
				String checkSum = String.valueOf(FileUtil.checkSum(f));
				String persistedCheckSum = jarMap.get(fileName);

				// A jar seen for the first time has no persisted checksum, so it takes the rescan
				// branch.
				if (checkSum.equals(persistedCheckSum)) {
					//load classes from iniFile
					for (IWebModuleDetector d : detectors.values()) {
						String sectionName = getSectionName(fileName, d);

						Map<String, String> classes = iniFile.getSection(sectionName);

						if (classes != null && classes.size() > 0) {
							LinkedHashSet<String> list = classesList(d);
							list.addAll(classes.values());
						}
					}
				} else {
					//scan again,update iniFile
					for (IWebModuleDetector d : detectors.values())
						iniFile.removeSection(getSectionName(fileName, d));
					// Old sections were removed first so classes gone from the jar do not linger.
					// scanJar then writes fresh sections through analyze.
					iniFile.setProperty(JAR_LIST_SECTION_NAME, fileName, checkSum);
					JarFile jar = new JarFile(f);
					try {
						scanJar(f, jar);
					} finally {
						jar.close();
					}
				}
			}
		}
	}

	/**
	 * True only when the file opens as a jar; the handle is closed either way.
	 */
	private boolean isLegalFile(File file) {
		if (file == null)
			return false;

		if (file.isDirectory())
			return false;

		JarFile jar = null;
		try {
			jar = new JarFile(file);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (jar != null)
				try {
					jar.close();
				} catch (IOException e) {
					//ignore
				}
		}
	}

	private LinkedHashSet<String> classesList(IWebModuleDetector d) {
		if (!detector2classesMap.containsKey(d)) {
			LinkedHashSet<String> list = new LinkedHashSet<String>();
			detector2classesMap.put(d, list);
		}

		return detector2classesMap.get(d);
	}

	private String getSectionName(String fileName, IWebModuleDetector h) {
		return fileName + FILE_SECTION_NAME_SEPARATOR + h.getClass().getName();
	}

	/**
	 * WEB-INF/classes is scanned first, so its classes come before jar classes in each detector's
	 * set.
	 */
	private void scan() throws IOException {
		//classes directory
		File classesdir = new File(moduleFile, "WEB-INF" + File.separator + "classes");
		if (classesdir.isDirectory()) {
			scanDir(classesdir, "");
		}
		//jar files
		loadAndAnalyzeDataFile();
	}

	private void scanDir(File dir, String base) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String filename = base + File.separator + file.getName();
				if (file.isDirectory())
					scanDir(file, filename);
				else if (file.getName().endsWith(".class"))
					analyze(file, filename);
			}
		}
	}

	private void scanJar(File file, JarFile jar) throws IOException {
		Enumeration<JarEntry> en = jar.entries();
		while (en.hasMoreElements()) {
			JarEntry entry = en.nextElement();
			String entryname = entry.getName();
			if (entryname.endsWith(".class"))
				analyze(file, jar, entry);
		}
	}

	public IWebModuleDetector getDetector(String detectorClassName) {
		return detectors.get(detectorClassName);
	}

	/**
	 * Converts a detector's dotted names to the forms ASM reports: "a.B" becomes "a/B" for types
	 * and "La/B;" for annotations. A null array means no interest.
	 */
	private static class DetectorInterest {
		Set<String> type = Utils.newSet();
		Set<String> annotations = Utils.newSet();
		IWebModuleDetector detector;

		DetectorInterest(IWebModuleDetector detector) {
			this.detector = detector;

			String[] arr = detector.interestedSuperClasses();
			if (arr != null) {
				for (String s : arr)
					type.add(s.replace('.', '/'));
			}

			arr = detector.interestedInterfaces();
			if (arr != null) {
				for (String s : arr)
					type.add(s.replace('.', '/'));
			}

			arr = detector.interestedAnnotations();
			if (arr != null) {
				for (String s : arr)
					annotations.add('L' + s.replace('.', '/') + ';');
			}
		}
	}
}
