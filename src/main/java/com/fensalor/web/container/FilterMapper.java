package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.util.SimpleCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the filters for an invocation: first the URL pattern mappings matching the path, then
 * the servlet name mappings of the servlet, each in declaration order, limited to mappings of the
 * dispatcher type (1 FORWARD, 2 REQUEST, 4 INCLUDE, 8 ERROR, 16 ASYNC; 0 in a mapping means
 * REQUEST).
 */
final class FilterMapper {
    private static final String[] NONE = new String[0];

    private final WebContainer container;
    /**
     * Replaced as a whole. The clone keeps later changes to the caller's array out.
     */
    private volatile FilterMapping[] mappings = new FilterMapping[0];
    /**
     * Empty results are cached too, as NONE.
     */
    private final SimpleCache<String, String[]> cache = SimpleCache.make(2000);

    FilterMapper(WebContainer container) {
        this.container = container;
    }

    void populate(FilterMapping[] mappings) {
        this.mappings = mappings == null ? new FilterMapping[0] : mappings.clone();
        // Cached results came from the old mappings.
        resetCache();
    }

    void resetCache() {
        cache.clear();
    }

    /**
     * Returns the chain for the servlet name and the path (either may be null), or null when no
     * filter applies.
     */
    FilterChainImpl map(String servletName, String path, int dispatcher) {
        // For example, "2:default:/index.html". A null name or path appears as "null" in the key.
        String key = dispatcher + ":" + servletName + ":" + path;
        String[] names = cache.get(key);
        if (names == null) {
            names = doMap(servletName, path, dispatcher);
            cache.put(key, names);
        }
        // A new chain on every call, because a chain holds its own position.
        return names.length == 0 ? null : new FilterChainImpl(container, names);
    }

    String[] doMap(String servletName, String path, int dispatcher) {
        List<String> names = new ArrayList<String>();
        if (path != null) {
            for (FilterMapping m : mappings) {
                if (m.getUrlPattern() != null && matchesDispatcher(m, dispatcher)
                        && matchesPath(m.getUrlPattern(), path) && !names.contains(m.getFilterName())) {
                    names.add(m.getFilterName());
                }
            }
        }
        if (servletName != null) {
            for (FilterMapping m : mappings) {
                String name = m.getServletName();
                if (name != null && matchesDispatcher(m, dispatcher)
                        && (name.equals(servletName) || name.equals("*")) && !names.contains(m.getFilterName())) {
                    names.add(m.getFilterName());
                }
            }
        }
        return names.isEmpty() ? NONE : names.toArray(new String[names.size()]);
    }

    private static boolean matchesDispatcher(FilterMapping m, int dispatcher) {
        // For example, a mapping with 5 (FORWARD and INCLUDE) matches dispatcher 4 but not 2.
        int d = m.getDispatcher() == 0 ? 2 : m.getDispatcher();
        return (d & dispatcher) != 0;
    }

    /**
     * Servlet URL pattern rules: exact match, "/dir/*" (also matching "/dir"), "*.ext", and "/"
     * or "/*" for every path.
     */
    static boolean matchesPath(String pattern, String path) {
        if (pattern.equals("/*")) {
            return true;
        }
        return URLPattern.matches(pattern, path);
    }
}
