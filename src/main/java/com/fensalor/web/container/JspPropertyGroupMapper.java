package com.fensalor.web.container;

import com.fensalor.deploy.runtime.JspPropertyGroup;

/**
 * Finds the JSP property group of a page path by servlet mapping rules: an exact pattern first,
 * then the longest prefix, then an extension.
 */
public class JspPropertyGroupMapper {
    private Regexp[] patterns = new Regexp[0];
    private JspPropertyGroup[] groups = new JspPropertyGroup[0];

    public void populate(JspPropertyGroup[] jspGroups) {
        // Null or empty input leaves no groups, and map then always returns null.
        int n = jspGroups == null ? 0 : jspGroups.length;
        Regexp[] p = new Regexp[n];
        JspPropertyGroup[] g = new JspPropertyGroup[n];
        // insertion sort by Regexp.comp, most specific first; stable, so the first declared of
        // equal patterns wins
        for (int i = 0; i < n; i++) {
            Regexp exp = new Regexp(jspGroups[i].getUrlPattern());
            int j = i;
            // Strict >, so a pattern only passes ones it is more specific than. Equal patterns
            // stay in declaration order.
            while (j > 0 && Regexp.comp(exp, p[j - 1]) > 0) {
                p[j] = p[j - 1];
                g[j] = g[j - 1];
                j--;
            }
            p[j] = exp;
            g[j] = jspGroups[i];
        }
        // Both arrays are replaced, never changed in place.
        groups = g;
        patterns = p;
    }

    /**
     * Returns null when no group matches.
     */
    public JspPropertyGroup map(String path) {
        if (path == null) {
            return null;
        }
        // Local copies, so one call reads one pair of arrays.
        Regexp[] p = patterns;
        JspPropertyGroup[] g = groups;
        // Stops at the shorter array, since a concurrent populate may have replaced only one of
        // the two.
        for (int i = 0; i < p.length && i < g.length; i++) {
            if (p[i].matches(path)) {
                return g[i];
            }
        }
        return null;
    }
}
