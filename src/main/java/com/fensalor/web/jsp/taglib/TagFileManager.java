/*
 * Compiles and caches JSP tag files for one web module and returns the TagInfo each one describes.
 * On the first loadTagFile call it creates a jsp scratch directory, registers it with the JSP
 * class loader and reads jsp.* init parameters. Each call then finds or creates one TagFile entry
 * per resolved URL and asks it to load. An entry compiles only when forced, or when its class,
 * source timestamp or recorded dependency timestamps show it is stale, using a compilation context
 * taken from the calling page or built from this manager's settings.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.Resource;
import com.fensalor.util.resource.ResourceLoader;
import com.fensalor.util.resource.ResourceLoaderImpl;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.REErrorMatcher;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * Tag file manager
 */
public class TagFileManager {

    WebModule webapp;

    boolean initialized;

    File scratchDir;

    /**
     * Keyed by the resolved tag file URL string; reads and inserts synchronize on the map itself.
     */
    Map<String, TagFile> tagfiles;

    // For JspCompilationContext
    boolean keepGenerated;

    boolean keepOnError;

    boolean usePackages;

    boolean useDataFile;

    boolean mappedfile;

    boolean useCharArray;

    boolean checkDependencies;

    String defaultEncoding;

    String syntax;

    JavaCompiler javac;
    
    /**
     * These defaults hold until initialize applies init-parameter overrides: keep sources only on
     * error, and enable packages, data files, mapped files, char arrays and dependency checks.
     */
    public TagFileManager(WebModule webapp) {
        this.tagfiles = Utils.newMap();
        this.keepGenerated = false;
        this.keepOnError = true;
        this.usePackages = true;
        this.useDataFile = true;
        this.mappedfile = true;
        this.useCharArray = true;
        this.checkDependencies = true;
        this.webapp = webapp;
    }

    private void initialize() throws IOException {
        File tmpdir = webapp.getTempDir();
        this.scratchDir = new File(tmpdir, "jsp");
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new IOException(Resources._T("ERR_CREATE_TMPDIR_FAILED", scratchDir.getPath()));
        }

        ServletClassLoader loader = webapp.getClassLoader();
        loader.getJspClassLoader().addFile(scratchDir);

        String param;
        // Boolean.valueOf yields true only for a case-insensitive "true", so any other value, such
        // as "yes", turns the option off.
        if ((param = webapp.getInitParameter("jsp.keepGenerated")) != null)
            this.keepGenerated = Boolean.valueOf(param);
        // jsp.keepGenerated=true forces keepOnError on, and jsp.keepOnError is then not consulted.
        if (this.keepGenerated)
            this.keepOnError = true;
        else if ((param = webapp.getInitParameter("jsp.keepOnError")) != null)
            this.keepOnError = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.usePackages")) != null)
            this.usePackages = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.useDataFile")) != null)
            this.useDataFile = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.mappedfile")) != null)
            this.mappedfile = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.useCharArray")) != null)
            this.useCharArray = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.checkDependencies")) != null)
            this.checkDependencies = Boolean.valueOf(param);
        if ((param = webapp.getInitParameter("jsp.encoding")) != null && param.length() != 0)
            this.defaultEncoding = param;

        String compiler = webapp.getInitParameter("jsp.compiler");
        String regexp = webapp.getInitParameter("jsp.compiler.error.regexp");
        this.javac = JavaCompiler.getInstance(compiler);
        if (regexp != null)
            javac.setErrorMatcher(new REErrorMatcher(regexp));
    }

    public TagInfo loadTagFile(URL baseURL, String path, JspCompilationContext cc, TagLibraryInfo taglib, boolean reload) throws IOException {
        // The flag is set only after initialize returns, so a failed initialization is attempted
        // again on the next call.
        if (!this.initialized) {
            initialize();
            this.initialized = true;
        }
        TagFile tagFile = getTagFile(baseURL, path);
        tagFile.load(cc, taglib, reload);
        return tagFile.getTagInfo();
    }

    private TagFile getTagFile(URL baseURL, String path) throws IOException {
        String fullpath;
        // With a TLD base URL the path is resolved against it; otherwise it is a module resource
        // path looked up through getResourceEx.
        if (baseURL != null) {
            fullpath = new URL(baseURL, path).toString();
        } else {
            fullpath  = webapp.getResourceEx(path).getURL().toString();
        }

        TagFile tagfile;
        synchronized (this.tagfiles) {
            if ((tagfile = this.tagfiles.get(fullpath)) == null) {
                tagfile = new TagFile(baseURL, path);
                this.tagfiles.put(fullpath, tagfile);
            }
        }
        return tagfile;
    }

    /**
     * Represent one tagfile.
     */
    private class TagFile {

        private String path;

        private ResourceLoader resourceLoader;

        private Resource resource;

        /**
         * Derived from the path with a _tagx suffix, then replaced by the compiler's class name
         * after each compile; checkClass loads the class under this name.
         */
        private String className;

        private String[] deps;

        /**
         * depsTime[i] is the modification time recorded for deps[i]; both stay null until a
         * compile or a loaded class supplies them.
         */
        private Long[] depsTime;

        private long compileTime;

        /**
         * Cleared before each compile, so after a failed compile the next checkClass looks for a
         * class again.
         */
        private boolean loaded;

        private TagInfo tagInfo;

        /**
         * Because load is synchronized, only the thread holding this value can re-enter it, which
         * is how a tag file reaching itself is detected.
         */
        private Thread loadingThread;

        TagFile(URL baseURL, String path) {
            if (baseURL != null) {
                // TLD URL的路径和tagfile的相对路径可作为Resource的一个定位标识
                this.resourceLoader = new ResourceLoaderImpl(baseURL);
            } else {
                this.resourceLoader = TagFileManager.this.webapp.getResourceLoader();
            }
            this.path = path;
            this.className = JspCompilationContext.makeClassName(path, usePackages, "_tagx");
        }

        String getPath() {
            return this.path;
        }

        String getTagFileClassName() {
            return this.className;
        }

        TagInfo getTagInfo() {
            return this.tagInfo;
        }

        private Resource getResource(String name) throws MalformedURLException {
            return this.resourceLoader.getResource(name);
        }

        /**
         * 加载tagfile的TagInfo.
         *
         * @param outer 包含这个tagfile JSP page compilation context.
         * @param taglib Taglib元素对应的TagLibraryInfo.
         * @param force 是否强制编译.
         */
        synchronized boolean load(JspCompilationContext outer, TagLibraryInfo taglib, boolean force) throws IOException {
            // The error goes to the outer page's log when there is one, and a ParseException is
            // thrown in either case.
            if (this.loadingThread == Thread.currentThread()) {
                // tag file循环引用
                if (outer != null)
                    outer.getLog().error(null, Resources._T("ERR_CIRCULAR_TAGLIB_REF", this.path));
                throw new ParseException(Resources._T("ERR_CIRCULAR_TAGLIB_REF", this.path));
            }
            if (this.resource == null) {
                try {
                    this.resource = getResource(this.path);
                } catch (MalformedURLException ex) {
                    throw new FileNotFoundException(this.path);
                }
            }

            // Without force, a current class returns false at once and the TagInfo already held is
            // kept.
            if (!force && !shouldRecompile(this.resource))
                return false;

            if (!resource.exists() || resource.isCollection()) {
                this.loaded = false;
                throw new FileNotFoundException(this.path);
            }
            
            // The class name is split at its last dot, e.g. "p.q.R" gives package "p.q" and base
            // name "R"; with no dot there is no package.
            int pos = this.className.lastIndexOf('.');
            String pkgName, baseName;
            if (pos == -1) {
                pkgName = null;
                baseName = this.className;
            } else {
                pkgName = this.className.substring(0, pos);
                baseName = this.className.substring(pos + 1);
            }

            JspCompilationContext cc;
            // Called from a page compile, the tag file inherits that page's output directory,
            // compiler and keep settings and logs through a Log built on the page's; otherwise
            // this manager's scratch directory and settings apply.
            if (outer != null) {
                cc = new JspCompilationContext(outer.getWebModule(), this.path);
                cc.setOutputDir(outer.getOutputDir());
                cc.setKeepGenerated(outer.keepGenerated());
                cc.setKeepOnError(outer.keepOnError());
                cc.setUseDataFile(outer.useDataFile());
                cc.setMappedfile(outer.isMappedfile());
                cc.setUseCharArray(outer.useCharArray());
                cc.setJavaCompiler(outer.getJavaCompiler());
                cc.setLog(new Log(outer.getLog()));
            } else {
                cc = new JspCompilationContext(TagFileManager.this.webapp, this.path);
                cc.setOutputDir(TagFileManager.this.scratchDir);
                cc.setKeepGenerated(TagFileManager.this.keepGenerated);
                cc.setKeepOnError(TagFileManager.this.keepOnError);
                cc.setUseDataFile(TagFileManager.this.useDataFile);
                cc.setMappedfile(TagFileManager.this.mappedfile);
                cc.setUseCharArray(TagFileManager.this.useCharArray);
                cc.setJavaCompiler(TagFileManager.this.javac);
            }
            // Applied in both cases: the encoding comes from jsp.encoding, syntax is guessed,
            // preludes and codas are cleared, and the context is marked as a tag file.
            cc.setDefaultEncoding(TagFileManager.this.defaultEncoding);
            cc.setSyntax("guess");
            cc.setELIgnored(false);
            cc.setScriptingInvalid(false);
            cc.setDeferredSyntaxAllowed(false);
            cc.setTrimDirectiveWhitespaces(false);
            cc.setIncludePreludeList(null);
            cc.setIncludeCodaList(null);
            cc.setPackageName(pkgName);
            cc.setBaseName(baseName);
            cc.setIsTagFile(true);
            cc.setResourceLoader(this.resourceLoader);

            // Deferred syntax is allowed only when the taglib requires no version, a 1.x version
            // or exactly "2.0"; "2.1" leaves it off.
            String version = taglib.getRequiredVersion();
            if (version == null || version.startsWith("1.") || version.equals("2.0"))
                cc.setDeferredSyntaxAllowed(true);

            try {
                // Set just before compiling so that a nested load of this entry on this thread
                // fails above; the finally block clears it even when compilation throws.
                this.loadingThread = Thread.currentThread();
                this.loaded = false;
                cc.compile(this.resource.getURL(), this.path);
                this.className = cc.getClassName();
                this.deps = cc.getDependencies();
                this.depsTime = cc.getDependenciesModifiedTime();
                this.compileTime = cc.getCompileTime();
                Node.TagFileRoot tree = (Node.TagFileRoot) cc.getTree();
                this.tagInfo = tree.getTagInfo();
                this.loaded = true;
                return true;
            } finally {
                this.loadingThread = null;
            }
        }

        /**
         * Stale when no usable class exists, when the source time is zero or less or later than
         * the compile time, or, with dependency checks on and dependencies known, when any
         * dependency's current time differs from the recorded one.
         */
        private boolean shouldRecompile(Resource resource) throws IOException {
            if (!checkClass())
                return true;

            long modTime = resource.getLastModified();
            if (modTime <= 0 || modTime > this.compileTime)
                return true;

            // 检查depedencies的时间戳是否有变化
            if (TagFileManager.this.checkDependencies && this.deps != null) {
                for (int i = 0; i < this.deps.length; i++) {
                    String dep = this.deps[i];
                    long depTime = this.depsTime[i];
                    URL url;
                    // A leading '/' marks a context path resolved through this tag file's resource
                    // loader; anything else is parsed as a full URL.
                    if (dep.charAt(0) == '/') { // an absolute path in context
                        url = getResource(dep).getURL();
                    } else {
                        url = new URL(dep);
                    }
                    modTime = getLastModified(url);
                    // Any difference counts, so a dependency replaced by an older file, or a
                    // missing local file whose File.lastModified reads 0, also forces
                    // recompilation.
                    if (depTime != modTime)
                        return true;
                }
            }
            return false;
        }

        /**
         * Reuses a class already visible to the module's class loader: it must expose a static
         * _jspx_getTagInfo, and its compile time comes from _jspx_getCompileTime or else from the
         * .class file's time. Any failure returns false, so the caller compiles.
         */
        private boolean checkClass() {
            if (this.loaded)
                return true;

            // 从class中加载这个标签文件或检查标签文件是否已经预编译后的类
            Class clazz;
            try {
                ClassLoader loader = TagFileManager.this.webapp.getClassLoader();
                clazz = loader.loadClass(getTagFileClassName());
            } catch (Throwable ex) {
                return false;
            }

            // 如果class存在，则其tagInfo也应该存在
            try {
                Method meth = clazz.getMethod("_jspx_getTagInfo");
                this.tagInfo = (TagInfo) meth.invoke(null);
            } catch (Throwable ex) {
                return false;
            }

            try {
                Method meth = clazz.getMethod("_jspx_getCompileTime");
                this.compileTime = (Long) meth.invoke(null);
            } catch (Throwable ex) {
                // This fallback maps class "p.q.R" to scratchDir/p/q/R.class; a missing file gives
                // 0, which rejects the class.
                String fileName = this.className.replace('.', File.separatorChar);
                File classFile = new File(TagFileManager.this.scratchDir, fileName + ".class");
                this.compileTime = classFile.lastModified();
                if (this.compileTime <= 0)
                    return false;
            }

            // These methods are optional: if they are absent, deps and depsTime keep their earlier
            // values, and null deps skip the dependency check.
            try {
                Method meth = clazz.getMethod("_jspx_getDependencies");
                this.deps = (String[]) meth.invoke(null);
                meth = clazz.getMethod("_jspx_getDependencies_time");
                this.depsTime = (Long[]) meth.invoke(null);
            } catch (Throwable ex) {
                // dependency information is optional
            }

            this.loaded = true;
            return true;
        }

        /**
         * File URLs use the file system time, jar URLs the entry's time (0 when the entry is
         * absent), and other protocols the connection's header value; a null URL gives -1.
         */
        private long getLastModified(URL url) throws IOException {
            if (url == null) {
                return -1;
            } else if (url.getProtocol().equals("file")) {
                return new File(url.getFile()).lastModified();
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection juc = (JarURLConnection) url.openConnection();
                JarEntry entry = juc.getJarEntry();
                return (entry == null) ? 0 : entry.getTime();
            }
            return url.openConnection().getLastModified();
        }
    }
}
