/*
 * Gives the code it serves its own page scope, held in a private map, and passes every other scope
 * and every page service to the invoking PageContext. Those services are the writer, request,
 * session, includes, body stacking and error handling. Page-scope reads and writes never touch the
 * invoking page's own page scope. findAttribute searches the private map, then the invoking
 * context's request scope, then its session scope only when a session exists, then its application
 * scope.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class JspContextWrapper extends PageContextBase {

	private PageContext invokingContext;
	private Map<String, Object> attributes;
	
	public JspContextWrapper(JspContext jspContext) {
		// Throws ClassCastException unless the given context is a PageContext.
		this.invokingContext = (PageContext)jspContext;
		this.attributes = new HashMap<String, Object>();
	}
	
	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, 
			String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
		// The wrapper is set up only through its constructor; with assertions enabled any call
		// here throws AssertionError, and otherwise it does nothing.
		assert false;
	}
	
	public void setAttribute(String name, Object value) {
		checkNull(name);
		// A null value removes the entry instead of storing null, so getAttribute then returns
		// null.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
	
	public Object getAttribute(String name) {
		checkNull(name);
		return attributes.get(name);
	}
	
	public void removeAttribute(String name) {
		checkNull(name);
		// Without a scope, the name is cleared from the private map and from the invoking
		// context's request and application scopes; session scope is cleared only when getSession
		// returns non-null.
		attributes.remove(name);
		invokingContext.removeAttribute(name, PageContext.REQUEST_SCOPE);
		if (getSession() != null) {
			invokingContext.removeAttribute(name, PageContext.SESSION_SCOPE);
		}
		invokingContext.removeAttribute(name, PageContext.APPLICATION_SCOPE);
	}
	
	public void setAttribute(String name, Object value, int scope) {
		checkNull(name);
		// Page scope maps to the private map, where a null value removes the entry; other scopes
		// go to the invoking context unchanged.
		if (scope == PageContext.PAGE_SCOPE) {
			setAttribute(name, value);
		} else {
			invokingContext.setAttribute(name, value, scope);
		}
	}
		
	public Object getAttribute(String name, int scope) {
		checkNull(name);	
		if (scope == PageContext.PAGE_SCOPE) {
			return attributes.get(name);
		} else {
			return invokingContext.getAttribute(name, scope);
		}
	}

	public Object findAttribute(String name) {
		checkNull(name);
		Object result;
		// Example: if "x" is in both the private map and the request scope, the private value
		// wins, and the invoking page's page scope is never searched.
		if ((result = attributes.get(name)) != null) {
			return result;
		}
	
		if ((result = invokingContext.getAttribute(name, PageContext.REQUEST_SCOPE)) != null) {
			return result;
		}

		if (getSession() != null) {
			if ((result = invokingContext.getAttribute(name, PageContext.SESSION_SCOPE)) != null) {
				return result;
			}
		}
		
		if ((result = invokingContext.getAttribute(name, PageContext.APPLICATION_SCOPE)) != null) {
			return result;
		}

		return null;
	}
	
	public void removeAttribute(String name, int scope) {
		checkNull(name);	
		if (scope == PageContext.PAGE_SCOPE) {
			attributes.remove(name);
		} else {
			invokingContext.removeAttribute(name, scope);
		}
	}

	public int getAttributesScope(String name) {
		checkNull(name);
		// Null values are never stored, so a key in the map means page scope; otherwise the
		// invoking context's answer is returned as it is.
		if (attributes.containsKey(name)) {
			return PAGE_SCOPE;
		}

		return invokingContext.getAttributesScope(name);
	}

	public Enumeration<String> getAttributeNamesInScope(int scope) {
		// The enumeration walks the live HashMap key set, so changing page attributes while
		// iterating can throw ConcurrentModificationException.
		if (scope == PageContext.PAGE_SCOPE) {
			return Collections.enumeration(attributes.keySet());
		} else {
			return invokingContext.getAttributeNamesInScope(scope);
		}
	}
		
	public JspWriter getOut() {
		return invokingContext.getOut();
	}
	
	public HttpSession getSession() {
		return invokingContext.getSession();
	}
	
	public Object getPage() {
		return invokingContext.getPage();
	}

	public ServletRequest getRequest() {
		return invokingContext.getRequest();
	}

	public ServletResponse getResponse() {
		return invokingContext.getResponse();
	}

	public Exception getException() {
		return invokingContext.getException();
	}
		
	public ServletConfig getServletConfig() {
		return invokingContext.getServletConfig();
	}
	
	public ServletContext getServletContext() {
		return invokingContext.getServletContext();
	}
	
	public void forward(String relativeUrlPath) throws ServletException, IOException {
		invokingContext.forward(relativeUrlPath);
	}

	public void include(String relativeUrlPath) throws ServletException, IOException {
		invokingContext.include(relativeUrlPath);
	}
	
	public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
		invokingContext.include(relativeUrlPath, flush);
	}
	
	public BodyContent pushBody() {
		return invokingContext.pushBody();
	}
	
	public JspWriter pushBody(Writer writer) {
		return invokingContext.pushBody(writer);
	}
	
	public JspWriter popBody() {
		return invokingContext.popBody();
	}

	public void handlePageException(Exception e) throws ServletException, IOException {
		invokingContext.handlePageException(e);
	}
	
	public void handlePageException(Throwable t) throws ServletException, IOException {
		invokingContext.handlePageException(t);
	}
	
	private static void checkNull(Object obj) {
		// A null name raises NullPointerException before any map or delegate is touched.
		if (obj == null) {
			throw new NullPointerException();
		}		
	}
}
