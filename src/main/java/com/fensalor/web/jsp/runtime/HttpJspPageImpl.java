package com.fensalor.web.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Default superclass of the generated page servlets (a page directive "extends" names another):
 * the servlet life cycle is handed to jspInit, _jspService and jspDestroy.
 */
public abstract class HttpJspPageImpl extends HttpServlet implements HttpJspPage {

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The config is stored first, so jspInit can already use getServletConfig and
        // getServletContext.
        super.init(config);
        jspInit();
    }

    @Override
    public void destroy() {
        jspDestroy();
    }

    /**
     * Every HTTP method goes to the page.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Replaces HttpServlet's dispatch to doGet, doPost and the rest, so HEAD and OPTIONS also
        // run the page.
        _jspService(request, response);
    }

    /**
     * Empty hook that a page may override.
     */
    public void jspInit() {
    }

    public void jspDestroy() {
    }
}
