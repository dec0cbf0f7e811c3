/*
 * Implements RequestDispatcher for a servlet looked up by name on every call, and fails with a
 * ServletException when the container returns none. forward needs an uncommitted response and
 * clears its buffer. It then records the target on a per-request DispatchTargetStack attribute and
 * invokes the servlet with dispatcher code 1; unless async processing started, it may also close
 * the output. include limits nesting with the response's include depth and invokes with code 4.
 */
package com.fensalor.web.container;

import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Dispatches to a servlet by name: the request paths stay unchanged and no forward or include
 * attributes are set; filters mapped to the servlet name apply.
 */
final class NamedDispatcherImpl implements RequestDispatcher {
    private final WebContainer context;
    private final String servletName;

    NamedDispatcherImpl(WebContainer context, String servletName) {
        this.context = context;
        this.servletName = servletName;
    }

    private ServletComponent loadServlet() throws ServletException {
        ServletComponent servlet = context.loadServlet(servletName);
        if (servlet == null) {
            throw new ServletException(Resources._T("ERR_SERVLET_NOT_FOUND", servletName));
        }
        return servlet;
    }

    public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        if (res.isCommitted()) {
            throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
        }
        // Only the buffered body is discarded; headers and status set earlier stay.
        res.resetBuffer();
        ServletComponent servlet = loadServlet();
        Request request = Request.getRealRequest(req);
        DispatchTargetStack stack = (DispatchTargetStack) request.getAttribute(RequestDispatcherImpl.LAST_DISPATCHED_TARGET);
        // The stack is created once per request and stored as an attribute, so later and nested
        // forwards push onto the same one.
        if (stack == null) {
            stack = new DispatchTargetStack();
            request.setAttribute(RequestDispatcherImpl.LAST_DISPATCHED_TARGET, stack);
        }
        stack.pushDispatchTarget(servletName, true);
        context.invoke(servlet, servletName, null, req, res, 1);
        // After an async start the response must stay open for the async work, so closing is
        // skipped.
        if (!request.isAsyncStarted() && RequestDispatcherImpl.CLOSE_AFTER_FORWARD) {
            if (res instanceof Response) {
                ((Response) res).close();
            } else {
                // A wrapper that is not a Response is closed through its writer. getWriter throws
                // IllegalStateException when the stream is already in use, so the stream is closed
                // instead; other failures are ignored.
                try {
                    PrintWriter writer = res.getWriter();
                    writer.close();
                } catch (IllegalStateException ex) {
                    try {
                        res.getOutputStream().close();
                    } catch (Exception x) {
                        // ignore it
                    }
                } catch (Exception ex) {
                    // ignore it
                }
            }
        }
    }

    public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        Response response = Response.getRealResponse(res);
        // The depth is checked before the servlet is loaded. The increment is undone in finally,
        // so a failing include does not leave the depth raised for later includes.
        if (response.getIncludeDepth() >= WebContainer.MAX_INCLUDE_DEPTH) {
            throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));
        }
        ServletComponent servlet = loadServlet();
        response.incrIncludeDepth();
        try {
            context.invoke(servlet, servletName, null, req, res, 4);
        } finally {
            response.decrIncludeDepth();
        }
    }
}
