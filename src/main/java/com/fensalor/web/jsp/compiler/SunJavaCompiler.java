/*
 * Runs the JDK's javac through reflection on its static compile(String[], PrintWriter) method. The
 * method is looked up once when the class loads, and if it is not found, tools.jar from the JDK
 * lib directory is added to the system class loader first. Compiler output goes to the caller's
 * stream, and javac error lines are matched by a regular expression.
 */
package com.fensalor.web.jsp.compiler;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Compiles generated Java sources using the javac of the Sun JDK.
 */
public class SunJavaCompiler extends JavaCompiler {
    /**
     * Groups are file, line number and message; "Foo.java:12: cannot find symbol" yields
     * "Foo.java", "12" and "cannot find symbol".
     */
    private static final String JAVAC_ERROR_REGEXP =
        "([^:]*):([0-9]*): (.*)$";
    private static final String JAVAC_MAIN_CLASS = "com.sun.tools.javac.Main";

    public SunJavaCompiler(String[] javacArgs) {
        super(javacArgs);
        setErrorMatcher(new REErrorMatcher(JAVAC_ERROR_REGEXP));
    }

    /**
     * Synchronized, so calls through the shared static compiler method run one at a time. It
     * returns true only when javac's int result is 0, and any Throwable is printed to the output
     * and reported as false.
     */
    public synchronized boolean compile(Map<String, String> params,
                                        OutputStream out)
        throws IOException
    {
        if (compiler == null) {
            throw new RuntimeException("No java compiler available.");
        }
        String[] args = getArguments(params, true);
        PrintWriter pw = new PrintWriter(out);
        try {
            int result = (Integer)compiler.invoke(null, args, pw);
            pw.flush();
            return (result == 0);
        }
        catch (Throwable ex) {
            ex.printStackTrace(pw);
            pw.flush();
            return false;
        }
    }

    /**
     * Resolved once while the class initializes; null makes every compile call throw.
     */
    private static Method compiler = findJavaCompiler();

    private static Method findJavaCompiler() {
        Class javacClass = null;
        try {
            javacClass = Class.forName(JAVAC_MAIN_CLASS);
        }
        catch (ClassNotFoundException ex) { }
        if (javacClass == null) {
            // If the system class loader is not a URLClassLoader, or addURL cannot be reached, the
            // error is ignored and the second lookup below simply finds nothing.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // java.home is taken as the JRE directory inside a JDK, so tools.jar is looked
                    // for in the lib directory beside it.
                    File jredir = new File(System.getProperty("java.home"));
                    File jdklibdir = new File(jredir.getParent(), "lib");
                    File jarfile = new File(jdklibdir, "tools.jar");
                    if (jarfile.exists()) {
                        try {
                            URLClassLoader loader = (URLClassLoader)ClassLoader.getSystemClassLoader();
                            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL",
                                    URL.class);
                            addURL.setAccessible(true);
                            addURL.invoke(loader, FileUtil.getFileURL(jarfile));
                        }
                        catch (Throwable ex) {
                            /*IGNORE*/
                        }
                    }
                    return null;
                }
            });
            try {
                javacClass = Class.forName(JAVAC_MAIN_CLASS);
            }
            catch (ClassNotFoundException ex) { }
        }
        if (javacClass == null)
            return null;
        try {
            return javacClass.getMethod("compile",
                    new Class[] { String[].class, PrintWriter.class });
        }
        catch (Throwable ex) {
            return null;
        }
    }
}
