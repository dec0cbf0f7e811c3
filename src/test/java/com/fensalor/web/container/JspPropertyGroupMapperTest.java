/*
 * Checks how JspPropertyGroupMapper chooses among matching url patterns: an exact path beats a
 * prefix pattern, the longer of two matching prefixes beats the shorter, and a prefix beats an
 * extension pattern.
 */
package com.fensalor.web.container;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fensalor.deploy.runtime.JspPropertyGroup;

import org.junit.Test;

public class JspPropertyGroupMapperTest {
    @Test
    public void mostSpecificPatternWins() {
        JspPropertyGroup ext = new JspPropertyGroup("*.jsp");
        JspPropertyGroup prefix = new JspPropertyGroup("/admin/*");
        JspPropertyGroup longer = new JspPropertyGroup("/admin/secret/*");
        JspPropertyGroup exact = new JspPropertyGroup("/admin/index.jsp");
        JspPropertyGroupMapper m = new JspPropertyGroupMapper();
        m.populate(new JspPropertyGroup[] { ext, prefix, longer, exact });
        assertSame(exact, m.map("/admin/index.jsp"));
        assertSame(longer, m.map("/admin/secret/a.jsp"));
        assertSame(prefix, m.map("/admin/a.jsp"));
        assertSame(ext, m.map("/shop/a.jsp"));
        // A path that no pattern covers, and a null path, both give null rather than an error.
        assertNull(m.map("/shop/a.html"));
        assertNull(m.map(null));
    }

    @Test
    public void emptyMapperMatchesNothing() {
        JspPropertyGroupMapper m = new JspPropertyGroupMapper();
        // A null array leaves the mapper empty instead of failing.
        m.populate(null);
        assertNull(m.map("/a.jsp"));
    }
}
