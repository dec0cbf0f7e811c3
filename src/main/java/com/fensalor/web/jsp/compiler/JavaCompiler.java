package com.fensalor.web.jsp.compiler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * A Java compiler for generated page sources. The compile parameters are the keys SOURCE,
 * CLASSPATH, OUTPUT_DIR and ENCODING; the compiler writes its messages to the given stream, and
 * the error matcher tells which lines of them are errors.
 */
public abstract class JavaCompiler {
    public static final String SOURCE = "source";
    public static final String CLASSPATH = "classpath";
    public static final String OUTPUT_DIR = "outputDir";
    public static final String ENCODING = "encoding";

    /**
     * Given to the compilers getInstance makes: no warnings, and no annotation processors from
     * the jars of the web application.
     */
    private static final String[] DEFAULT_ARGS = { "-nowarn", "-proc:none" };
    /**
     * Groups are file, line and message. "Foo.java:12: error: x" gives {"Foo.java", "12", "error:
     * x"}.
     */
    private static final String JAVAC_ERROR_REGEXP = "([^:]*):([0-9]*): (.*)$";

    private static final Logger logger = Logger.getLogger("fensalor.jsp.compiler");

    private final String[] javacArgs;
    private REErrorMatcher errorMatcher;

    protected JavaCompiler(String[] javacArgs) {
        // A null argument list becomes an empty one.
        this.javacArgs = javacArgs == null ? new String[0] : javacArgs;
    }

    /**
     * The compiler of the given name: null or "" for the JDK's compiler through javax.tools;
     * otherwise the class name of a JavaCompiler, fully qualified or in this package (e.g.
     * "SunJavaCompiler"). A name that does not give one is logged and the default is used.
     */
    public static JavaCompiler getInstance(String name) {
        if (name != null && name.length() != 0) {
            // A name without a dot is looked up in this package.
            String className = name.indexOf('.') < 0
                    ? JavaCompiler.class.getPackage().getName() + "." + name : name;
            try {
                Class<?> c = Class.forName(className, true, JavaCompiler.class.getClassLoader());
                // The compiler needs a String[] constructor. The (Object) cast passes the array as
                // one argument instead of spreading it as varargs. The clone keeps the shared
                // defaults unchanged.
                return (JavaCompiler) c.getConstructor(String[].class)
                        .newInstance((Object) DEFAULT_ARGS.clone());
            } catch (Exception ex) {
                // Any failure, such as a missing class, no such constructor or a wrong type, falls
                // back to the default compiler.
                logger.log(Level.WARNING, "JSP compiler " + name + " not usable (" + ex
                        + "), using the default");
            }
        }
        return new ToolJavaCompiler(DEFAULT_ARGS.clone());
    }

    public void setErrorMatcher(REErrorMatcher errorMatcher) {
        this.errorMatcher = errorMatcher;
    }

    public REErrorMatcher getErrorMatcher() {
        return errorMatcher;
    }

    /**
     * The command-line arguments for the parameters, after the compiler's own arguments; the
     * source file comes last when withSource is set.
     */
    protected String[] getArguments(Map<String, String> params, boolean withSource) {
        // The compiler's own arguments come first.
        List<String> args = new ArrayList<String>(Arrays.asList(javacArgs));
        String value;
        if ((value = params.get(ENCODING)) != null) {
            args.add("-encoding");
            args.add(value);
        }
        if ((value = params.get(CLASSPATH)) != null) {
            args.add("-classpath");
            args.add(value);
        }
        if ((value = params.get(OUTPUT_DIR)) != null) {
            args.add("-d");
            args.add(value);
        }
        if (withSource)
            args.add(params.get(SOURCE));
        return args.toArray(new String[args.size()]);
    }

    /**
     * Compiles; returns true on success. Compiler messages go to out.
     */
    public abstract boolean compile(Map<String, String> params, OutputStream out) throws IOException;

    /**
     * The default: the JDK's compiler in this JVM through javax.tools (the JVM must be a JDK).
     */
    static class ToolJavaCompiler extends JavaCompiler {
        ToolJavaCompiler(String[] javacArgs) {
            super(javacArgs);
            setErrorMatcher(new REErrorMatcher(JAVAC_ERROR_REGEXP));
        }

        public boolean compile(Map<String, String> params, OutputStream out) throws IOException {
            // This is null when the JVM has no compiler.
            javax.tools.JavaCompiler tool = ToolProvider.getSystemJavaCompiler();
            if (tool == null)
                throw new RuntimeException("No java compiler available.");
            // Messages are written in the platform default charset.
            Writer writer = new OutputStreamWriter(out);
            StandardJavaFileManager fm = tool.getStandardFileManager(null, null, null);
            try {
                Iterable<? extends JavaFileObject> units = fm.getJavaFileObjects(params.get(SOURCE));
                // The source goes in units, so it is left out of the arguments. call() is true
                // only when there are no errors.
                return tool.getTask(writer, fm, null, Arrays.asList(getArguments(params, false)),
                        null, units).call();
            } catch (RuntimeException ex) {
                // a bad option or a crash of the compiler
                PrintWriter pw = new PrintWriter(writer);
                // The trace goes to out, so it shows up in the compiler messages the caller reads.
                ex.printStackTrace(pw);
                pw.flush();
                return false;
            } finally {
                // The writer is flushed, not closed, so the caller's stream stays open.
                writer.flush();
                fm.close();
            }
        }
    }
}
