/*
 * Subclass of com.fensalor.web.servlet.CGIServlet that, during init, logs a notice naming that
 * class through the servlet context, then calls the parent's init with the same config.
 */
package com.fensalor.servlet.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * @deprecated replaced by {@link com.fensalor.web.servlet.CGIServlet}.
 */
@Deprecated

public class CGIServlet extends com.fensalor.web.servlet.CGIServlet {

    public CGIServlet() {}

    @Override
    public void init(ServletConfig config) throws ServletException{
    	config.getServletContext().log("This class is deprecated, use com.fensalor.web.servlet.CGIServlet instead.");
    	super.init(config);
    }
}
