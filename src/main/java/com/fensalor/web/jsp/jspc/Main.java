/*
 * Runs a command-line JSP precompiler. run parses the arguments into instance fields and resolves
 * the document root, which is a directory or a zip archive, and the output directory. It opens the
 * root as a web module and extends that module's class loader. It then compiles either the named
 * files or every .jsp/.jspx file found by walking resource paths from "/". Each page gets its own
 * JspCompilationContext configured from the options, and its errors add to one shared count. run
 * is synchronized because these fields are reused on each call, and it clears the module's tag
 * library cache when it finishes.
 */
package com.fensalor.web.jsp.jspc;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.logging.Level2;
import com.fensalor.util.FileUtil;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.web.jsp.compiler.JavaCompiler;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {
    /**
     * Only one of out and logger is set, depending on which constructor was used; the other stays
     * null.
     */
    private PrintStream out;
    private Logger logger;
    private Log log;

    private File          docroot;
    private String        classpath;
    private boolean       verbose;
    private boolean       keep;
    private boolean       nopkg;
    private String        encoding;
    private String        pkgPrefix;
    private String        syntax;
    private String        compiler;
    private File          outputDir;
    private List<String>  files;

    /**
     * Set by loadWebModule and later used to find and compile pages, and to clear the tag library
     * cache in run.
     */
    private WebModule    webapp;

    private JavaCompiler javac;
    /**
     * Compilation errors summed over all pages of one run; parseArguments resets it to zero.
     */
    private int errors;

    /**
     * Creates a jspc.
     *
     * @param logger The logger to report to.
     */
    public Main(Logger logger) {
        this.logger = logger;
    }

    /**
     * Creates a jspc.
     *
     * @param out The output stream to print out result.
     */
    public Main(PrintStream out) {
        this.out = out;
    }

    /**
     * Prints every message when verbose; otherwise it prints only messages at Level2.ERROR or
     * above, each followed by a blank line.
     */
    private static class JspcLog extends Log {
        PrintStream out;
        private boolean verbose;

        public JspcLog(PrintStream out, boolean verbose) {
            this.out = out;
            this.verbose = verbose;
        }

        @Override
        protected void logMessage(Level level, String msg) {
            if (verbose || level.intValue() >= Level2.ERROR.intValue()) {
                out.println(msg);
                out.println();
            }
        }
    };

    /**
     * A log is built before parsing so that argument and exception paths can report. Returns false
     * on bad arguments or any exception; otherwise true only if no page reported errors.
     */
    public synchronized boolean run(String[] args) {
        if (logger != null) {
            log = new Log(logger);
        } else {
            log = new JspcLog(out, verbose);
        }

        try {
            if (!parseArguments(args)) {
                return false;
            }
            // The verbose flag is only known after parsing the arguments
            if (logger == null) {
                log = new JspcLog(out, verbose);
            }
            compileFiles();
        } catch (JspcException e) {
            // Stack traces go only to the print stream; with a logger-based log just the message
            // is reported.
            if (e.getCause() != null) {
                if (out != null) {
                    e.getCause().printStackTrace(out);
                }
                log.rawError(null, e.getMessage());
                return false;
            } else {
                log.rawError(null, e.getMessage());
                return false;
            }
        } catch (IOException ioe) {
            if (out != null) {
                ioe.printStackTrace(out);
            }
            log.rawError(null, ioe.getMessage());
            return false;
        } catch (Exception e) {
            if (out != null) {
                e.printStackTrace(out);
            }
            log.rawError(null, e.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike, but only once loadWebModule has set webapp.
            if (webapp != null) {
                TagLibrary.resetCacheForContext(webapp);
            }
        }
        return errors == 0;
    }

    /**
     * Requires the root to open as a WAR with one web module. The -classpath entries and the
     * output directory are added to that module's class loader before the implicit tag libraries
     * are preloaded.
     */
    private void loadWebModule() throws JspcException {
        try {
            J2EEApplication app = J2EEApplication.open(docroot);
            if (app.getModuleType() != ModuleType.WAR) {
                throw new JspcException(
                        Resources._T("JSPC_INVALID_DOCROOT", docroot));
            }
            J2EEModule[] modules = app.getModuleList();
            assert modules.length == 1 && modules[0] instanceof WebModule;
            webapp = (WebModule)modules[0];

            ServletClassLoader loader = webapp.getClassLoader();
            if (classpath != null) {
                for (URL url : FileUtil.getClassPath(classpath)) {
                    loader.addURL(url);
                }
            }
            loader.addFile(outputDir);

            // Preload all implicit tag libraries
            webapp.loadImplicitTaglibs();
        } catch (JspcException e) {
            // Rethrown as is so its specific message is kept instead of being wrapped as a generic
            // load failure.
            throw e;
        } catch (Exception e) {
            throw new JspcException(Resources._T("JSPC_LOAD_WEBAPP_FAILED"), e);
        }
    }

    /**
     * Validates the root before resolving the output directory, then loads the module. Only after
     * that is the compiler fetched and pages compiled.
     */
    private void compileFiles() throws JspcException, IOException {
        if (docroot == null) {
            docroot = new File(System.getProperty("user.dir"));
        }
        if (!docroot.exists()) {
            throw new JspcException(
                    Resources._T("JSPC_DOCROOT_NOT_EXISTS", docroot));
        }
        if (!docroot.isDirectory() && !FileUtil.isZipFile(docroot)) {
            throw new JspcException(
                    Resources._T("JSPC_INVALID_DOCROOT", docroot));
        }

        // Default output is docroot/WEB-INF/classes for a directory root, or ./classes for an
        // archive root, and is created if missing. An output directory given with -d must already
        // exist and is never created.
        if (outputDir == null) {
            if (docroot.isDirectory()) {
                outputDir = new File(docroot, "WEB-INF");
                outputDir = new File(outputDir, "classes");
            } else {
                outputDir = new File(System.getProperty("user.dir"));
                outputDir = new File(outputDir, "classes");
            }
            if (!outputDir.isDirectory()) {
                if (!outputDir.mkdirs()) {
                    throw new JspcException(Resources._T(
                            "JSPC_CREATE_OUTPUTDIR_FAILED", outputDir));
                }
            }
        } else {
            if (!outputDir.exists()) {
                throw new JspcException(Resources._T(
                        "JSPC_OUTPUTDIR_NOT_EXISTS", outputDir));
            }
            if (!outputDir.isDirectory()) {
                throw new JspcException(Resources._T(
                        "JSPC_OUTPUTDIR_NOT_EXISTS", outputDir));
            }
        }

        loadWebModule();

        javac = JavaCompiler.getInstance(compiler);
        // files is non-null here because parseArguments always builds it; an empty list means the
        // whole tree is compiled.
        if (files.size() > 0) {
            for (String file : files) {
                compile(file);
            }
        } else {
            compilePath("/");
        }
    }

    /**
     * Entries ending in "/" are treated as subdirectories and walked recursively. Other entries
     * are compiled only if they end in .jsp or .jspx, and a null set is skipped.
     */
    private void compilePath(String path) throws IOException {
        Set<String> paths = webapp.getResourcePaths(path);
        if (paths != null) {
            for (String file : paths) {
                if (file.endsWith(".jsp") || file.endsWith(".jspx")) {
                    compile(file);
                } else if (file.endsWith("/")) {
                    compilePath(file);
                }
            }
        }
    }

    /**
     * A relative name gets a leading slash after normalizing, so "pages/a.jsp" becomes
     * "/pages/a.jsp". A page the module cannot find gets only a warning and does not add to the
     * error count.
     */
    private void compile(String path) throws IOException {
        path = FileUtil.normalize(path);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        URL resource = webapp.getResource(path);
        if (resource == null) {
            log.warning(null, "JSPC_FILE_NOT_FOUND", path);
            return;
        }
        // Without -pkgPrefix the prefix "_jspx" is used, and -nopkg asks for no package.
        String className = JspCompilationContext.makeClassName(path,
                !nopkg, pkgPrefix == null ? "_jspx" : pkgPrefix);
        // Splits at the last dot: a class name "p.q.Foo" gives package "p.q" and base "Foo", while
        // a name with no dot gives a null package.
        int pos = className.lastIndexOf('.');
        String pkgName;
        String baseName;
        if (pos == -1) {
            pkgName = null;
            baseName = className;
        } else {
            pkgName = className.substring(0, pos);
            baseName = className.substring(pos + 1);
        }

        JspCompilationContext cc = new JspCompilationContext(webapp, path);

        cc.setOutputDir(outputDir);
        cc.setLog(log);
        // -keep controls both keeping generated sources and keeping output when compilation fails.
        cc.setKeepGenerated(keep);
        cc.setKeepOnError(keep);
        cc.setUseDataFile(true);
        cc.setUseCharArray(true);
        cc.setDefaultEncoding(encoding);

        cc.setSyntax(syntax);

        cc.setELIgnored(false);
        cc.setScriptingInvalid(false);
        cc.setDeferredSyntaxAllowed(false);
        cc.setTrimDirectiveWhitespaces(false);
        cc.setIncludePreludeList(null);
        cc.setIncludeCodaList(null);

        cc.setPackageName(pkgName);
        cc.setBaseName(baseName);

        cc.setJavaCompiler(javac);

        try {
            if (verbose) {
                log.info("JSPC_VERBOSE");
            }

            cc.compile(resource, path);
            // Adds the errors this page's log recorded; a ParseException counts as one error. An
            // IOException propagates out to run.
            errors += cc.getLog().nerrors();
        } catch (ParseException pe) {
            errors++;
        }
    }

    /**
     * Resets every option so nothing carries over from an earlier run. Options are read until the
     * first argument not starting with "-", and everything after it is a file name. For "-d out
     * a.jsp -v", outputDir is "out" and files is ["a.jsp", "-v"].
     */
    private boolean parseArguments(String[] args) {
        docroot = null;
        classpath = null;
        verbose = false;
        keep = false;
        nopkg = false;
        encoding = null;
        syntax = null;
        compiler = null;
        outputDir = null;
        // pkgPrefix and the error count are reset so nothing from an earlier run on the same
        // instance carries over.
        pkgPrefix = null;
        errors = 0;
        files = null;

        int i;
        try {
            // An option that needs a value but comes last makes args[++i] throw, which is caught
            // below and reported with the usage text.
            for (i = 0; i < args.length; i++) {
                if (args[i].equals("-docroot")) {
                    docroot = new File(args[++i]);
                } else if (args[i].equals("-classpath")) {
                    classpath = args[++i];
                } else if (args[i].equals("-v")) {
                    verbose = true;
                } else if (args[i].equals("-verbose")) {
                    verbose = true;
                } else if (args[i].equals("-keep")) {
                    keep = true;
                } else if (args[i].equals("-nopkg")) {
                    nopkg = true;
                } else if (args[i].equals("-encoding")) {
                    encoding = args[++i];
                } else if (args[i].equals("-pkgPrefix")) {
                    pkgPrefix = args[++i];
                } else if (args[i].startsWith("-syntax:")) {
                    syntax = args[i].substring(8); // length("-syntax:")
                    if (!syntax.equals("jsp") && !syntax.equals("xml") &&
                        !syntax.equals("guess")) {
                        printUsage();
                        return false;
                    }
                } else if (args[i].equals("-compiler")) {
                    compiler = args[++i];
                } else if (args[i].equals("-d")) {
                    outputDir = new File(args[++i]);
                } else if (args[i].startsWith("-")) {
                    printUsage();
                    return false;
                } else {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage();
            return false;
        }

        if (classpath == null) {
            // With no -classpath, the env.class.path system property is used; it may also be null.
            classpath = System.getProperty("env.class.path");
        }

        files = new ArrayList<String>();
        for (; i < args.length; i++) {
            files.add(args[i]);
        }

        return true;
    }

    /**
     * Always prints to System.out, even when a stream or logger was given.
     */
    private void printUsage() {
        System.out.println(Resources._T("JSPC_USAGE"));
    }

    public static void main(String[] args) {
        Main jspc = new Main(System.out);
        // Exit status is 0 when run succeeds and 1 otherwise.
        System.exit(jspc.run(args) ? 0 : 1);
    }

}
