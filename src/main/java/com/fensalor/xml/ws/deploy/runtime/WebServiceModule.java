/*
 * Finds the endpoint classes of one deployed module and wires them for serving. loadWeb works in
 * two passes: it first rewrites declared servlets whose class is an endpoint, then adds servlets
 * for scanned endpoints that the first pass did not bind. loadEjb gives each web service bean a
 * context and registers it under its service name. The endpoints map records what was bound; it is
 * read back only for the duplicate check and toString.
 */
package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.IWebModuleDetector;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.deploy.runtime.WebModuleSearcher;
import com.fensalor.logging.Logger;
import com.fensalor.xml.ws.WebServiceEjbRegistry;
import com.fensalor.xml.ws.invocation.WebServiceContextImpl;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;
import javax.xml.ws.WebServiceProvider;

/**
 * The web service endpoints of one module. In a web module each endpoint is served by an
 * EndpointServlet: a declared servlet whose class is an endpoint is turned into one, and an endpoint
 * without a servlet gets one mapped to /<service name>. The web service beans of an EJB module get
 * a WebServiceContextImpl and are registered with the WebServiceEjbRegistry.
 */
public class WebServiceModule {
    static final String SERVLET_CLASS = "com.fensalor.xml.ws.transport.EndpointServlet";
    static final String ENDPOINT_PARAM = "com.fensalor.xml.ws.endpoint";
    static final String URL_PATTERN_PARAM = "com.fensalor.xml.ws.urlPattern";

    private static Logger log = Logger.getLogger("xml.ws");

    private final File moduleFile;
    private final WebServiceModuleType type;
    private final J2EEModule module;
    private final Map<String, Class<?>> endpoints = new LinkedHashMap<String, Class<?>>();

    public WebServiceModule(File moduleFile, WebServiceModuleType type, J2EEModule module) {
        this.moduleFile = moduleFile;
        this.type = type;
        this.module = module;
    }

    public void loadWeb(WebModule web) {
        // declared servlets naming an endpoint class
        for (ServletModel servlet : web.getServletList()) {
            String cn = servlet.getServletClass();
            if (cn == null || SERVLET_CLASS.equals(cn))
                continue;
            // A class that cannot be loaded yields null, and the servlet is left as declared.
            Class<?> c = load(cn, web.getClassLoader());
            if (c != null && WebServiceModuleAnnoDetector.isEndpoint(c)) {
                String[] patterns = mappings(web, servlet.getName());
                // The first URL pattern mapped to the servlet becomes its endpoint pattern, and
                // with no mapping /<servlet name> is used. For example, servlet Orders mapped to
                // /a and /b is bound at /a.
                bind(servlet, c, patterns.length > 0 ? patterns[0] : "/" + servlet.getName());
            }
        }

        Set<Class<?>> found;
        WebModuleSearcher searcher = web.getWebModuleSearcher();
        IWebModuleDetector d = searcher == null ? null
            : searcher.getDetector(WebServiceModuleAnnoDetector.class.getName());
        // Uses the endpoint set already gathered by the searcher's annotation detector when there
        // is one; with no searcher or detector, WEB-INF/classes under the module file is scanned
        // instead.
        if (d instanceof WebServiceModuleAnnoDetector)
            found = ((WebServiceModuleAnnoDetector) d).getEndpoints();
        else
            found = WebServiceModuleAnnoDetector.findEndpoints(
                new File(moduleFile, "WEB-INF" + File.separator + "classes"), web.getClassLoader());

        for (Class<?> c : found) {
            // Classes bound to a declared servlet in the first loop are skipped here, so this loop
            // must run after that one.
            if (endpoints.containsValue(c))
                continue;
            String name = getServiceName(c);
            // An existing servlet with the same name is not overwritten; the class is logged and
            // left unpublished.
            if (web.getServlet(name) != null) {
                log.warning("web service " + c.getName() + " not published: servlet name " + name + " is in use");
                continue;
            }
            String pattern = "/" + name;
            ServletModel servlet = new ServletModel(web, name, SERVLET_CLASS);
            // Load-on-startup 1 asks the container to create the servlet at deployment rather than
            // on the first request.
            servlet.setLoadOnStartup(1);
            bind(servlet, c, pattern);
            web.addServlet(servlet);
            web.addServletMapping(name, pattern);
        }
    }

    public void loadEjb(EJBModule ejb) {
        for (EJBModel model : ejb.getEjbList()) {
            if (!model.isWebServiceEJB())
                continue;
            Class<?> c = model.getEjbClass();
            if (c == null || !WebServiceModuleAnnoDetector.isEndpoint(c))
                continue;
            // An existing context is kept; only beans without one get a new WebServiceContextImpl.
            if (model.getWebServiceContext() == null)
                model.setWebServiceContext(new WebServiceContextImpl());
            endpoints.put(model.getName(), c);
            // The registry is keyed by service name, while this module's map uses the bean name. A
            // later bean with the same service name replaces the earlier one in the registry.
            WebServiceEjbRegistry.getRegistry().register(getServiceName(c), c);
        }
    }

    /**
     * Turns the servlet into an EndpointServlet for c: the endpoint class name and URL pattern go
     * in as init parameters, and the servlet name is recorded in endpoints.
     */
    private void bind(ServletModel servlet, Class<?> c, String pattern) {
        servlet.setServletClass(SERVLET_CLASS);
        servlet.setWSEndpointImpl(c.getName());
        servlet.addInitParameter(ENDPOINT_PARAM, c.getName());
        servlet.addInitParameter(URL_PATTERN_PARAM, pattern);
        endpoints.put(servlet.getName(), c);
        log.debug("web service " + c.getName() + " at " + pattern + " (" + type + " module " + moduleFile + ")");
    }

    private static String[] mappings(WebModule web, String servletName) {
        com.fensalor.deploy.runtime.ServletMapping[] ms = web.getServletMappings(servletName);
        String[] patterns = new String[ms.length];
        for (int i = 0; i < ms.length; i++)
            patterns[i] = ms[i].getUrlPattern();
        return patterns;
    }

    private static Class<?> load(String className, ClassLoader loader) {
        try {
            // Passing false as the initialize argument loads the class without running its static
            // initializers.
            return Class.forName(className, false, loader);
        } catch (Throwable t) {
            // Any failure, linkage errors included, makes the class count as not an endpoint.
            return null;
        }
    }

    /**
     * The service name of an endpoint: the annotation's serviceName, else the simple class name
     * followed by "Service".
     */
    static String getServiceName(Class<?> c) {
        String name = "";
        WebService ws = c.getAnnotation(WebService.class);
        if (ws != null)
            name = ws.serviceName();
        else {
            WebServiceProvider wsp = c.getAnnotation(WebServiceProvider.class);
            if (wsp != null)
                name = wsp.serviceName();
        }
        // An empty serviceName, which is the annotation default, falls back to the simple class
        // name: class OrderBean becomes OrderBeanService.
        return name.length() > 0 ? name : c.getSimpleName() + "Service";
    }

    @Override
    public String toString() {
        return type + " " + module.getClass().getSimpleName() + " " + moduleFile + " " + endpoints.keySet();
    }
}
