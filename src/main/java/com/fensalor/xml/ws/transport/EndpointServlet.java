/*
 * Publishes one endpoint class through the JAX-WS runtime inside a servlet. init loads the class
 * named by an init parameter, builds a WSEndpoint whose invoker is wrapped in ContextInvoker, and
 * registers a ServletAdapter under the URL pattern; service hands each request to that adapter,
 * and destroy disposes the endpoint. The wrapping invoker keeps the runtime's WSWebServiceContext
 * from start and enters it through WebServiceContextImpl around each synchronous call, so an
 * injected WebServiceContextImpl reaches the message context of the call in progress.
 */
package com.fensalor.xml.ws.transport;

import com.fensalor.xml.ws.invocation.WebServiceContextImpl;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.AsyncProviderCallback;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;

import org.xml.sax.EntityResolver;

/**
 * Serves one web service endpoint of a web module through the JAX-WS runtime. The endpoint class
 * and the URL pattern come from the init parameters WebServiceModule sets; GET ?wsdl publishes the
 * generated WSDL and POST carries the SOAP requests.
 */
public class EndpointServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only code in this package can refer to these parameter names.
     */
    static final String ENDPOINT_PARAM = "com.fensalor.xml.ws.endpoint";
    static final String URL_PATTERN_PARAM = "com.fensalor.xml.ws.urlPattern";

    /**
     * Transient because init rebuilds them rather than restoring them with the servlet; both stay
     * null until init succeeds and are null again after destroy.
     */
    private transient WSEndpoint<?> endpoint;
    private transient ServletAdapter adapter;

    @Override
    public void init() throws ServletException {
        String className = getInitParameter(ENDPOINT_PARAM);
        if (className == null)
            throw new ServletException("no " + ENDPOINT_PARAM + " init parameter");
        // Without a pattern the servlet name serves as one: servlet name Hello gives /Hello.
        String pattern = getInitParameter(URL_PATTERN_PARAM);
        if (pattern == null)
            pattern = "/" + getServletName();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The true flag runs the class's static initializers here, so a failure in them ends
            // up in the catch below.
            Class<?> impl = Class.forName(className, true, loader);
            endpoint = create(impl);
            // The adapter ties the endpoint to this servlet's name and pattern; service passes
            // every request to it.
            adapter = new ServletAdapterList(getServletContext()).createAdapter(getServletName(), pattern, endpoint);
        } catch (Exception ex) {
            // Any failure in loading, building or adapting is wrapped with its cause, so the
            // container does not put the servlet into service.
            throw new ServletException("cannot publish web service " + className, ex);
        }
    }

    /**
     * The default instance resolver's invoker is wrapped in ContextInvoker, and the binding comes
     * from the class's own annotations through BindingID.parse; the first true asks the runtime to
     * process handler annotations, and the last marks the transport as synchronous.
     */
    private static <T> WSEndpoint<T> create(Class<T> impl) {
        Invoker invoker = new ContextInvoker(InstanceResolver.createDefault(impl).createInvoker());
        return WSEndpoint.create(impl, true, invoker, null, null, null,
            BindingImpl.create(BindingID.parse(impl)), null, null, (EntityResolver) null, true);
    }

    /**
     * Overriding service instead of doGet and doPost sends every HTTP method to the adapter, which
     * tells the WSDL request apart from SOAP posts.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        adapter.handle(getServletContext(), req, resp);
    }

    @Override
    public void destroy() {
        // The guard covers an init that failed before the endpoint was built; clearing both fields
        // also makes a second destroy do nothing.
        if (endpoint != null) {
            endpoint.dispose();
            endpoint = null;
        }
        adapter = null;
    }

    /**
     * Makes the runtime's context of the call the one WebServiceContextImpl hands on to while the
     * endpoint method runs.
     */
    private static final class ContextInvoker extends Invoker {
        private final Invoker delegate;
        /**
         * Set by start and read by request threads in invoke, so volatile makes the stored context
         * visible to them.
         */
        private volatile WebServiceContext context;

        ContextInvoker(Invoker delegate) {
            this.delegate = delegate;
        }

        @Override
        public void start(WSWebServiceContext wsc, WSEndpoint endpoint) {
            // Stored before delegating, so the context is in place before the first invoke.
            context = wsc;
            delegate.start(wsc, endpoint);
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }

        @Override
        public Object invoke(Packet p, Method m, Object... args) throws InvocationTargetException, IllegalAccessException {
            // enter returns whatever context the thread already had, and the finally block puts it
            // back, so a pooled thread does not keep this endpoint's context after the call, even
            // when the method throws.
            WebServiceContext prev = WebServiceContextImpl.enter(context);
            try {
                return delegate.invoke(p, m, args);
            } finally {
                WebServiceContextImpl.leave(prev);
            }
        }

        @Override
        public <T> T invokeProvider(Packet p, T arg) throws IllegalAccessException, InvocationTargetException {
            // The same enter and leave bracket, for Provider endpoints.
            WebServiceContext prev = WebServiceContextImpl.enter(context);
            try {
                return delegate.invokeProvider(p, arg);
            } finally {
                WebServiceContextImpl.leave(prev);
            }
        }

        @Override
        public <T> void invokeAsyncProvider(Packet p, T arg, AsyncProviderCallback cbak, WebServiceContext ctxt)
            throws IllegalAccessException, InvocationTargetException {
            // Passes straight through without entering a context, so an asynchronous provider sees
            // whatever context the thread already had.
            delegate.invokeAsyncProvider(p, arg, cbak, ctxt);
        }
    }
}
