package com.fensalor.web.jsp.generator;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.Resource;
import com.fensalor.util.resource.ResourceLoader;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.JspServlet;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.JspCompiler;
import com.fensalor.web.jsp.parser.JspParser;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The JSP page/tag compilation context.
 */
public final class JspCompilationContext {
	// The web module
	private WebModule webapp;
	/**
	 * This is loaded lazily from the web module on first use, unless a loader was set first.
	 */
	private ResourceLoader resources;

	// The page/tag path e.g. '/foo.jsp'
	private String path;

	// Output directory to use for this compilation
	private File outputDir;

	// Whether this is for a tag file
	private boolean isTagFile;

	// Whether keeps generated java file
	private boolean keepGenerated;

	// Whether to keep generated java file if compile error
	private boolean keepOnError;

	// Whether to create mapping file for line number info
	private boolean mappedfile;

	// Whether to use data file for template text
	private boolean useDataFile;
	private boolean useSourceLineNumber;
	private boolean useCharArray;

	// Default content encoding
	private String defaultEncoding;

	// JSP syntax variant: JSP or JSPX
	private String syntax;

	// Whether the JSP uses XML form: true for JSPX
	private boolean xmlFormed;

	// Whether EL evaluation is disabled.
	private boolean elIgnored;

	// Whether Java scripting is disabled.
	private boolean scriptingInvalid;

	// Whether to allow deferred syntax
	private boolean deferredSyntaxAllowed;

	// Whether to trim directive whitespaces
	private boolean trimWhitespaces;

	// List of prelude paths
	private String[] includePreludeList;

	// List of coda paths
	private String[] includeCodaList;

	private JavaCompiler javac;
	private String className;
	private String packageName;
	private String baseName;
	private List<String> dependencies;
	private List<Long> dependenciesModifiedTime;
	private long compileTime;

	// Template text of this JSP file
	private CharBuffer templateText = new CharBuffer();

	// Parse tree of this JSP file
	private Node.Root root;

	// Logger
	private Log log;

	// Inner class names
	private List<String> innerClasses = Utils.newList();

	// the number of characters of the look-ahead buffer on JspReader
	private int lookAHeadSize;

	/**
	 * This is only stored and returned here.
	 */
	private boolean eliteKeywordsAllow;

	public boolean isEliteKeywordsAllow() {
		return eliteKeywordsAllow;
	}

	public void setEliteKeywordsAllow(boolean eliteKeywordsAllow) {
		this.eliteKeywordsAllow = eliteKeywordsAllow;
	}

	/**
	 * The constructor.
	 */
	public JspCompilationContext(WebModule webapp, String path) {
		this.webapp = webapp;
		this.path = path;
	}

	/**
	 * Gets the web module this JSP page/tag compiled for.
	 */
	public WebModule getWebModule() {
		return webapp;
	}

	/**
	 * Returns the path of the JSP page/tag.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Checks whether this is for a tag file.
	 */
	public boolean isTagFile() {
		return isTagFile;
	}

	/**
	 * Sets whether this is for a tag file.
	 */
	public void setIsTagFile(boolean x) {
		this.isTagFile = x;
	}

	/**
	 * Gets the output directory, into which classes generated during
	 * compilation are placed.
	 */
	public File getOutputDir() {
		return outputDir;
	}

	/*
	 * Sets the output directory, into which classes generated during compilation are
	 * placed.
	 */
	public void setOutputDir(File dir) {
		this.outputDir = dir;
	}

	/**
	 * Checks whether to keep generated JSP source.
	 */
	public boolean keepGenerated() {
		return keepGenerated;
	}

	/**
	 * Sets whether to keep generated JSP source.
	 */
	public void setKeepGenerated(boolean x) {
		this.keepGenerated = x;
	}

	/**
	 * Checks whether to keep generated JSP source on compile error.
	 */
	public boolean keepOnError() {
		return keepOnError;
	}

	/**
	 * Sets whether to keep generated JSP source on compile error.
	 */
	public void setKeepOnError(boolean x) {
		this.keepOnError = x;
	}

	/**
	 * Checks whether to create mapping file for line number info.
	 */
	public boolean isMappedfile() {
		return mappedfile;
	}

	/**
	 * Sets whether to create mapping file for line number info.
	 */
	public void setMappedfile(boolean x) {
		this.mappedfile = x;
	}

	/**
	 * Checks whether to use data file for template text.
	 */
	public boolean useDataFile() {
		return useDataFile;
	}

	/**
	 * Sets whether to use data file for template text.
	 */
	public void setUseDataFile(boolean x) {
		this.useDataFile = x;
	}

	public boolean isUseSourceLineNumber() {
		return useSourceLineNumber;
	}

	public void setUseSourceLineNumber(boolean useSourceLineNumber) {
		this.useSourceLineNumber = useSourceLineNumber;
	}

	/**
	 * Checks whether to use char array for template text.
	 */
	public boolean useCharArray() {
		return useCharArray;
	}

	/**
	 * Sets whether to use char array for template text.
	 */
	public void setUseCharArray(boolean x) {
		this.useCharArray = x;
	}

	/**
	 * Gets the default content encoding.
	 */
	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	/**
	 * Sets the default content encoding.
	 */
	public void setDefaultEncoding(String encoding) {
		this.defaultEncoding = encoding;
	}

	/**
	 * Returns this JSP page's syntax variant: JSP or JSPX.
	 */
	public String getSyntax() {
		return syntax;
	}

	/**
	 * Sets this JSP page's syntax variant.
	 */
	public void setSyntax(String syntax) {
		this.syntax = syntax;
	}

	/**
	 * Checks whether this JSP page uses XML syntax..
	 */
	public boolean isXmlFormed() {
		return xmlFormed;
	}

	/**
	 * Sets whether this JSP page uses XML syntax..
	 */
	public void setXmlFormed(boolean xmlFormed) {
		this.xmlFormed = xmlFormed;
	}

	/**
	 * Checks whether EL is ignored.
	 */
	public boolean isELIgnored() {
		return elIgnored;
	}

	/**
	 * Sets whether EL is ignored.
	 */
	public void setELIgnored(boolean x) {
		this.elIgnored = x;
	}

	/**
	 * Checks whether Java scripting is disabled.
	 */
	public boolean isScriptingInvalid() {
		return scriptingInvalid;
	}

	/**
	 * Sets whether Java scripting is disabled.
	 */
	public void setScriptingInvalid(boolean x) {
		this.scriptingInvalid = x;
	}

	/**
	 * Checks whether deferred syntax is allowed.
	 */
	public boolean deferredSyntaxAllowed() {
		return deferredSyntaxAllowed;
	}

	/**
	 * Sets whether deferred syntax is allowed.
	 */
	public void setDeferredSyntaxAllowed(boolean x) {
		this.deferredSyntaxAllowed = x;
	}

	/**
	 * Checks whether directive whitespaces are trimmed.
	 */
	public boolean trimDirectiveWhitespaces() {
		return trimWhitespaces;
	}

	/**
	 * Sets whether directive whitespaces are trimmed.
	 */
	public void setTrimDirectiveWhitespaces(boolean x) {
		this.trimWhitespaces = x;
	}

	/**
	 * Gets the list of preludes.
	 */
	public String[] getIncludePreludeList() {
		return includePreludeList;
	}

	/**
	 * Sets the list of preludes.
	 */
	public void setIncludePreludeList(String[] list) {
		includePreludeList = list;
	}

	/**
	 * Gets the list of codas.
	 */
	public String[] getIncludeCodaList() {
		return includeCodaList;
	}

	/**
	 * Sets the list of codas.
	 */
	public void setIncludeCodaList(String[] list) {
		includeCodaList = list;
	}

	/*
	 * Returns the classloader to compile this JSP page/tag.
	 */
	public ClassLoader getClassLoader() {
		WebModule webapp = getWebModule();
		WebContainer container = webapp.getContainer();
		// Unless the container's init parameter jsp.checkModified is exactly "false", a reload
		// check runs before the loader is handed out. A missing parameter also triggers the check.
		if (container != null
				&& !"false".equals(container.getInitParameter("jsp.checkModified"))) {
			container.checkReload(true);
		}
		return webapp.getClassLoader();
	}

	/**
	 * Returns the classpath to compile this JSP page/tag.
	 */
	public String getClassPath() {
		return getWebModule().getClassLoader().getClassPath();
	}

	/**
	 * Gets the Java package of this JSP page/tag.
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Sets the Java package of this JSP page/tag.
	 */
	public void setPackageName(String name) {
		this.packageName = name;
	}

	/**
	 * Gets the base class name of this JSP page/tag.
	 */
	public String getBaseName() {
		return baseName;
	}

	/**
	 * Sets the base class name of this JSP page/tag.
	 */
	public void setBaseName(String name) {
		this.baseName = name;
	}

	/**
	 * Gets the directory where the generated java files are placed.
	 */
	public File getPackageDir() {
		String pkgName = getPackageName();
		// A null or empty package places files directly in the output directory. Otherwise "a.b"
		// becomes the subdirectory a/b.
		if (pkgName == null || pkgName.length() == 0) {
			return getOutputDir();
		}
		pkgName = pkgName.replace('.', File.separatorChar);
		return new File(getOutputDir(), pkgName);
	}

	/**
	 * Gets the fully qualified class name of the JSP page/tag.
	 */
	public String getClassName() {
		// The name is computed once and cached. Changing the package or base name afterwards does
		// not change it, unless setClassName resets it.
		if (className == null) {
			String pkg = getPackageName();
			if (pkg == null || pkg.length() == 0) {
				className = getBaseName();
			} else {
				className = pkg + "." + getBaseName();
			}
		}
		return className;
	}

	/**
	 * Sets the fully qualified class name of this JSP page/tag.
	 */
	public void setClassName(String name) {
		this.className = name;
	}

	/**
	 * Adds a dependency to this JSP page/tag.
	 */
	public void addDependency(String dep) {
		// The two lists are created together and grow together. The time at index i belongs to
		// dependency i, which getDependenciesModifiedTime relies on when it sizes its array from
		// dependencies.
		if (dependencies == null) {
			dependencies = Utils.newList();
			dependenciesModifiedTime = Utils.newList();
		}
		// Duplicates are ignored, so each dependency is timestamped only once, when it is first
		// added.
		if (!dependencies.contains(dep)) {
			dependencies.add(dep);
			try {
				dependenciesModifiedTime.add(JspServlet.getLastModified(webapp.getContainer(),
						dep));
			} catch (MalformedURLException e) {
				// A malformed path is treated as unrecoverable. The dependency has already been
				// added at this point, so the two lists differ in length when this is thrown.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Gets the dependencies of this JSP page/tag.
	 */
	public String[] getDependencies() {
		// Returns null rather than an empty array when no dependency was ever added.
		if (dependencies == null)
			return null;
		String[] deps = new String[dependencies.size()];
		dependencies.toArray(deps);
		return deps;
	}

	/**
	 * Gets the dependencies modified time of this JSP page/tag..
	 */
	public Long[] getDependenciesModifiedTime() {
		if (dependenciesModifiedTime == null)
			return null;
		Long[] deps = new Long[dependencies.size()];
		dependenciesModifiedTime.toArray(deps);
		return deps;
	}

	/**
	 * Gets the time this JSP page/tag was compiled.
	 */
	public long getCompileTime() {
		return compileTime;
	}

	/**
	 * Sets the time this JSP page/tag was compiled.
	 */
	public void setCompileTime(long time) {
		this.compileTime = time;
	}

	/**
	 * Gets the file with the specified extension corresponding to the JSP page/tag.
	 */
	public File getFile(String extension) {
		return new File(getPackageDir(), getBaseName() + extension);
	}

	/**
	 * Gets the resource loader to load given resources.
	 */
	public ResourceLoader getResourceLoader() {
		// The first call caches the web module's loader. A later setResourceLoader replaces it.
		if (resources == null) {
			resources = webapp.getResourceLoader();
		}
		return resources;
	}

	/**
	 * Sets the resource loader to load given resources.
	 */
	public void setResourceLoader(ResourceLoader resources) {
		this.resources = resources;
	}

	/**
	 * Gets URL to the given URI if exists or null otherwise.
	 */
	public URL getResource(String uri) throws MalformedURLException {
		// Paths are made absolute and normalized before lookup. Null becomes "/", and "foo.jsp"
		// becomes "/foo.jsp".
		if (uri == null) {
			uri = "/";
		} else if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}
		uri = FileUtil.normalize(uri);
		Resource resource = getResourceLoader().getResource(uri);
		// A resource that does not exist yields null rather than an exception.
		if (resource.exists())
			return resource.getURL();
		return null;
	}

	/**
	 * Gets the java compiler to use for this context.
	 */
	public JavaCompiler getJavaCompiler() {
		return javac;
	}

	/**
	 * Sets the java compiler to use for this context.
	 */
	public void setJavaCompiler(JavaCompiler javac) {
		this.javac = javac;
	}

	/**
	 * Returns the parse tree of the JSP page/tag.
	 */
	public Node.Root getTree() {
		return this.root;
	}
	
	/**
	 * Returns all template texts of the JSP page/tag.
	 */
	public CharBuffer getTemplateText() {
		return this.templateText;
	}

	/**
	 * Gets the log messages for this JSP page/tag.
	 */
	public Log getLog() {
		if (log == null) {
			log = new Log();
		}
		return log;
	}

	/**
	 * Sets the log messages for this JSP page/tag.
	 */
	public void setLog(Log log) {
		this.log = log;
	}

	public List<String> getInnerClasses() {
		return innerClasses;
	}

	public void addInnerClass(String name) {
		innerClasses.add(name);
	}

	/**
	 * Parses the JSP page/tag into a parse tree.
	 */
	public Node.Root parse(URL resource, String path) throws IOException {
		JspParser parser = JspParser.getJspParser(this);
		return parser.parse(resource, path);
	}

	/**
	 * Compiles the JSP page/tag into a classfile.
	 */
	public Node.Root compile(URL resource, String path) throws IOException {
		// The package directory must exist before the source and data files are written into it.
		getPackageDir().mkdirs();
		// Old class and data files are removed first, so outputs from an earlier compile are not
		// left beside the new source if this one fails.
		getFile(".class").delete();
		getFile(".dat").delete(); // data file maybe changed

		// Parse and generate source and data files
		JspParser parser = JspParser.getJspParser(this);
		// The tree is stored before generation because the generator reads it from this context.
		root = parser.parse(resource, path);
		JspGenerator generator = JspGenerator.getJspGenerator(this);
		generator.generate();

		// Compile the generated source
		JspCompiler compiler = JspCompiler.getJspCompiler(this);
		compiler.compile();
		return root;
	}

	/**
	 * Makes the class name for the JSP page/tag based on its path, prefix and package.
	 */
	public static String makeClassName(String path, boolean usePackages,
			String pkgPrefix) {
		// On Windows-style file systems the path is lowercased, so paths that differ only in case
		// map to one class name.
		if (File.separatorChar == '\\') {
			path = path.toLowerCase();
		}
		byte[] bytes = null;
		try {
			// Escaping works on UTF-8 bytes, so each byte of a non-ASCII character is escaped
			// separately. "é" becomes "_c3_a9".
			bytes = path.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(); // UTF-8 is always present
		}
		StringBuffer buf = new StringBuffer(bytes.length + 8);
		buf.append(pkgPrefix);
		for (int i = 0; i < bytes.length; i++) {
			// The mask gives the unsigned byte value 0 to 255, so escapes never come out negative.
			char c = (char) (bytes[i] & 0xFF);
			if (c == '/') {
				// With prefix "p", "/a/b.jsp" becomes "p._a._b__jsp" when packages are used and
				// "p$a$b__jsp" when they are not.
				if (usePackages) {
					buf.append("._");
				} else {
					buf.append("$");
				}
			} else if (c == '.') {
				buf.append("__");
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')) {
				buf.append(c);
			} else {
				buf.append('_');
				// Escapes are padded to two hex digits. A tab gives "_09" and a space gives "_20".
				if (c < 16) {
					buf.append('0');
				}
				buf.append(Integer.toHexString(c));
			}
		}
		return buf.toString();
	}

	/**
	 * Gets the lookAheadSize of JspReader look-ahead buffer.
	 */
	public int getLookAHeadSize() {
		return lookAHeadSize;
	}

	/**
	 * Sets the lookAheadSize of JspReader look-ahead buffer.
	 */
	public void setLookAHeadSize(int lookAHeadSize) {
		this.lookAHeadSize = lookAHeadSize;
	}
}
