package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.tree.Node;

import java.io.IOException;
import java.net.URL;

/**
 * The common interface of the parsers for JSP pages and JSP documents.
 */
public interface JspParserImpl {

    /**
     * Parses the JSP page or JSP document at the specified URL.
     *
     * @param resource the URL for the JSP page or JSP document.
     * @param file     the absolute file name of the JSP page or JSP document.
     */
    void parse(URL resource, String file) throws IOException;

    /**
     * Parses the file, in the context of the file that included it.
     *
     * @param resource the URL for the JSP page or JSP document.
     * @param file     the absolute file name of the JSP page or JSP document.
     * @param parent   the parent node where nodes of included file are added.
     */
    void parseInclude(URL resource, String file, Node parent) throws IOException;

}
