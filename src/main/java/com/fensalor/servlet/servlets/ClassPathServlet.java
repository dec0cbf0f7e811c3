/*
 * Subclass of com.fensalor.web.servlet.ClassPathServlet. Its init logs via
 * config.getServletContext(), which works before super.init has stored the config, then hands the
 * config to the parent.
 */
package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * @deprecated replaced by {@link com.fensalor.web.servlet.ClassPathServlet}.
 */
@Deprecated

public class ClassPathServlet extends com.fensalor.web.servlet.ClassPathServlet {

    public ClassPathServlet() {}

    @Override
    public void init(ServletConfig config) throws ServletException{
    	config.getServletContext().log("This class is deprecated, use com.fensalor.web.servlet.ClassPathServlet instead.");
    	super.init(config);
    }
}
