/*
 * Servlet that greets the request's name parameter through the injected Greeter, fires a Greeted
 * event with the text, and writes that text back as plain text.
 */
package com.fensalor.cdi.web;

import com.fensalor.cdi.beans.Greeted;
import com.fensalor.cdi.beans.Greeter;

import java.io.IOException;

import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet with CDI beans injected. */
public class GreetingServlet extends HttpServlet {
    @Inject
    private Greeter greeter;
    @Inject
    private Event<Greeted> greeted;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // getParameter gives null when name is absent, so the reply then reads "Hello null".
        String text = greeter.greet(req.getParameter("name"));
        greeted.fire(new Greeted(text));
        resp.setContentType("text/plain");
        resp.getWriter().print(text);
    }
}
