/*
 * Holds one resolved dispatch target (servlet name, path pieces and query string) and runs
 * forward, include and async dispatches to it through WebContainer. Each dispatch loads the
 * servlet by name, saves or rewrites request state, calls request.preDispatch and then
 * context.invoke with a dispatcher value, and calls postDispatch in a finally block. Forward and
 * async dispatch replace the request URI, servlet path and path info, and push the target path
 * onto a stack kept in a request attribute. Include leaves the request paths alone; it sets the
 * javax.servlet.include attributes and restores the previous values afterwards.
 */
package com.fensalor.web.container;

import com.fensalor.server.VMOptions;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * <code>RequestDispatcher</code> implementation class.
 */
final class RequestDispatcherImpl implements RequestDispatcher {

    // request attribute holding the stack of dispatch targets
    static final String LAST_DISPATCHED_TARGET = "com.fensalor." +
                        "RequestDispatcher.lastDispatchedTarget";

    /**
     * Read once when the class loads. When true, forward closes the response once the target has
     * returned, unless async processing continues.
     */
    static final boolean CLOSE_AFTER_FORWARD =
            VMOptions.isWebContainerCloseAfterForward();

    private final WebContainer context;
    /**
     * The dispatcher value passed to context.invoke. Zero makes each dispatch method use its own
     * default.
     */
    private final int dispatcher;
    private final String path;
    private final String servletName;
    private final String servletPath;
    private final String pathInfo;
    /**
     * The target's own query string. It is merged with the request's query string on forward and
     * async dispatch, and it is exposed unchanged as the include query_string attribute.
     */
    private final String dispatchQueryString;
    private final String fullURI;

    /**
     * Stores every value as given, without checks. Resolution of the target happens before this
     * constructor is called.
     */
    RequestDispatcherImpl(WebContainer context, int dispatcher,
                          String path, String fullURI, String queryString,
                          String servletName, String servletPath, String pathInfo) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.path = path;
        this.servletName = servletName;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        this.fullURI = fullURI;
        this.dispatchQueryString = queryString;
    }

    @Override
    public void forward(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        // Gets the container's Request and Response from whatever objects were passed, so their
        // container-only setters can be used.
        Request request = Request.getRealRequest(req);
        Response response = Response.getRealResponse(res);

        // Forwarding after a commit is refused. resetBuffer then discards any output that is
        // buffered but not yet sent.
        if (res.isCommitted())
            throw new IllegalStateException(
                           Resources._T("ERR_RESPONSE_COMMITTED"));

        res.resetBuffer();
        ServletComponent servlet = context.loadServlet(servletName);

        if (servlet == null)
            throw new ServletException(
                           Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

        // The forward attributes are set only when absent. After a chain of forwards they still
        // describe the first request, not an intermediate target.
        if (request.getAttribute("javax.servlet.forward.request_uri") == null) {
            request.setAttribute("javax.servlet.forward.request_uri",
                                 request.getRequestURI());
            request.setAttribute("javax.servlet.forward.context_path",
                                 request.getContextPath());
            request.setAttribute("javax.servlet.forward.servlet_path",
                                 request.getServletPath());
            request.setAttribute("javax.servlet.forward.path_info",
                                 request.getPathInfo());
            request.setAttribute("javax.servlet.forward.query_string",
                                 request.getQueryString());
        }

        // Include attributes left over from an enclosing include would otherwise be visible to the
        // forward target.
        request.removeAttribute("javax.servlet.include.request_uri");
        request.removeAttribute("javax.servlet.include.context_path");
        request.removeAttribute("javax.servlet.include.servlet_path");
        request.removeAttribute("javax.servlet.include.path_info");
        request.removeAttribute("javax.servlet.include.query_string");

        // The merge reads the current query string, so it must run before setRequestURI replaces
        // it.
        String queryString = mergeQueryString(request);
        request.setRequestURI(fullURI, queryString);
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);

        int disp = dispatcher;
        if (disp == 0)
            disp = 1;

        // The target is pushed before invoke, so it is on the stack while the target servlet runs.
        pushLastDispatchedTarget(request, getDispatchedTargetPath(), false);
        try {
            // preDispatch and postDispatch are always paired; postDispatch runs even if invoke
            // throws.
            request.preDispatch(dispatchQueryString);
            context.invoke(servlet, servletName, path, req, res, disp);
        } finally {
            request.postDispatch();
        }
        // close the response after forward unless asynchronous processing continues
        if (!request.isAsyncStarted() && CLOSE_AFTER_FORWARD) {
            // The async context is fetched even when async has not started. The close is skipped
            // while an async dispatch is in progress.
            AsyncContextImpl asyncContext = (AsyncContextImpl) request.getAsyncContextAnyway();
            if (asyncContext == null || !asyncContext.isDispatchInProgress()) {
                // A wrapped response is closed through its writer. If getOutputStream was already
                // used, getWriter throws IllegalStateException and the stream is closed instead.
                // All other failures are ignored.
                if (!(res instanceof Response)) {
                    try {
                        PrintWriter writer = res.getWriter();
                        writer.close();
                    } catch (IllegalStateException ex) {
                        //getOutputStream() was already used
                        try {
                            ServletOutputStream stream = res.getOutputStream();
                            stream.close();
                        } catch (Exception x) {
                            //ignore it
                        }
                    } catch(Exception ex) {
                        //ignore it
                    }
                } else {
                    response.close();
                }
            }
        }
    }

    /**
     * Returns the other value when either side is null or blank; if both are, it returns the
     * dispatch value. When one string contains the other, the longer one is kept. Request "a=1"
     * with dispatch "a=1&b=2" gives "a=1&b=2". Request "a=1" with dispatch "b=2" gives "b=2&a=1",
     * with the dispatch parameters first.
     */
    private String mergeQueryString(Request request) {
        String requestQuery = request.getQueryString();
        String dispatchQueryString = this.dispatchQueryString;
        if (requestQuery == null || requestQuery.trim().length() == 0) {
            return dispatchQueryString;
        }
        if (dispatchQueryString == null || dispatchQueryString.trim().length() == 0) {
            return requestQuery;
        }

        if(dispatchQueryString.length() >= requestQuery.length()
                && dispatchQueryString.indexOf(requestQuery) >= 0) {
            return dispatchQueryString;
        } else if (requestQuery.length() > dispatchQueryString.length()
                && requestQuery.indexOf(dispatchQueryString) >= 0) {
            return requestQuery;
        } else {
            return dispatchQueryString.concat("&").concat(requestQuery);
        }
    }

    @Override
    public void include(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        Request request = Request.getRealRequest(req);
        Response response = Response.getRealResponse(res);

        // Stops recursion once the response's include depth reaches the container limit.
        if (response.getIncludeDepth() >= WebContainer.MAX_INCLUDE_DEPTH)
            throw new ServletException(Resources._T("ERR_TOO_MANY_INCLUDES"));

        ServletComponent servlet = context.loadServlet(servletName);

        if (servlet == null)
            throw new ServletException(
                           Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

        // The enclosing include's values, or null at the outermost include, are saved so the
        // finally block can put them back.
        String origRequestURI =
            (String) request.getAttribute("javax.servlet.include.request_uri");
        String origContextPath =
            (String) request.getAttribute("javax.servlet.include.context_path");
        String origServletPath =
            (String) request.getAttribute("javax.servlet.include.servlet_path");
        String origPathInfo =
            (String) request.getAttribute("javax.servlet.include.path_info");
        String origQueryString =
            (String) request.getAttribute("javax.servlet.include.query_string");

        request.setAttribute("javax.servlet.include.request_uri", fullURI);
        request.setAttribute("javax.servlet.include.context_path", context.getContextRoot());
        request.setAttribute("javax.servlet.include.servlet_path", servletPath);
        request.setAttribute("javax.servlet.include.path_info", pathInfo);
        request.setAttribute("javax.servlet.include.query_string",
                             dispatchQueryString);

        int disp = dispatcher;
        // Include does not change the request URI, servlet path or path info; the target sees them
        // only through these attributes.
        if (disp == 0)
            disp = 4;

        try {
            response.incrIncludeDepth();

            request.preDispatch(dispatchQueryString);
            context.invoke(servlet, servletName, path, req, res, disp);
        } finally {
            // Restoring in finally puts the outer values back even if the target throws. Setting
            // an attribute to null removes it under the Servlet API.
            request.postDispatch();
            response.decrIncludeDepth();
            request.setAttribute("javax.servlet.include.request_uri",
                                 origRequestURI);
            request.setAttribute("javax.servlet.include.context_path",
                                 origContextPath);
            request.setAttribute("javax.servlet.include.servlet_path",
                                 origServletPath);
            request.setAttribute("javax.servlet.include.path_info",
                                 origPathInfo);
            request.setAttribute("javax.servlet.include.query_string",
                                 origQueryString);
        }
    }

    /**
     * Wraps the checked exceptions in RuntimeException, so callers need no throws clause.
     */
    void asyncDispatch(ServletRequest req, ServletResponse res) {
        try {
            dispatchWithException(req, res);
        } catch (ServletException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like forward but uses the async attributes. It does not check for a committed
     * response, clear the include attributes or close the response, and its default dispatcher
     * value is 16.
     */
    private void dispatchWithException(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        Request request = Request.getRealRequest(req);

        ServletComponent servlet = context.loadServlet(servletName);

        if (servlet == null)
            throw new ServletException(
                           Resources._T("ERR_SERVLET_NOT_FOUND", servletName));

        // The async attributes are set only once, so they keep the values from the first async
        // dispatch.
        if (request.getAttribute("javax.servlet.async.request_uri") == null) {
            request.setAttribute("javax.servlet.async.request_uri",
                                 request.getRequestURI());
            request.setAttribute("javax.servlet.async.context_path",
                                 request.getContextPath());
            request.setAttribute("javax.servlet.async.servlet_path",
                                 request.getServletPath());
            request.setAttribute("javax.servlet.async.path_info", request.getPathInfo());
            request.setAttribute("javax.servlet.async.query_string", request.getQueryString());
        }
        String queryString = mergeQueryString(request);
        request.setRequestURI(fullURI, queryString);
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);

        int disp = dispatcher;
        if (disp == 0)
            disp = 16;

        pushLastDispatchedTarget(request, getDispatchedTargetPath(), false);
        try {
            request.preDispatch(dispatchQueryString);
            context.invoke(servlet, servletName, path, req, res, disp);
        } finally {
            request.postDispatch();
        }
    }

    /**
     * Creates the stack on first use and stores it on the request. Later dispatches on the same
     * request push onto that same stack.
     */
    void pushLastDispatchedTarget(Request request, String target, Boolean namedDispatch) {
        DispatchTargetStack stack = (DispatchTargetStack) request.getAttribute(LAST_DISPATCHED_TARGET);
        if (stack == null) {
            stack = new DispatchTargetStack();
            request.setAttribute(LAST_DISPATCHED_TARGET, stack);
        }
        stack.pushDispatchTarget(target, namedDispatch);
    }

    /**
     * The dispatch path is the value recorded on the dispatch target stack.
     */
    private String getDispatchedTargetPath() {
        return path;
    }

}
