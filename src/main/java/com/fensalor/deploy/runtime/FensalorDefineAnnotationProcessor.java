/*
 * Registers the servlet, filter and listener declared by annotations on one class, each checked
 * independently. A servlet is added only when the module has none of that name, with its
 * load-on-startup, init parameters and one mapping for its URL pattern. A filter is added under
 * the same name rule, with one FilterMapping per URL pattern and one per servlet name, all sharing
 * the annotation's dispatcher. A listener class is added whenever the annotation is present.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.deploy.runtime.annotation.Filter;
import com.fensalor.deploy.runtime.annotation.InitParameter;
import com.fensalor.deploy.runtime.annotation.Listener;
import com.fensalor.deploy.runtime.annotation.Servlet;

/**
 * Registers the components declared with the product's own annotations (annotation.Servlet,
 * annotation.Filter, annotation.Listener). Names already declared are left alone.
 */
public final class FensalorDefineAnnotationProcessor {
    /**
     * Not instantiable; discoverClass is static.
     */
    private FensalorDefineAnnotationProcessor() {}

    public static void discoverClass(WebModule module, Class<?> c) {
        Servlet s = c.getAnnotation(Servlet.class);
        // When a servlet of that name already exists, its annotation mapping is skipped along with
        // it, so the declared servlet keeps its own mappings.
        if (s != null && module.getServlet(s.name()) == null) {
            ServletModel servlet = new ServletModel(module, s.name(), c.getName());
            servlet.setLoadOnStartup(s.loadOnStartup());
            for (InitParameter p : s.initParameters())
                servlet.addInitParameter(p.name(), p.value());
            module.addServlet(servlet);
            module.addServletMapping(s.name(), s.urlPattern());
        }
        Filter f = c.getAnnotation(Filter.class);
        if (f != null && module.getFilter(f.name()) == null) {
            FilterModel filter = new FilterModel(module, f.name(), c.getName());
            for (InitParameter p : f.initParameters())
                filter.addInitParameter(p.name(), p.value());
            module.addFilter(filter);
            for (String pattern : f.urlPatterns()) {
                FilterMapping m = new FilterMapping();
                m.setFilterName(f.name());
                m.setUrlPattern(pattern);
                m.setDispatcher(f.dispatcher());
                module.addFilterMapping(m);
            }
            for (String servletName : f.servletNames()) {
                FilterMapping m = new FilterMapping();
                m.setFilterName(f.name());
                m.setServletName(servletName);
                m.setDispatcher(f.dispatcher());
                module.addFilterMapping(m);
            }
        }
        // Unlike servlets and filters, no check for an existing listener is made here.
        if (c.isAnnotationPresent(Listener.class))
            module.addListener(c.getName());
    }
}
