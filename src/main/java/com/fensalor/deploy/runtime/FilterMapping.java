/*
 * Holds one filter mapping's values with equality over all four fields, so equal mappings can be
 * found or removed by value.
 */
package com.fensalor.deploy.runtime;

/**
 * A filter mapped to a URL pattern or a servlet name. The dispatcher is a bit set: FORWARD 1,
 * REQUEST 2, INCLUDE 4, ERROR 8, ASYNC 16; 0 means none was given.
 */
public class FilterMapping {
    private String filterName;
    private String urlPattern;
    private String servletName;
    private int dispatcher;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public int getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(int dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterMapping))
            return false;
        FilterMapping m = (FilterMapping)o;
        // Equal only when the dispatcher bits and all three names match, two nulls counting as
        // equal.
        return dispatcher == m.dispatcher && eq(filterName, m.filterName)
            && eq(urlPattern, m.urlPattern) && eq(servletName, m.servletName);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal mappings hash alike: filterName null,
        // urlPattern "/a", dispatcher 2 gives "/a".hashCode() + 2.
        return (filterName == null ? 0 : filterName.hashCode()) * 31
            + (urlPattern == null ? 0 : urlPattern.hashCode())
            + (servletName == null ? 0 : servletName.hashCode()) + dispatcher;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
