/*
 * Turns servlet annotations on scanned classes into declarations of a web module. discover walks
 * the matched classes, and one class may add a servlet, a filter and a listener at once. New
 * components take every setting from the annotation. A component already in the module gets only
 * the init parameters it lacks, and gets the annotated mappings only if it has no mapping yet.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import javax.servlet.DispatcherType;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;

/**
 * Adds the servlets, filters and listeners declared by @WebServlet, @WebFilter and @WebListener.
 * A component already declared under the same name keeps its descriptor settings and only gets
 * the annotated mappings when it has none.
 */
public class WebComponentsAnnoDetector extends AbstractWebModuleDetector {
    @Override
    public String[] interestedAnnotations() {
        return new String[] {
            WebServlet.class.getName(), WebFilter.class.getName(), WebListener.class.getName()
        };
    }

    public void discover(WebModule module) {
        // Null when no class matched; nothing is added.
        if (getSatisfactoryClasses() == null)
            return;
        for (Class<?> c : getSatisfactoryClasses()) {
            WebServlet ws = c.getAnnotation(WebServlet.class);
            if (ws != null)
                addServlet(module, c, ws);
            WebFilter wf = c.getAnnotation(WebFilter.class);
            if (wf != null)
                addFilter(module, c, wf);
            // Listeners are added by class name with no check for one already present.
            if (c.isAnnotationPresent(WebListener.class))
                module.addListener(c.getName());
        }
    }

    private static void addServlet(WebModule module, Class<?> c, WebServlet ws) {
        // An empty name falls back to the class name, so class com.example.Hello gives servlet
        // "com.example.Hello".
        String name = ws.name().length() > 0 ? ws.name() : c.getName();
        // urlPatterns wins over value; if both are empty, no mapping is added.
        String[] patterns = ws.urlPatterns().length > 0 ? ws.urlPatterns() : ws.value();
        ServletModel servlet = module.getServlet(name);
        if (servlet == null) {
            servlet = new ServletModel(module, name, c.getName());
            // The annotation's default of -1, or any negative value, leaves load-on-startup unset.
            if (ws.loadOnStartup() >= 0)
                servlet.setLoadOnStartup(ws.loadOnStartup());
            // Always set from the annotation, so a new servlet's async flag is true or false, not
            // null.
            servlet.setAsyncSupported(ws.asyncSupported());
            if (ws.description().length() > 0)
                servlet.setDescription(ws.description());
            if (ws.displayName().length() > 0)
                servlet.setDisplayName(ws.displayName());
            for (WebInitParam p : ws.initParams())
                servlet.addInitParameter(p.name(), p.value());
            module.addServlet(servlet);
        } else {
            // Existing values win: if "size" is already 10 and the annotation gives 20, it stays
            // 10.
            for (WebInitParam p : ws.initParams()) {
                if (servlet.getInitParameter(p.name()) == null)
                    servlet.addInitParameter(p.name(), p.value());
            }
            // One existing mapping is enough to drop all annotated patterns.
            if (module.getServletMappings(name).length > 0)
                return;
        }
        for (String pattern : patterns)
            module.addServletMapping(name, pattern);
    }

    private static void addFilter(WebModule module, Class<?> c, WebFilter wf) {
        String name = wf.filterName().length() > 0 ? wf.filterName() : c.getName();
        FilterModel filter = module.getFilter(name);
        if (filter == null) {
            filter = new FilterModel(module, name, c.getName());
            filter.setAsyncSupported(wf.asyncSupported());
            if (wf.description().length() > 0)
                filter.setDescription(wf.description());
            if (wf.displayName().length() > 0)
                filter.setDisplayName(wf.displayName());
            for (WebInitParam p : wf.initParams())
                filter.addInitParameter(p.name(), p.value());
            module.addFilter(filter);
        } else {
            for (WebInitParam p : wf.initParams()) {
                if (filter.getInitParameter(p.name()) == null)
                    filter.addInitParameter(p.name(), p.value());
            }
            // An existing mapping for this filter, by URL or by servlet name, suppresses every
            // annotated mapping.
            for (FilterMapping m : module.getFilterMappings()) {
                if (name.equals(m.getFilterName()))
                    return;
            }
        }
        // The dispatcher types are ORed into one mask shared by all mappings of this filter; an
        // empty list leaves 0.
        int dispatcher = 0;
        for (DispatcherType type : wf.dispatcherTypes())
            dispatcher |= DispatcherTypeEnumUtil.enum2Int(type);
        String[] patterns = wf.urlPatterns().length > 0 ? wf.urlPatterns() : wf.value();
        // One mapping per URL pattern is added first, then one per servlet name below.
        for (String pattern : patterns) {
            FilterMapping m = new FilterMapping();
            m.setFilterName(name);
            m.setUrlPattern(pattern);
            m.setDispatcher(dispatcher);
            module.addFilterMapping(m);
        }
        for (String servletName : wf.servletNames()) {
            FilterMapping m = new FilterMapping();
            m.setFilterName(name);
            m.setServletName(servletName);
            m.setDispatcher(dispatcher);
            module.addFilterMapping(m);
        }
    }
}
