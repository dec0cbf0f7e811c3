/*
 * Compiles JSP pages into servlet classes on demand and dispatches requests to them through the
 * web container. Each request path maps to one cached Page, created once per path. Page.load
 * decides whether to recompile, using timestamps of the source, the generated class file and
 * recorded dependencies. It then drives a compilation context configured from container init
 * parameters or the page's property group. init must run first, because it registers the scratch
 * directory with the JSP class loader and reads all options. The class name passed to the
 * container carries a "?" and counter suffix that changes on recompilation, and per-page service
 * time is accumulated for statistics.
 */
package com.fensalor.web.jsp;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.util.resource.Resource;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.container.ServletComponent;
import com.fensalor.web.container.SimpleClassRenamer;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.compiler.REErrorMatcher;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspServlet extends HttpServlet {
    /**
     * Obtained in init by casting the servlet context; every other method assumes init has already
     * run.
     */
    WebContainer container;
    File scratchDir;
    /**
     * Keyed by servlet path plus path info; the shown code never removes entries.
     */
    Map<String, Page> pages = new ConcurrentHashMap<String, Page>();

    /**
     * When true, load only checks that the class can be loaded, and getServletClassName returns
     * the name without the counter suffix.
     */
    boolean nocompile = false;          //默认false,即表示需要编译JSP为Servlet
    boolean keepGenerated = false;      //默认false,即编译完成后删除生成的java文件
    boolean keepOnError = true;         //默认true,即编译出错后仍然保留Servlet源文件
    boolean usePackages = true;         //默认true,生成的Servlet类名是否带包名
    boolean useDataFile = true;         //默认true,生成的Servlet把静态内容存放到一个byte[]数组,如果设置为false, 存放到String类型
    boolean mappedfile = true;          //默认true
    boolean useSourceLineNumber = true; //默认true, 生成的Servlet对应jsp的行号
    boolean useCharArray = true;        //默认true, 生成的Servlet使用char[]的write方法而不是String
    boolean checkDependencies = true;   //默认true, 在检查Servlet需要更新时是否要检查依赖文件(即include中的文件)和jsp中每个<jsp:include>包含的文件
    boolean sendErrorToClient = false;  //默认false, 当编译jsp时,如果出错,是否send给客户端
    String defaultEncoding;
    String syntax;
    String pkgPrefix = "_jspx";
    JavaCompiler javac;
    /**
     * Derived in init from the container's value in seconds; a negative value means a loaded page
     * is never rechecked.
     */
    long reloadCheckInterval; //检查修改的时间间隔,以毫秒为单位
    /**
     * Stays 0 when jsp.lookAHeadSize is absent; it becomes 512 only when the parameter is present
     * but empty.
     */
    int lookAHeadSize;        //分隔多个字符串到数据data文件的大小，如果字符串太小，不满足大小，就unget到下一个，用于聚合小的字符串
    private static final String JSP_PRECOMPILE = "jsp_precompile";


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        container = (WebContainer) config.getServletContext();
        // For example, 2 seconds becomes 2000 ms; multiplying by 1000L keeps the product in long
        // arithmetic.
        reloadCheckInterval = container.getServletReloadCheckInterval() * 1000L;

        File tmpdir = container.getTempDir();
        scratchDir = new File(tmpdir, "jsp");
        // Generated classes are written here, so a missing directory that cannot be created aborts
        // init.
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new ServletException(Resources._T("ERR_CREATE_TMPDIR_FAILED", scratchDir.getPath()));
        }
        ServletClassLoader loader = (ServletClassLoader) container.getClassLoader();
        // Adding the scratch directory to the JSP class loader lets classes compiled there be
        // loaded by name.
        loader.getJspClassLoader().addFile(scratchDir);


        String param;
        if ((param = container.getInitParameter("jsp.nocompile")) != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
            // false.
            nocompile = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.keepGenerated")) != null) {
            keepGenerated = Boolean.valueOf(param);
        }
        // keepGenerated implies keepOnError, and jsp.keepOnError is then not read at all.
        if (keepGenerated) {
            keepOnError = true;
        } else if ((param = container.getInitParameter("jsp.keepOnError")) != null) {
            keepOnError = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.usePackages")) != null) {
            usePackages = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.useDataFile")) != null) {
            useDataFile = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.mappedfile")) != null) {
            mappedfile = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.sourceLineNumbers")) != null) {
            useSourceLineNumber = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.useCharArray")) != null) {
            useCharArray = Boolean.valueOf(param);
        }
        if ((param = container.getInitParameter("jsp.checkDependencies")) != null) {
            checkDependencies = Boolean.valueOf(param);
        }
        // This key has no "jsp." prefix, unlike the other options.
        if ((param = container.getInitParameter("sendErrorToClient")) != null) {
            sendErrorToClient = Boolean.valueOf(param);
        }

        if ((param = container.getInitParameter("jsp.encoding")) != null && param.length() != 0) {
            defaultEncoding = param;
        }


        if ((param = container.getInitParameter("jsp.pkgPrefix")) != null && param.length() != 0) {
            pkgPrefix = param;
        }


        if ((param = container.getInitParameter("jsp.lookAHeadSize")) != null) {
            if (param.length() != 0) {
                // Non-numeric text throws NumberFormatException, which fails init.
                lookAHeadSize = Integer.parseInt(param);
            } else {
                lookAHeadSize = 512;
            }
        }

        // syntax comes from this servlet's own init parameters, while the other options come from
        // the context.
        syntax = config.getInitParameter("syntax");

        String compiler = container.getInitParameter("jsp.compiler");
        String regexp = container.getInitParameter("jsp.compiler.error.regexp");
        javac = JavaCompiler.getInstance(compiler);
        if (regexp != null) {
            // The compiler's error matcher is replaced only when a regular expression is
            // configured.
            javac.setErrorMatcher(new REErrorMatcher(regexp));
        }
    }

    /**
     * The fast path reads the concurrent map without locking. On a miss, a second lookup under the
     * lock ensures that threads asking for the same new path share one Page, so its synchronized
     * load serializes compilation of that page.
     */
    private Page getPage(String path) {
        Page page = pages.get(path);
        if (page != null) {
            return page;
        }
        synchronized (pages) {
            page = pages.get(path);
            if (page != null) {
                return page;
            }
            if ((page = pages.get(path)) == null) {
                page = new Page(path);
                pages.put(path, page);
            }
        }
        return page;
    }

    /**
     * Compiles the model's JSP file if needed and stores the resulting servlet class name on the
     * model. Returns whether a compile happened. Parse errors are logged and rethrown as
     * ServletException.
     */
    public boolean loadPage(ServletModel model) throws ServletException {
        try {
            Page page = getPage(model.getJspFile());
            boolean recompiled = page.load(false);
            model.setServletClass(page.getServletClassName());
            return recompiled;
        } catch (ParseException ex) {
            log(Resources._T("ERR_COMPILE_ERROR_X", ex.getMessage()));
            throw new ServletException(Resources._T("ERR_COMPILE_ERROR_X", ex.getMessage()));
        } catch (IOException ex) {
            throw new ServletException(Resources._T("ERR_IO_ERROR", ex.getMessage()));
        }
    }

    public Servlet getServlet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // During an include, the include attributes name the target rather than the outer request.
        // For example, servlet path "/a.jsp" with path info "/x" gives the key "/a.jsp/x".
        String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
        String pathInfo;
        if (path != null) {
            pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        } else {
            path = request.getServletPath();
            pathInfo = request.getPathInfo();
        }
        if (pathInfo != null) {
            path += pathInfo;
        }
        Page page = getPage(path);
        try {
            page.load(false);
        } catch (FileNotFoundException e) {
            // The path is URL-encoded for the message and then its slashes are restored, so "/my
            // page.jsp" becomes "/my+page.jsp".
            String httpURL = URLEncoder.encode(path, "UTF-8");
            httpURL = httpURL.replaceAll("%2F", "/");
            String msg = Resources._T("ERR_FILE_NOT_FOUND", httpURL);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
            // null tells the caller that an error response has already been sent.
            return null;
        } catch (ParseException ex) {
            String message = ex.getLoggedMessage();
            // Compiler output goes to the client, HTML-escaped, only when enabled and a logged
            // message exists; otherwise it is logged and a bare 500 is sent.
            if (message != null && sendErrorToClient) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<b>" + Resources._T("ERR_COMPILE_ERROR") + "</b>" +
                        "<br><pre>\n" + encodeHTML(message) + "</pre>");
            } else {
                log(Resources._T("ERR_COMPILE_ERROR_X", ex.getMessage()), ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return null;
        } catch (IOException ex) {
            throw new ServletException(Resources._T("ERR_IO_ERROR", ex.getMessage()), ex);
        }
        String className = page.getServletClassName();
        ServletComponent servlet = container.loadInvokerServlet(path, className, false);
        if (servlet == null)
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", className));
        return servlet.getComponent();
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
        String pathInfo;
        if (path != null) {
            pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        } else {
            path = request.getServletPath();
            pathInfo = request.getPathInfo();
        }
        if (pathInfo != null) {
            path += pathInfo;
        }

        Page page = getPage(path);
        boolean recompiled;
        try {
            // Loading runs before the precompile check, so a precompile request still compiles the
            // page without executing it.
            recompiled = page.load(false);
        } catch (FileNotFoundException ex) {
            String httpURL = URLEncoder.encode(path, "UTF-8");
            httpURL = httpURL.replaceAll("%2F", "/");
            String msg = Resources._T("ERR_FILE_NOT_FOUND", httpURL);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
            return;
        } catch (ParseException ex) {
            String message = ex.getLoggedMessage();
            if (message != null && sendErrorToClient) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<b>" + Resources._T("ERR_COMPILE_ERROR") + "</b>" +
                        "<br><pre>\n" + encodeHTML(message) + "</pre>");
            } else {
                log(Resources._T("ERR_COMPILE_ERROR_X", ex.getLoggedMessage()), ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        } catch (IOException ex) {
            throw new ServletException(Resources._T("ERR_IO_ERROR", ex.getMessage()), ex);
        }

        try {
            // An invalid jsp_precompile value becomes a 500 carrying the exception message, and a
            // valid precompile request ends here.
            if (isPreCompilationRequest(request)) {
                return;
            }
        } catch (ServletException se) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getMessage());
            return;
        }

        String className = page.getServletClassName();
        long begin = System.currentTimeMillis();
        // The elapsed wall-clock time, including time inside the page, is recorded only when
        // invoke returns normally.
        container.invoke(path, className, request, response, path, pathInfo, recompiled);
        long serviceTime = System.currentTimeMillis() - begin;
        page.addServiceTime(serviceTime);
    }

    /**
     * Scans '&'-separated query parameters, matching values case-sensitively. "jsp_precompile" and
     * "a=1&jsp_precompile=true" give true, "jsp_precompile=false" gives false, and
     * "jsp_precompile=yes" throws. "jsp_precompiled=1" gives false, because the character after
     * the name is neither '&' nor '='.
     */
    private boolean isPreCompilationRequest(HttpServletRequest request)
            throws ServletException {
        String query = request.getQueryString();
        if (query == null) {
            return false;
        }
        if (query.equals(JSP_PRECOMPILE)) {
            return true;
        }
        int pos = 0;
        while (pos < query.length()) {
            // pos is always 0 or just past an '&', so the name is matched only at the start of a
            // parameter.
            if (query.startsWith(JSP_PRECOMPILE, pos)) {
                pos += JSP_PRECOMPILE.length();
                if (pos == query.length() || query.charAt(pos) == '&') {
                    return true;
                } else if (query.charAt(pos) == '=') {
                    pos++;
                    int pos2 = query.indexOf('&', pos);
                    String param;
                    if (pos2 == -1) {
                        param = query.substring(pos);
                    } else {
                        param = query.substring(pos, pos2);
                    }
                    if (param.equals("") || param.equals("true")) {
                        return true;
                    } else if (param.equals("false")) {
                        return false;
                    } else {
                        throw new ServletException(
                                Resources._T("ERR_BAD_PRECOMP_REQUEST"));
                    }
                }
            } else {
                // Skips to the next parameter; when there is no further '&', no parameters remain.
                pos = query.indexOf('&', pos);
                if (pos == -1) {
                    break;
                } else {
                    pos++;
                }
            }
        }
        return false;
    }

    /**
     * Quotes pass through unchanged, which suffices for text placed inside a pre element. The
     * extra 100 characters of capacity absorb the longer entities.
     */
    private static String encodeHTML(String s) {
        /* Protect <,> and & */
        StringBuffer sb = new StringBuffer(s.length() + 100);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

 
    /**
     * Compile state for one request path. load is synchronized on the Page, so only one thread
     * compiles a given page at a time, while the statistics fields are volatile for unsynchronized
     * readers.
     */
    private class Page {
        private String path;
        private Resource resource;
        private String className;
        private File classFile;
        private int uniqueId;
        /**
         * className followed by "?" and uniqueId; for example, uniqueId 2 gives className plus
         * "?2".
         */
        private String magicClassName;
        /**
         * Index-aligned with depsTime and filled either from the compile context or from the
         * generated class's static methods.
         */
        private String[] deps;
        private Long[] depsTime;
        /**
         * Time of the last real staleness check, used to throttle rechecks.
         */
        private long lastCheckTime;
        private boolean loaded;
        private long compileTime;
        private long fileLastModifyTime;
        //统计执行次数
        private volatile long serviceTime;
        private volatile long serviceCount;

        Page(String path) {
            this.path = path;
            this.resource = null;
            this.className = JspCompilationContext.makeClassName(path,
                    usePackages, pkgPrefix);
            this.uniqueId = 0;
            this.magicClassName = className + "?" + uniqueId;
            this.deps = null;
            this.depsTime = null;
            this.compileTime = 0L;
            this.lastCheckTime = 0L;
            this.loaded = false;
            this.fileLastModifyTime = 0L;
            this.classFile = null;
        }

        long getServiceTime() {
            return serviceTime;
        }

        void addServiceTime(long serviceTime) {
            this.serviceTime += serviceTime;
            this.serviceCount += 1;
        }

        long getServiceCount() {
            return serviceCount;
        }

        String getPath() {
            return path;
        }


        String getServletClassName() {
            // In nocompile mode the suffix-free name is used, matching the precompiled class.
            return nocompile ? className : magicClassName;
        }

        synchronized boolean load(boolean force) throws IOException {
            // A precompiled class that cannot be loaded becomes FileNotFoundException, which
            // service reports as a 404.
            if (nocompile) {
                if (!checkClass()) {
                    throw new FileNotFoundException(path);
                }
                return false;
            }

            if (resource == null) {
                try {
                    // The resource is resolved once and reused for the life of the Page.
                    resource = container.getResourceEx(path, true);
                } catch (MalformedURLException ex) {
                    throw new FileNotFoundException(path);
                }
            }

            // Tri-state: null means no loadable class, true means stale and false means current.
            // force skips the check and leaves null, which also skips the inner-class step below.
            Boolean shouldRecompile = null;

            if (!force) {
                shouldRecompile = shouldRecompile(resource);
                // Compilation proceeds on null or true; only false returns early, reporting that
                // nothing was recompiled.
                if (shouldRecompile == null || shouldRecompile) {
                } else {
                    return false;
                }

            }

            // A missing source or a directory clears loaded, so the next call rechecks instead of
            // being throttled.
            if (!resource.exists() || resource.isCollection()) {
                loaded = false;
                throw new FileNotFoundException(path);
            }

            String pkgName, baseName;
            // "a.b.C" splits into package "a.b" and base name "C"; a name without a dot goes in
            // the default package.
            int pos = className.lastIndexOf('.');
            if (pos == -1) {
                pkgName = null;
                baseName = className;
            } else {
                pkgName = className.substring(0, pos);
                baseName = className.substring(pos + 1);
            }

            JspPropertyGroup group = container.getJspPropertyGroup(path);
            JspCompilationContext cc = new JspCompilationContext(container.getWebModule(), path);
            cc.setPackageName(pkgName);
            cc.setBaseName(baseName);
            cc.setOutputDir(scratchDir);
            cc.setKeepGenerated(keepGenerated);
            cc.setKeepOnError(keepOnError);
            cc.setUseDataFile(useDataFile);
            cc.setMappedfile(mappedfile);
            cc.setUseSourceLineNumber(useSourceLineNumber);
            cc.setUseCharArray(useCharArray);
            cc.setJavaCompiler(javac);
            cc.setLookAHeadSize(lookAHeadSize);

            // A matching property group overrides the servlet-wide defaults; without one, EL is
            // ignored and scripting is allowed.
            if (group != null) {
                cc.setDefaultEncoding(group.getPageEncoding());
                cc.setSyntax(group.getJspSyntax());
                cc.setELIgnored(group.isELIgnored());
                cc.setScriptingInvalid(group.isScriptingInvalid());
                cc.setDeferredSyntaxAllowed(group.isDeferredSyntaxAllowed());
                cc.setTrimDirectiveWhitespaces(group.isTrimDirectiveWhitespaces());
                cc.setIncludePreludeList(group.getIncludePreludeList());
                cc.setIncludeCodaList(group.getIncludeCodaList());
            } else  {
                cc.setDefaultEncoding(defaultEncoding);
                cc.setSyntax(syntax);
                cc.setELIgnored(true);
                cc.setScriptingInvalid(false);
                cc.setDeferredSyntaxAllowed(false);
                cc.setTrimDirectiveWhitespaces(false);
                cc.setIncludePreludeList(null);
                cc.setIncludeCodaList(null);
            }

            // Cleared before compiling, so a compile that throws leaves the page unloaded and it
            // is retried on the next request.
            loaded = false;
            cc.compile(resource.getURL(), path);
            // The context's class name replaces the stored one, and the suffix below is built from
            // it.
            className = cc.getClassName();
            // Reached only when the staleness check returned true, so classFile has been set. With
            // inner classes, the counter resets to 0 and the whole JSP loader is marked for
            // reload. Otherwise the counter increments, so "?0" becomes "?1".
            if (shouldRecompile != null) {// fully check
                InputStream in = new FileInputStream(classFile);
                SimpleClassRenamer renamer = new SimpleClassRenamer(in);
                in.close();
                if (renamer.hasInnerClasses()) {
                    uniqueId = 0;
                    ServletClassLoader loader = (ServletClassLoader) container.getClassLoader();
                    loader.getJspClassLoader().setShouldReload();
                } else {
                    uniqueId++;
                }
            }
            magicClassName = className + "?" + uniqueId;
            deps = cc.getDependencies();
            depsTime = cc.getDependenciesModifiedTime();
            compileTime = cc.getCompileTime();
            loaded = true;
            // Stamping the class file with the source's time lets shouldRecompile detect a source
            // edit by simple inequality.
            if (classFile != null) {
                classFile.setLastModified(resource.getLastModified());
            }
            return true;
        }

        private Boolean shouldRecompile(Resource resource) throws IOException {
            long currentTime = System.currentTimeMillis();
            // A loaded page is treated as current without touching the file system when rechecks
            // are disabled or the interval has not passed. With 2000 ms and a last check at
            // t=10000, calls before t=12000 return false.
            if (loaded && (reloadCheckInterval < 0
                    || (currentTime - lastCheckTime < reloadCheckInterval))) {
                return false;
            }
            lastCheckTime = currentTime;
            fileLastModifyTime = resource.getLastModified();
            if (classFile == null) {
                String fileName = className.replace('.', File.separatorChar);
                classFile = new File(scratchDir, fileName + ".class");
            }
            // Any mismatch, older or newer, triggers recompilation, since load set the class file
            // time equal to the source time. A missing class file reports 0, so it also mismatches
            // unless the source reports 0.
            if (fileLastModifyTime != classFile.lastModified()) {
                return true;
            }

            // null lets load compile while skipping the step that reads the old class file.
            if (!checkClass()) {
                return null;
            }

            if (checkDependencies && deps != null) {
                for (int i = 0; i < deps.length; i++) {
                    String dep = deps[i];
                    // Without recorded times, each dependency is compared against -1, which
                    // matches only when its time cannot be resolved.
                    long depTime = (depsTime == null ? -1L : depsTime[i].longValue());
                    // A malformed non-slash dependency path throws MalformedURLException, an
                    // IOException, out of load.
                    long modTime = getLastModified(container, dep);
                    if (depTime != modTime) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean checkClass() {
            // Once a page is loaded, the class is not looked up again.
            if (loaded) {
                return true;
            }
            Class<?> clazz;
            try {
                ClassLoader loader = container.getClassLoader();
                // Any Throwable, including linkage errors, counts as no usable class.
                clazz = loader.loadClass(getServletClassName());
            } catch (Throwable e) {
                return false;
            }

            try {
                // The compile time comes preferably from the generated class's static method;
                // otherwise the class file time is used, and 0 means the file is absent, which
                // fails the check.
                Method meth = clazz.getMethod("_jspx_getCompileTime");
                compileTime = ((Long) meth.invoke(null)).longValue();
            } catch (Throwable e) {
                // Fall back to the class file's modification time
                if (classFile == null) {
                    String fileName = className.replace('.', File.separatorChar);
                    classFile = new File(scratchDir, fileName + ".class");
                }
                compileTime = classFile.lastModified();
                if (compileTime <= 0L) {
                    return false;
                }
            }

            try {
                // Dependencies are optional: a failure leaves whichever of deps and depsTime was
                // not yet assigned with its previous value.
                Method meth = clazz.getMethod("_jspx_getDependencies");
                deps = (String[]) meth.invoke(null);
                meth = clazz.getMethod("_jspx_getDependencies_time");
                depsTime = (Long[]) meth.invoke(null);
            } catch (Throwable e) {
            }
            loaded = true;

            return true;
        }

    }

    /**
     * A path starting with '/' is resolved as a web resource through the container, and 0 is
     * returned when there is no container; any other path is parsed as an absolute URL.
     */
    public static long getLastModified(WebContainer container, String path)
            throws MalformedURLException {
        URL url;

        if (path.charAt(0) == '/') {
            if (container == null)
                return 0L;
            url = container.getResource(path);
        } else {
            url = new URL(path);
        }

        return getLastModified(url);
    }

    /**
     * Returns -1 for a null URL or any failure and 0 for a missing jar entry. For file URLs it
     * returns File.lastModified, which is 0 when the file is absent, and otherwise the
     * connection's reported time.
     */
    private static long getLastModified(URL url) {
        try {
            if (url == null)
                return -1L;
            if (url.getProtocol().equals("file")) {
                return (new File(url.getFile())).lastModified();
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection juc = (JarURLConnection) url.openConnection();
                JarEntry entry = juc.getJarEntry();
                return (entry == null) ? 0 : entry.getTime();
            } else {
                return url.openConnection().getLastModified();
            }
        } catch (Exception ex) {
            return -1L;
        }
    }

    /**
     * Builds a new map keyed by page path, whose values are the total service milliseconds and
     * request count as strings.
     */
    public Map<String, String[]> getJspStatisticsInfo() {
        Map<String, String[]> result = new HashMap<String, String[]>();
        for (String key : pages.keySet()) {
            Page page = pages.get(key);
            String[] info = new String[]{String.valueOf(page.getServiceTime()), String.valueOf(page.getServiceCount())};
            result.put(page.getPath(), info);
        }
        return result;
    }
}
