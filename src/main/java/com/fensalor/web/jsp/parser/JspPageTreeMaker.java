/*
 * Builds the root node for an ordinary JSP page and applies the attributes of each page directive
 * to it. processPageDirective passes every attribute pair to processRootAttribute. That method
 * stores recognised settings once on the inherited inner node, accumulates import lists on the
 * inherited root node and logs unknown names.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Location;

import java.util.Map;

/**
 * A visitor that builds the page tree from parse events.
 */
public class JspPageTreeMaker extends TreeMaker {

    public JspPageTreeMaker(final JspCompilationContext ctxt) {
        super(ctxt);
    }

    public Node.Root createRootNode() {
        return new Node.Root();
    }

    protected void processPageDirective(final Map<String, String> atts, final Location loc) {
        for (final Map.Entry<String, String> e : atts.entrySet()) 
            processRootAttribute(e.getKey(), e.getValue(), loc);
    }

    /**
     * Interning the name lets the identity comparisons below match the string literals. A
     * recognised attribute repeated with the same value is accepted silently, while a differing
     * value logs an error and leaves the first value in place. Imports are concatenated instead,
     * so import="a.B" followed by import="c.D" gives "a.B,c.D".
     */
    private void processRootAttribute(String name, final String value, final Location loc) {
        name = name.intern();
        if (name == "extends" || name == "session" || name == "buffer" || name == "autoFlush" ||
            name == "isThreadSafe" || name == "info" || name == "errorPage" || name == "isErrorPage" ||
            name == "language" || name == "contentType" || name == "pageEncoding" ||
            name == "isELIgnored" || name == "deferredSyntaxAllowedAsLiteral" ||
            name == "trimDirectiveWhitespaces" || name == "eliteKeywordsAllow") {
            String oldValue = inner.getAttribute(name);
            if (oldValue == null) {
               inner.setAttribute(name, value);
            } else if (!oldValue.equals(value)) 
                log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
        } else if (name == "import") {
            String imports = root.getAttribute("import");
            if (imports == null) imports = value; else
                imports = imports + "," + value;
            root.setAttribute("import", imports);
        } else 
            log.error(loc, "JSP_UNKNOWN_PAGE_DIRECTIVE_ATTRIBUTE", name);
    }

}
