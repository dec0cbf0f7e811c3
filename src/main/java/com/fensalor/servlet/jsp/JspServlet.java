/*
 * Subclass of com.fensalor.web.jsp.JspServlet whose init writes a notice naming that class to the
 * servlet context log, then runs the parent's init unchanged.
 */
package com.fensalor.servlet.jsp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * @deprecated replaced by {@link com.fensalor.web.jsp.JspServlet}.
 */
@Deprecated

public class JspServlet extends com.fensalor.web.jsp.JspServlet {

    @Override
    public void init(ServletConfig config) throws ServletException{
    	config.getServletContext().log("This class is deprecated, use com.fensalor.web.jsp.JspServlet instead.");
    	super.init(config);
    }
}
