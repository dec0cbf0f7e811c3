package com.fensalor.xml.ws.invocation;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.Security;
import com.fensalor.web.container.ServletInvocation;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;

/**
 * The WebServiceContext injected into endpoints. During a web service call the transport enters
 * the runtime's context of that call and this one hands on to it; otherwise the caller comes from
 * the current invocation: the request of a servlet invocation, else the security subject.
 */
public class WebServiceContextImpl implements WebServiceContext {
    /**
     * Static, so every instance on a thread hands on to the context of that thread's current call.
     */
    private static final ThreadLocal<WebServiceContext> current = new ThreadLocal<WebServiceContext>();

    /**
     * Makes ctx the context of this thread's web service call; returns the one it replaces.
     */
    public static WebServiceContext enter(WebServiceContext ctx) {
        // Calls may nest; the caller must pass the returned value to leave in a finally block.
        WebServiceContext prev = current.get();
        current.set(ctx);
        return prev;
    }

    public static void leave(WebServiceContext prev) {
        // Null removes the entry rather than storing null, so pooled threads keep no value between
        // calls.
        if (prev == null)
            current.remove();
        else
            current.set(prev);
    }

    public MessageContext getMessageContext() {
        WebServiceContext ctx = current.get();
        // A message context exists only during a call, so outside one this throws instead of
        // returning null.
        if (ctx == null)
            throw new IllegalStateException("getMessageContext() called outside a web service request");
        return ctx.getMessageContext();
    }

    public Principal getUserPrincipal() {
        WebServiceContext ctx = current.get();
        if (ctx != null)
            return ctx.getUserPrincipal();
        // Order: context of the call, then the request of a servlet invocation, then the security
        // subject.
        HttpServletRequest request = currentRequest();
        if (request != null)
            return request.getUserPrincipal();
        return Security.getCurrentUser();
    }

    public boolean isUserInRole(String role) {
        WebServiceContext ctx = current.get();
        if (ctx != null)
            return ctx.isUserInRole(role);
        HttpServletRequest request = currentRequest();
        // Without a call or servlet request this is false; unlike getUserPrincipal, the security
        // subject is not asked.
        return request != null && request.isUserInRole(role);
    }

    public EndpointReference getEndpointReference(Element... referenceParameters) {
        return context().getEndpointReference(referenceParameters);
    }

    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters) {
        return context().getEndpointReference(clazz, referenceParameters);
    }

    private static WebServiceContext context() {
        WebServiceContext ctx = current.get();
        if (ctx == null)
            throw new IllegalStateException("no web service request on this thread");
        return ctx;
    }

    private static HttpServletRequest currentRequest() {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof ServletInvocation)
            return ((ServletInvocation) inv).getRequest();
        return null;
    }
}
