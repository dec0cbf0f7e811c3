/*
 * Immutable pair of a servlet name and one URL pattern, both fixed at construction and returned
 * unchanged.
 */
package com.fensalor.deploy.runtime;

/**
 * A servlet name mapped to one URL pattern.
 */
public class ServletMapping {
    private final String servletName;
    private final String urlPattern;

    public ServletMapping(String servletName, String urlPattern) {
        this.servletName = servletName;
        this.urlPattern = urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }
}
