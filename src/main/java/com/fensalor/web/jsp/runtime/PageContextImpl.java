/*
 * Holds the per-request state of a JSP page: initialize binds servlet, request, response, session
 * and a buffered page writer, and seeds page scope with the implicit objects, while release resets
 * everything so the instance can be reused. Attribute operations route among four scopes, with
 * page scope kept in a private map and the other three delegated to request, session and servlet
 * context. Forward and include go through container dispatchers. handlePageException rewrites
 * stack frames to JSP source lines, then either dispatches to the error page or rethrows. pushBody
 * and popBody keep a writer stack whose top is always the value of out and of the jspOut
 * attribute.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.util.EmptyEnumerator;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.compiler.Smap;
import com.fensalor.web.jsp.util.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class PageContextImpl extends PageContextBase {
    private Servlet servlet;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServletContext application;
    private String errorPageURL;
    private HttpSession session;
    private JspWriter out;
    /**
     * The single buffered writer owned by this context, set up again on each initialize and
     * released on release. Meanwhile out may point at a nested body writer stacked above it.
     */
    private JspWriterImpl pageOut = new JspWriterImpl();
    private Map<String, Object> attributes = Utils.<String, Object> newMap();
    /**
     * Holds the writers displaced by pushBody; popBody restores them in reverse order.
     */
    private Stack<JspWriter> bodyStack = new Stack<JspWriter>();

    /**
     * Must run before any other method, because most methods dereference request, application or
     * servlet. The page writer is set up first so out and the jspOut attribute refer to a ready
     * writer.
     */
    public void initialize(Servlet servlet, ServletRequest request,
            ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        pageOut.init(response, bufferSize, autoFlush);

        this.servlet = servlet;
        this.request = (HttpServletRequest)request;
        this.response = (HttpServletResponse)response;
        this.application = servlet.getServletConfig().getServletContext();
        this.errorPageURL = errorPageURL;
        // When needsSession is false, session stays null. Session-scope get, set and remove then
        // throw IllegalStateException, while lookups such as findAttribute simply skip the
        // session.
        this.session = needsSession ? this.request.getSession(true) : null;
        this.out = pageOut;

        setAttribute("javax.servlet.jsp.jspPage", servlet);
        setAttribute("javax.servlet.jsp.jspPageContext", this);
        setAttribute("javax.servlet.jsp.jspRequest", request);
        setAttribute("javax.servlet.jsp.jspResponse", response);
        setAttribute("javax.servlet.jsp.jspConfig", getServletConfig());
        setAttribute("javax.servlet.jsp.jspApplication", application);
        if ( session != null )
            setAttribute("javax.servlet.jsp.jspSession", session);
        setAttribute("javax.servlet.jsp.jspOut", out);

        // A throwable on the request marks this page as running as an error page, so it is exposed
        // in page scope. errorData is added only when a status code attribute is also present.
        Throwable exception = JspRuntime.getThrowable(request);
        if(exception != null) {
            setAttribute("javax.servlet.jsp.jspException", exception);
            Object statuscode = request.getAttribute("javax.servlet.error.status_code");
            if (statuscode != null) {
                setAttribute("errorData", getErrorData());
            }
        }
    }

    @Override
    public void release() {
        // An IOException from releasing the buffer is ignored so the remaining reset steps still
        // run.
        try { pageOut.release(false); } catch(IOException ex) {}

        servlet = null;
        request = null;
        response = null;
        application = null;
        errorPageURL = null;
        session = null;
        out = null;
        // The map and stack are cleared rather than replaced, so the same objects serve the next
        // initialize.
        attributes.clear();
        bodyStack.clear();

        // Lets the base class drop its cached EL context and function mapper.
        super.release();
    }

    private static void checkNull(Object obj) {
        if ( obj == null )
            throw new NullPointerException();
    }

    /**
     * A null value removes the entry, so the page map never holds null values; a null name throws
     * NullPointerException.
     */
    @Override
    public void setAttribute(String name, Object value) {
        checkNull(name);
        if ( value == null ) attributes.remove(name);
        else attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        checkNull(name);
        return attributes.get(name);
    }

    /**
     * Without a scope, the name is removed from all four scopes, and from the session only when
     * one exists.
     */
    @Override
    public void removeAttribute(String name) {
        checkNull(name);
        attributes.remove(name);
        request.removeAttribute(name);
        if ( session != null )
            session.removeAttribute(name);
        application.removeAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value, int scope) {
        checkNull(name);
        switch(scope) {
        case PAGE_SCOPE: setAttribute(name, value); break;
        case REQUEST_SCOPE: request.setAttribute(name, value); break;
        case SESSION_SCOPE:
            if ( session == null )
                throw new IllegalStateException("session scope not available");
            session.setAttribute(name, value);
            break;
        case APPLICATION_SCOPE: application.setAttribute(name, value); break;
            default: throw new IllegalArgumentException("illegal scope");
        }
    }

    @Override
    public Object getAttribute(String name, int scope) {
        checkNull(name);
        switch(scope) {
        case PAGE_SCOPE: return getAttribute(name);
        case REQUEST_SCOPE: return request.getAttribute(name);
        case SESSION_SCOPE:
            if ( session == null )
                throw new IllegalStateException("session scope not available");
            return session.getAttribute(name);
        case APPLICATION_SCOPE: return application.getAttribute(name);
        default: throw new IllegalArgumentException("illegal scope");
        }
    }

    /**
     * Searches page, request, session (when present), then application, returning the first
     * non-null value. For example, a name set in both request and application yields the request
     * value.
     */
    @Override
    public Object findAttribute(String name) {
        checkNull(name);
        Object result;
        if ( (result = getAttribute(name)) != null ) return result;
        if ( (result = request.getAttribute(name)) != null ) return result;
        if ( session != null && (result = session.getAttribute(name)) != null )
            return result;
        if ( (result = application.getAttribute(name)) != null ) return result;
        return null;
    }

    @Override
    public void removeAttribute(String name, int scope) {
        checkNull(name);
        switch(scope) {
        case PAGE_SCOPE: attributes.remove(name); break;
        case REQUEST_SCOPE: request.removeAttribute(name); break;
        case SESSION_SCOPE:
            if ( session == null )
                throw new IllegalStateException("session scope not available");
            session.removeAttribute(name);
            break;
        case APPLICATION_SCOPE: application.removeAttribute(name); break;
            default: throw new IllegalArgumentException("illegal scope");
        }
    }

    /**
     * Uses the same search order as findAttribute. The result 0, returned when no scope holds the
     * name, matches none of the four scope constants.
     */
    @Override
    public int getAttributesScope(String name) {
        checkNull(name);
        if ( getAttribute(name) != null ) return PAGE_SCOPE;
        if ( request.getAttribute(name) != null ) return REQUEST_SCOPE;
        if ( session != null && session.getAttribute(name) != null)
            return SESSION_SCOPE;
        if ( application.getAttribute(name) != null ) return APPLICATION_SCOPE;
        return 0;
    }

    /**
     * Unlike the get, set and remove variants, a missing session yields an empty enumeration here
     * instead of an exception.
     */
    @Override
    public Enumeration getAttributeNamesInScope(int scope) {
        switch ( scope ) {
        case PAGE_SCOPE: return Collections.enumeration(attributes.keySet());
        case REQUEST_SCOPE: return request.getAttributeNames();
        case SESSION_SCOPE:
            return session == null ? EmptyEnumerator.EMPTY :
                session.getAttributeNames();
        case APPLICATION_SCOPE: return application.getAttributeNames();
        default: throw new IllegalArgumentException("illegal scope");
        }
    }

    @Override
    public JspWriter getOut() { return out; }

    @Override
    public HttpSession getSession() { return session; }

    @Override
    public Object getPage() { return servlet; }

    @Override
    public ServletRequest getRequest() { return request; }

    @Override
    public ServletResponse getResponse() { return response; }

    /**
     * Throwables that are not Exceptions, such as an Error, are wrapped in a JspException.
     */
    @Override
    public Exception getException() {
        Throwable error = JspRuntime.getThrowable(request);
        return (error instanceof Exception) ? (Exception)error :
                new JspException(error);
    }

    @Override
    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    @Override
    public ServletContext getServletContext() { return application; }

    @Override
    public void forward(String path) throws ServletException, IOException {
        forward(path, 0);
    }

    @Override
    public void include(String path) throws ServletException, IOException {
        include(path, 0, true);
    }

    @Override
    public void include(String path, boolean flush)
            throws ServletException, IOException {
        include(path, 0, flush);
    }

    /**
     * Buffered page output and the buffers of any include wrappers are discarded first, so nothing
     * written so far reaches the forwarded response. If clearing fails, for example after a flush,
     * an IllegalStateException is thrown before dispatching.
     */
    private void forward(String path, int dispatcher)
            throws ServletException, IOException {
        try {
            pageOut.clear();
            clearChainedBuffer();
        } catch(IOException ex) {
            throw new IllegalStateException(ex);
        }
        RequestDispatcher rd = getRequestDispatcher(path, dispatcher);
        rd.forward(request, response);
    }

    /**
     * Walks down through nested IncludedServletResponseWrapper layers and clears each buffer. The
     * response field is moved to each unwrapped HttpServletResponse, so the forward targets the
     * response beneath all include wrappers.
     */
    private void clearChainedBuffer() throws IOException {
        ServletResponse resp = response;
        while ( resp instanceof IncludedServletResponseWrapper ) {
            ((IncludedServletResponseWrapper)resp).clearChainedBuffer();
            resp = ((ServletResponseWrapper)resp).getResponse();
            if ( resp instanceof HttpServletResponse )
                response = (HttpServletResponse)resp;
        }
    }

    /**
     * BodyContent does not allow flushing, so the flush is skipped while a body is pushed. The
     * target writes through a wrapper around the current out, so included output lands wherever
     * the page is currently writing.
     */
    private void include(String path, int dispatcher, boolean flush)
            throws ServletException, IOException {
        if (flush && !(out instanceof BodyContent)) {
            out.flush();
        }
        RequestDispatcher rd = getRequestDispatcher(path, dispatcher);
        ServletResponse responseWrapper =
            new IncludedServletResponseWrapper(response, out);
        rd.include(request, responseWrapper);
    }

    /**
     * Paths starting with "/" resolve against the servlet context; others resolve relative to the
     * request. The container's own overloads receive the dispatcher code, while the plain servlet
     * API fallback ignores it.
     */
    private RequestDispatcher getRequestDispatcher(String path, int dispatcher) {
        if (path.startsWith("/")) {
            if (application instanceof WebContainer)
                return ((WebContainer)application).getRequestDispatcher(path,
                        dispatcher);
            else
                return application.getRequestDispatcher(path);
        } else {
            if (request instanceof Request)
                return ((Request) request)
                        .getRequestDispatcher(path, dispatcher);
            else
                return request.getRequestDispatcher(path);
        }
    }

    public void handlePageException(Exception ex)
            throws ServletException, IOException {
        handlePageException((Throwable) ex);
    }

    @Override
    public void handlePageException(Throwable ex)
            throws ServletException, IOException {
        // A JspException with a cause is unwrapped so the error page and stack rewriting see the
        // underlying exception.
        if ( ex == null ) throw new NullPointerException("Throwable is null");
        if ( ex instanceof JspException && ex.getCause() != null )
            ex = ex.getCause();

        replaceLineInfo(ex);
        // With an error page configured, the standard error request attributes are set, with
        // status 500. If output has already been flushed or committed, a forward is no longer
        // possible, so the error page is included instead; otherwise a forward replaces the
        // buffered output. Both paths pass dispatcher code 8. Without an error page,
        // ServletException, IOException and Error are rethrown as they are, and anything else is
        // wrapped in a ServletException.
        if(errorPageURL != null && errorPageURL.length() != 0) {
            request.setAttribute(PageContext.EXCEPTION, ex);

            request.setAttribute("javax.servlet.error.exception", ex);
            request.setAttribute("javax.servlet.error.exception_type",
                                 ex.getClass());
            request.setAttribute("javax.servlet.error.message",
                                 ex.getMessage());
            request.setAttribute("javax.servlet.error.status_code",
                                 HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            request.setAttribute("javax.servlet.error.request_uri",
                                 Utils.urlDecode(request.getRequestURI()));
            if(pageOut.isFlushed() || response.isCommitted()) {
                include(errorPageURL, 8, true);
            } else {
                forward(errorPageURL, 8);
            }
        } else {
            if ( ex instanceof ServletException )
                throw (ServletException)ex;
            else if ( ex instanceof IOException )
                throw (IOException)ex;
            else if ( ex instanceof Error )
                throw (Error)ex;
            else
                throw new ServletException(ex);
        }
    }

    /**
     * Keys are held weakly so entries disappear once a page class is unloaded. The map is
     * synchronized because it is static and shared by all requests.
     */
    private static Map<Class, Smap> smapCache =
            Collections.synchronizedMap(new WeakHashMap<Class, Smap>());

    /**
     * Only frames of generated classes whose names begin with _jspx or _tagx are rewritten; the
     * recursion then applies the same rewriting to each cause in the chain.
     */
    private void replaceLineInfo(Throwable ex) {
        StackTraceElement[] trace = ex.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            String clname = trace[i].getClassName();
            if (clname.startsWith("_jspx") ||
                clname.startsWith("_tagx")) {
                trace[i] = replaceLineInfo(trace[i]);
            }
        }
        ex.setStackTrace(trace);

        if (ex.getCause() != null)
            replaceLineInfo(ex.getCause());
    }

    /**
     * Reads the SMAP from the class file through the container's class loader and caches it per
     * class. If no class file is found, it retries with the name cut at the last "__": for
     * example, "p._jspx_a__b" retries as "p._jspx_a". If no SMAP, no mapped line or any exception
     * results, the original frame is returned. Otherwise the new frame keeps the class and method
     * names but takes the source file and line from the SMAP.
     */
    private StackTraceElement replaceLineInfo(StackTraceElement elem) {
        WebContainer container = (WebContainer)getServletContext();
        ClassLoader loader = container.getClassLoader();
        try {
            String className = elem.getClassName();
            Class clazz = loader.loadClass(className);
            Smap smap = smapCache.get(clazz);
            if (smap == null) {
                String fileName = className.replace('.', '/').concat(".class");
                InputStream ins = loader.getResourceAsStream(fileName);
                if (ins == null) {
                    int pos = className.lastIndexOf("__");
                    if (pos > 0) {
                        className = className.substring(0, pos);
                        fileName = className.replace('.', '/').concat(".class");
                        ins = loader.getResourceAsStream(fileName);
                    }
                }
                if (ins != null) {
                    smap = Smap.readSmap(ins);
                    if (smap != null)
                        smapCache.put(clazz, smap);
                }
            }
            if (smap == null)
                return elem;
            Location loc = smap.findInputLine(elem.getLineNumber());
            if (loc == null)
                return elem;
            return new StackTraceElement(elem.getClassName(),
                    elem.getMethodName(), loc.getFile(), loc.getLine());
        } catch(Exception ex) {
            return elem;
        }
    }

    @Override
    public BodyContent pushBody() {
        // The new body is built on top of the current writer before it becomes the active one.
        BodyContent body = new BodyContentImpl(out);
        doPushBody(body);
        return body;
    }

    @Override
    public JspWriter pushBody(Writer writer) {
        if ( writer == null ) throw new NullPointerException();
        JspWriter body = new DelegateJspWriter(writer);
        doPushBody(body);
        return body;
    }

    /**
     * The old writer is pushed before out is replaced, and jspOut is republished so page-scope
     * lookups see the active writer.
     */
    private void doPushBody(JspWriter body) {
        bodyStack.push(out);
        out = body;
        setAttribute("javax.servlet.jsp.jspOut", out);
    }

    /**
     * Each pop must match an earlier push; popping an empty stack throws EmptyStackException. The
     * restored writer is also republished as jspOut and returned.
     */
    @Override
    public JspWriter popBody() {
        out = bodyStack.pop();
        setAttribute("javax.servlet.jsp.jspOut", out);
        return out;
    }
}
