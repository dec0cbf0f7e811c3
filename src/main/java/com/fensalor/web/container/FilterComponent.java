/*
 * Wraps a filter instance as a container component and serves as that filter's FilterConfig,
 * taking the name from the component and using the container as the servlet context.
 * Initialization hands this config to init, and destruction calls destroy.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterModel;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter of a web application together with its configuration.
 */
public class FilterComponent extends WebComponent<Filter> implements FilterConfig {

    public FilterComponent(WebContainer container, FilterModel model) throws ServletException {
        super(container, model, Filter.class);
    }

    public String getFilterName() {
        return getName();
    }

    public ServletContext getServletContext() {
        return getContainer();
    }

    @Override
    protected void initializeComponent(Filter filter) throws Throwable {
        filter.init(this);
    }

    @Override
    protected void destroyComponent(Filter filter) {
        filter.destroy();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Filter filter = getComponent();
        // The instance is borrowed per call and released in finally, so it goes back even when the
        // filter or a later chain step throws.
        try {
            filter.doFilter(request, response, chain);
        } finally {
            releaseComponent(filter);
        }
    }
}
