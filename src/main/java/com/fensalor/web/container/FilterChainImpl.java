package com.fensalor.web.container;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filters mapped to one invocation, in mapping order; after the last one the servlet of the
 * current invocation runs (ServletFilterWrapper). One instance serves one invocation.
 */
final class FilterChainImpl implements FilterChain {
    private final WebContainer container;
    private final String[] filters;
    /**
     * Mutable position, so an instance must not be shared between invocations.
     */
    private int pos;

    FilterChainImpl(WebContainer container, String[] filters) {
        this.container = container;
        this.filters = filters;
    }

    void performFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Restart from the first filter.
        pos = 0;
        doFilter(request, response);
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        while (pos < filters.length) {
            // pos is advanced before the filter runs, so its chain.doFilter continues with the
            // next filter.
            FilterComponent filter = container.loadFilter(filters[pos++]);
            if (filter == null) {
                continue; // the filter is no longer declared
            }
            // asynchronous processing is supported only if every filter and the servlet support it
            if (!filter.getModel().isAsyncSupported()) {
                Request.getRealRequest(request).disableAsyncSupport();
            }
            filter.doFilter(request, response, this);
            // The rest of the chain and the servlet run only if this filter calls chain.doFilter.
            return;
        }
        // Reached once every name has been passed, including when none could be loaded.
        new ServletFilterWrapper().doFilter(request, response);
    }
}
