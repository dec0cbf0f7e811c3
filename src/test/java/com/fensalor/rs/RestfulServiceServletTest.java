/*
 * Builds an exploded web application in a temporary folder by copying the compiled bytes of nested
 * classes into WEB-INF/classes and into a jar under WEB-INF/lib. It then drives
 * RestfulServiceServlet through java.lang.reflect.Proxy fakes of the servlet API that are backed
 * by that folder. One test calls the static scan directly and checks which classes count as
 * resources and which as providers. The other test initialises the servlet with scanning on and a
 * /rest prefix, sends it a fake GET, and captures the status and body that the fake response
 * receives.
 */
package com.fensalor.rs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.junit.Test;

/**
 * The servlet on a web application laid out in a temporary folder: scanning of WEB-INF/classes
 * and WEB-INF/lib, and a GET answered under the mapping prefix.
 */
public class RestfulServiceServletTest {
    @Path("hello")
    public static class Hello {
        @GET
        public String hello() {
            return "hello";
        }
    }

    @Path("contract")
    public interface Contract {
    }

    @Path("abstract")
    public static abstract class AbstractResource {
    }

    /**
     * Present only inside the jar, so finding it proves that WEB-INF/lib is scanned for providers.
     */
    @Provider
    public static class JarProvider implements javax.ws.rs.ext.ContextResolver<String> {
        public String getContext(Class<?> type) {
            return null;
        }
    }

    private static File webapp() throws Exception {
        File root = Files.createTempDirectory("war").toFile();
        for (Class<?> c : new Class<?>[] { Hello.class, Contract.class, AbstractResource.class }) {
            // The binary name keeps '$' for nested classes, so Hello lands at
            // WEB-INF/classes/com/fensalor/rs/RestfulServiceServletTest$Hello.class, the path
            // scanning derives class names from.
            File f = new File(root, "WEB-INF/classes/" + c.getName().replace('.', '/') + ".class");
            // Package folders must exist before Files.write, which creates no parents.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(c));
        }
        new File(root, "WEB-INF/lib").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "WEB-INF/lib/p.jar")));
        jar.putNextEntry(new JarEntry(JarProvider.class.getName().replace('.', '/') + ".class"));
        jar.write(bytes(JarProvider.class));
        // Closing writes the jar's central directory, which a reader needs to find the single
        // entry; the jar has no manifest.
        jar.close();
        return root;
    }

    private static byte[] bytes(Class<?> c) throws Exception {
        // A leading slash makes the resource path absolute rather than relative to the class's
        // package.
        InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            out.write(b);
        return out.toByteArray();
    }

    /** Answers from the map by method name; everything else gets null (or false/0). */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            Object a = answers.get(m.getName());
            // A Function answer is called with the call's argument array, which is null for
            // methods without arguments; any other non-null value is returned as it is.
            if (a instanceof java.util.function.Function)
                return ((java.util.function.Function<Object[], Object>) a).apply(args);
            if (a != null || !m.getReturnType().isPrimitive())
                return a;
            // void counts as primitive, so an unanswered void method also reaches this line, and
            // the proxy ignores the value returned for it.
            return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
        });
    }

    private static ServletContext context(final File root, final Map<String, String> params) {
        // One map backs getAttribute, setAttribute and getAttributeNames, so whatever the servlet
        // stores during init is visible on later reads.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        Map<String, Object> answers = new HashMap<String, Object>();
        // Lists only direct children with the argument as prefix, adding "/" for folders and
        // sorting by name, so "/WEB-INF/" gives "/WEB-INF/classes/" and "/WEB-INF/lib/"; a path
        // that is not a folder gives null.
        answers.put("getResourcePaths", (java.util.function.Function<Object[], Object>) args -> {
            File dir = new File(root, (String) args[0]);
            if (!dir.isDirectory())
                return null;
            Set<String> paths = new TreeSet<String>();
            for (File f : dir.listFiles())
                paths.add(args[0] + f.getName() + (f.isDirectory() ? "/" : ""));
            return paths;
        });
        answers.put("getResourceAsStream", (java.util.function.Function<Object[], Object>) args -> {
            try {
                // A file that cannot be opened yields null instead of an exception.
                return new FileInputStream(new File(root, (String) args[0]));
            } catch (Exception ex) {
                return null;
            }
        });
        answers.put("getInitParameter", (java.util.function.Function<Object[], Object>) args -> params.get(args[0]));
        answers.put("getInitParameterNames", (java.util.function.Function<Object[], Object>) args ->
            Collections.enumeration(params.keySet()));
        answers.put("getAttribute", (java.util.function.Function<Object[], Object>) args -> attributes.get(args[0]));
        answers.put("setAttribute", (java.util.function.Function<Object[], Object>) args -> attributes.put((String) args[0], args[1]));
        answers.put("getAttributeNames", (java.util.function.Function<Object[], Object>) args ->
            Collections.enumeration(attributes.keySet()));
        // Matches the request's context path below.
        answers.put("getContextPath", "/app");
        return fake(ServletContext.class, answers);
    }

    @Test
    public void scanFindsConcreteResourcesAndProviders() throws Exception {
        Set<String> resources = new LinkedHashSet<String>();
        Set<String> providers = new LinkedHashSet<String>();
        // No init parameters are given; the scan is called directly and is not switched on by a
        // parameter.
        RestfulServiceServlet.scan(context(webapp(), new HashMap<String, String>()), resources, providers);
        assertEquals(Collections.singleton(Hello.class.getName()), resources);
        assertEquals(Collections.singleton(JarProvider.class.getName()), providers);
    }

    @Test
    public void resourceAnswersUnderTheMappingPrefix() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Scanning is switched on through a context init parameter, which the fake answers from
        // the params map.
        params.put(RestfulServiceServlet.SCAN, "true");
        params.put(RestfulServiceServlet.SERVLET_MAPPING_PREFIX, "/rest");
        final ServletContext context = context(webapp(), params);
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("getServletContext", context);
        config.put("getServletName", "restful");
        // The servlet's own config has no init parameters, so getInitParameter on it answers null.
        config.put("getInitParameterNames", (java.util.function.Function<Object[], Object>) args ->
            Collections.emptyEnumeration());
        RestfulServiceServlet servlet = new RestfulServiceServlet();
        servlet.init(fake(ServletConfig.class, config));

        Map<String, Object> req = new HashMap<String, Object>();
        req.put("getMethod", "GET");
        // The parts agree: context /app plus servlet path /rest plus path info /hello gives the
        // request URI.
        req.put("getRequestURI", "/app/rest/hello");
        req.put("getRequestURL", new StringBuffer("http://localhost/app/rest/hello"));
        req.put("getContextPath", "/app");
        req.put("getServletPath", "/rest");
        req.put("getPathInfo", "/hello");
        req.put("getServletContext", context);
        req.put("getHeaderNames", (java.util.function.Function<Object[], Object>) args -> Collections.emptyEnumeration());
        req.put("getHeaders", (java.util.function.Function<Object[], Object>) args -> Collections.emptyEnumeration());
        req.put("getParameterMap", new HashMap<String, String[]>());
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A one-element array lets the lambdas write the status; it starts at 200, so it stays 200
        // when neither setStatus nor sendError is called.
        final int[] status = { 200 };
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("getOutputStream", new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener l) {
            }
        });
        // Shares the body buffer with the output stream; PrintWriter buffers, so text written this
        // way reaches body only once it is flushed.
        res.put("getWriter", new PrintWriter(body));
        res.put("setStatus", (java.util.function.Function<Object[], Object>) args -> status[0] = (Integer) args[0]);
        res.put("sendError", (java.util.function.Function<Object[], Object>) args -> status[0] = (Integer) args[0]);
        servlet.service(fake(HttpServletRequest.class, req), fake(HttpServletResponse.class, res));
        assertEquals(200, status[0]);
        // Body bytes are decoded as UTF-8 before they are compared with the resource's return
        // value.
        assertEquals("hello", body.toString("UTF-8"));
        servlet.destroy();
    }
}
