package com.fensalor.deploy.ear;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The servlet of the EAR's WAR: answers with the EJB injected; the JSP looks it up as java:comp/env/ejb/hello. */
public class HelloServlet extends HttpServlet {
    @EJB(name = "ejb/hello")
    private Hello hello;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        // A request without a name parameter passes null to the bean, so the answer is "Hello
        // null".
        resp.getWriter().print(hello.hello(req.getParameter("name")));
    }
}
