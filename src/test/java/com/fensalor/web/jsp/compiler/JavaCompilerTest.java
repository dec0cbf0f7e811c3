/*
 * These tests drive the JSP Java compiler end to end. The params helper writes a page source into
 * a temporary folder and builds the parameter map for compile. The first test compiles and loads
 * the page, then runs it through HttpJspPageImpl with proxy stubs standing in for the servlet
 * objects. Other tests parse a compile error into file, line and message, check a compiler picked
 * by name and its arguments, and match a custom error pattern.
 */
package com.fensalor.web.jsp.compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.jsp.runtime.BodyContentImpl;
import com.fensalor.web.jsp.runtime.DelegateJspWriter;
import com.fensalor.web.jsp.runtime.HttpJspPageImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A page class in the form the generator writes (extends HttpJspPageImpl, _jspService) compiled
 * with the JDK 17 compiler and run against request/response stand-ins.
 */
public class JavaCompilerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Page source with the same shape as generated pages. The greeting goes through a BodyContent
     * and is written out to the page writer, then '!' and a newline follow. The counter printed
     * last is raised in jspInit, so it shows how many times init ran.
     */
    private static final String PAGE =
        "package _jspx;\n"
        + "import javax.servlet.*;\n"
        + "import javax.servlet.http.*;\n"
        + "import javax.servlet.jsp.*;\n"
        + "public class _hello__jsp extends com.fensalor.web.jsp.runtime.HttpJspPageImpl {\n"
        + "    int inits;\n"
        + "    public void jspInit() { inits++; }\n"
        + "    public void _jspService(HttpServletRequest request, HttpServletResponse response)\n"
        + "        throws ServletException, java.io.IOException {\n"
        + "        JspWriter out = new com.fensalor.web.jsp.runtime.DelegateJspWriter(response.getWriter());\n"
        + "        javax.servlet.jsp.tagext.BodyContent body = new com.fensalor.web.jsp.runtime.BodyContentImpl(out);\n"
        + "        body.print(\"Hello \" + request.getParameter(\"who\"));\n"
        + "        body.writeOut(out);\n"
        + "        out.println('!');\n"
        + "        out.print(inits);\n"
        + "    }\n"
        + "}\n";

    /**
     * The source goes into a _jspx folder so its path matches the package _jspx. The output dir is
     * the folder root, and classes end up where the class loader below looks for them.
     */
    private Map<String, String> params(String source) throws Exception {
        File dir = new File(tmp.getRoot(), "_jspx");
        dir.mkdirs();
        File src = new File(dir, "_hello__jsp.java");
        Writer w = new OutputStreamWriter(new FileOutputStream(src), "UTF-8");
        w.write(source);
        w.close();
        Map<String, String> params = new HashMap<String, String>();
        params.put(JavaCompiler.SOURCE, src.getPath());
        params.put(JavaCompiler.OUTPUT_DIR, tmp.getRoot().getPath());
        // The test's own class path is given so the page can compile against HttpJspPageImpl, the
        // runtime writers and the servlet API.
        params.put(JavaCompiler.CLASSPATH, System.getProperty("java.class.path"));
        params.put(JavaCompiler.ENCODING, "UTF-8");
        return params;
    }

    /**
     * Proxy stub that answers from a map. A call with exactly one argument first looks up
     * "name:arg", for example "getParameter:who", then falls back to the bare method name. A
     * method with no entry gets null.
     */
    private static <T> T stub(Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String key = m.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
                        return answers.containsKey(key) ? answers.get(key) : answers.get(m.getName());
                    }
                }));
    }

    @Test
    public void compiledPageRunsThroughHttpJspPageImpl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInstance(null) picks the default compiler. Compiler messages go to out, which also
        // serves as the failure message.
        boolean ok = JavaCompiler.getInstance(null).compile(params(PAGE), out);
        assertTrue(out.toString(), ok);

        // The loader's parent is the test's class loader, so HttpJspPageImpl and the servlet types
        // in the page are the same classes the test uses.
        URLClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()},
                getClass().getClassLoader());
        Class<?> pageClass = loader.loadClass("_jspx._hello__jsp");
        assertTrue(HttpJspPageImpl.class.isAssignableFrom(pageClass));
        assertNotNull(DelegateJspWriter.class.getName() + BodyContentImpl.class.getName());
        Servlet page = (Servlet) pageClass.getDeclaredConstructor().newInstance();
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("getServletContext", stub(ServletContext.class, new HashMap<String, Object>()));
        // The expected output ends in "1", so init must run jspInit exactly once.
        page.init(stub(ServletConfig.class, config));

        StringWriter body = new StringWriter();
        Map<String, Object> req = new HashMap<String, Object>();
        // The request stub answers getMethod with POST and getParameter("who") with "world".
        req.put("getMethod", "POST");
        req.put("getParameter:who", "world");
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("getWriter", new PrintWriter(body, true));
        page.service(stub(HttpServletRequest.class, req), stub(HttpServletResponse.class, resp));
        // "Hello world" comes from the body content, println('!') adds the line separator, and the
        // last print writes the init count, 1.
        assertEquals("Hello world!" + System.getProperty("line.separator") + "1", body.toString());
        page.destroy();
        loader.close();
    }

    @Test
    public void errorLinesAreMatchedWithTheirJavaLine() throws Exception {
        JavaCompiler javac = JavaCompiler.getInstance(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> params = params(PAGE.replace("out.print(inits);", "out.print(inits)"));
        assertFalse(javac.compile(params, out));
        String[] error = null;
        // Only the first line the matcher accepts is kept. Later lines of the same error message
        // are ignored.
        for (String line : out.toString().split("\r?\n")) {
            if (error == null)
                error = javac.getErrorMatcher().match(line);
        }
        assertNotNull(out.toString(), error);
        // The match array holds the source path, the line number as text and the message.
        assertEquals(params.get(JavaCompiler.SOURCE), error[0]);
        assertEquals("15", error[1]);
        assertTrue(error[2], error[2].contains("';' expected"));
    }

    @Test
    public void namedCompilerAndArguments() throws Exception {
        JavaCompiler sun = JavaCompiler.getInstance("SunJavaCompiler");
        assertTrue(sun instanceof SunJavaCompiler);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = sun.compile(params(PAGE), out);
        assertTrue(out.toString(), ok);
        // For the named compiler, the boolean true gives -nowarn and -proc:none, then -d with the
        // output dir, then the source path last.
        assertArrayEquals(new String[] {"-nowarn", "-proc:none", "-d", "/o", "/s.java"},
                sun.getArguments(map(JavaCompiler.OUTPUT_DIR, "/o", JavaCompiler.SOURCE, "/s.java"), true));

        // an unusable name falls back to the default
        assertTrue(JavaCompiler.getInstance("NoSuchCompiler") instanceof JavaCompiler.ToolJavaCompiler);
    }

    @Test
    public void customErrorExpression() {
        // The groups capture file, line and message in the form "file(line): message".
        REErrorMatcher m = new REErrorMatcher("^(\\S+)\\((\\d+)\\): (.*)$");
        assertArrayEquals(new String[] {"a.java", "3", "bad"}, m.match("a.java(3): bad"));
        // The colon form "a.java:3: bad" has no parentheses, so it does not match and the result
        // is null.
        assertNull(m.match("a.java:3: bad"));
    }

    /**
     * Builds a map from alternating keys and values. The arguments must come in pairs.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }
}
