/*
 * Implements the servlet request over one connection's HttpProtocol. It reads the request line,
 * headers, body stream and connection data from the protocol when asked, and caches derived values
 * (parameters, cookies, locales, multipart parts, the requested session id) in fields until
 * recycle clears them for the next request. The container fills in the context, servlet name,
 * paths and dispatcher type before the component runs, and a forward or include goes through
 * setRequestURI, preDispatch and postDispatch. The session is looked up at most once per request,
 * and any session id it picks or creates is written back into the protocol's responseSessionId;
 * creating or renaming a session can add a cookie. Async state is kept in asyncStarted,
 * asyncCompleted and a reused AsyncContextImpl.
 */
package com.fensalor.web.container;

import com.fensalor.cdi.help.CDIService;
import com.fensalor.deploy.runtime.MultipartConfig;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.FastHttpDateFormat;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.util.MessageBytes;
import com.fensalor.web.session.Session;
import com.fensalor.web.session.SessionEventOption;
import com.fensalor.web.session.SessionManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The HttpServletRequest of one request on a connection, built on its HttpProtocol and reused
 * for the following requests (recycle).
 */
public class Request implements HttpServletRequest {
    /**
     * The connection's protocol object. Request-line data, headers, the body stream and the paired
     * response all come from it, and some methods write back into it (remoteUser,
     * responseSessionId, response cookies).
     */
    protected final HttpProtocol http;

    /**
     * Null until the container assigns the web application and again after recycle. While it is
     * null, many methods answer null, "" or false instead of failing.
     */
    private WebContainer context;
    private String servletName;
    private String servletPath;
    private String pathInfo;
    /**
     * Starts as REQUEST and is put back to REQUEST by recycle.
     */
    private DispatcherType dispatcherType = DispatcherType.REQUEST;
    // set by a forward or an async dispatch
    private String requestURI;
    private String queryString;
    /**
     * Makes getRequestURI and getQueryString return the two fields above instead of the protocol's
     * request line. Only setRequestURI sets it, so after a dispatch with a null query,
     * getQueryString reports null even if the client sent one.
     */
    private boolean dispatched;

    /**
     * A concurrent map accepts neither null keys nor null values. That is why getAttribute and
     * removeAttribute guard null names, and setAttribute turns a null value into a removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * Created on first use by parameters() and never dropped. recycle calls its recycle method
     * instead, so the same instance serves later requests.
     */
    private RequestParameters parameters;
    private String characterEncoding;
    /**
     * Together with usingInputStream, this enforces that only one of getReader and getInputStream
     * is used. Once the reader exists, usingReader also makes setCharacterEncoding do nothing.
     */
    private boolean usingReader;
    private boolean usingInputStream;
    private BufferedReader reader;
    /**
     * Null means the Cookie headers are not parsed yet; an empty array means they were parsed and
     * held no cookies.
     */
    private Cookie[] cookies;
    private List<Locale> locales;
    private List<Part> parts;

    private String authType;
    private Principal userPrincipal;

    private Session session;
    /**
     * Set only once the manager has actually been asked. Without a manager or a requested id it
     * stays false, so a later call can try the lookup again.
     */
    private boolean sessionLookedUp;
    private String requestedSessionId;
    /**
     * The session cookie name the cached id was computed for. Null, as after recycle, forces the
     * first computation.
     */
    private String requestedSessionIdName;
    private boolean requestedSessionIdFromCookie;
    private boolean requestedSessionIdFromURL;

    /**
     * Public and atomic, so other code can test or flip it directly, besides isAsyncStarted and
     * setAsyncStarted.
     */
    public final AtomicBoolean asyncStarted = new AtomicBoolean();
    private volatile boolean asyncCompleted;
    /**
     * Cleared by disableAsyncSupport; startAsync refuses while it is false. recycle sets it back
     * to true.
     */
    private boolean asyncSupported = true;
    /**
     * Kept after the first startAsync, so a later start on the same request reuses and
     * reinitialises this object.
     */
    private AsyncContextImpl asyncContext;

    public Request(HttpProtocol http) {
        this.http = http;
    }

    /**
     * The container's request behind wrappers; outside an invocation anything else is refused.
     */
    public static Request getRealRequest(ServletRequest req) {
        // Follows getRequest through every wrapper layer, so a wrapper inside another wrapper
        // still reaches the innermost object.
        ServletRequest r = req;
        while (r instanceof ServletRequestWrapper) {
            r = ((ServletRequestWrapper) r).getRequest();
        }
        if (r instanceof Request) {
            return (Request) r;
        }
        // When the innermost object is not a Request, the request of the current servlet
        // invocation is used instead. It must exist and be non-null, or an IllegalStateException
        // is thrown.
        Invocation inv = InvocationContext.currentInvocation();
        if (!(inv instanceof ServletInvocation) || ((ServletInvocation) inv).getRequest() == null) {
            throw new IllegalStateException("Illegal ServletRequest object.");
        }
        return ((ServletInvocation) inv).getRequest();
    }

    public HttpProtocol getHttpProtocol() {
        return http;
    }

    public WebContainer getContext() {
        return context;
    }

    public void setContext(WebContainer context) {
        this.context = context;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public DispatcherType getDispatcherType() {
        return dispatcherType;
    }

    public void setDispatcherType(DispatcherType type) {
        this.dispatcherType = type;
    }

    public String getServletPath() {
        // An unset servlet path is reported as "" rather than null. getRequestDispatcher relies on
        // this when it builds a base for relative paths.
        return servletPath == null ? "" : servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    /** The URI and query string of a forward or async dispatch target. */
    public void setRequestURI(String uri, String query) {
        this.requestURI = uri;
        this.queryString = query;
        // From here until recycle, the client's request line is hidden from getRequestURI and
        // getQueryString.
        this.dispatched = true;
    }

    /** The decoded, normalized request URI; the container moves its start past the context path. */
    public MessageBytes getDecodedRequestURI() {
        return http.decodedURI();
    }

    /** The query string of the request line, as bytes. */
    public MessageBytes getQueryMB() {
        // Calls toBytes on the protocol's query-string object before returning that same object.
        MessageBytes q = http.queryString();
        q.toBytes();
        return q;
    }

    public MessageBytes getContentTypeMB() {
        return http.requestHeaders().getValue("content-type");
    }

    private RequestParameters parameters() {
        // Built on first use with the protocol's response. The same instance is reused after
        // recycle.
        if (parameters == null) {
            parameters = new RequestParameters(this, http.response);
        }
        return parameters;
    }

    /** Makes the query string of a forward or include visible in the parameters. */
    public void preDispatch(String query) {
        parameters().preDispatch(query);
    }

    /**
     * The counterpart of preDispatch, called once the dispatched component has returned.
     */
    public void postDispatch() {
        parameters().postDispatch();
    }

    // ---------------------------------------------------------------- request line and headers

    public String getMethod() {
        return http.method().toString();
    }

    public String getRequestURI() {
        // During a dispatch, the target's URI is returned exactly as set, not the URI from the
        // client's request line.
        return dispatched ? requestURI : http.requestURI().toString();
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        url.append(scheme).append("://").append(getServerName());
        if (port > 0 && !((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443))) {
            url.append(':').append(port);
        }
        return url.append(getRequestURI());
    }

    public String getQueryString() {
        if (dispatched) {
            return queryString;
        }
        MessageBytes q = http.queryString();
        // Only a query string that the protocol marks as null gives null here; anything else is
        // converted to a string.
        return q.isNull() ? null : q.toString();
    }

    public String getContextPath() {
        return context == null ? "" : context.getContextPath();
    }

    public String getPathTranslated() {
        // Maps only the path info to a file path, never the servlet path. The result is null
        // without path info or without a context.
        return (pathInfo == null || context == null) ? null : context.getRealPath(pathInfo);
    }

    public String getProtocol() {
        return http.protocol().toString();
    }

    public String getScheme() {
        return http.scheme().toString();
    }

    public String getServerName() {
        MessageBytes name = http.serverName();
        // When the request carries no server name, the protocol's local name is used instead.
        return name.isNull() ? http.getLocalName() : name.toString();
    }

    public int getServerPort() {
        return http.serverPort;
    }

    public boolean isSecure() {
        // Decided by the scheme name alone, compared case-insensitively.
        return "https".equalsIgnoreCase(getScheme());
    }

    public String getRemoteAddr() {
        return http.getRemoteAddr();
    }

    public String getRemoteHost() {
        String host = http.getRemoteHost();
        // Falls back to the address when no host name is known, so the result is null only if the
        // address is also null.
        return host != null ? host : http.getRemoteAddr();
    }

    public int getRemotePort() {
        return http.getRemotePort();
    }

    public String getLocalName() {
        return http.getLocalName();
    }

    public String getLocalAddr() {
        return http.getLocalAddr();
    }

    public int getLocalPort() {
        return http.getLocalPort();
    }

    public String getHeader(String name) {
        return http.requestHeaders().getHeader(name);
    }

    public Enumeration<String> getHeaders(String name) {
        return http.requestHeaders().values(name);
    }

    public Enumeration<String> getHeaderNames() {
        return http.requestHeaders().names();
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        // A missing header gives -1. A present but non-numeric value makes parseInt throw
        // NumberFormatException instead of giving -1.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public long getDateHeader(String name) {
        String value = getHeader(name);
        if (value == null) {
            return -1L;
        }
        // A parse result of -1 means the value could not be read as a date. The raw value is then
        // thrown as an IllegalArgumentException.
        long date = FastHttpDateFormat.parseDate(value.trim(), null);
        if (date == -1L) {
            throw new IllegalArgumentException(value);
        }
        return date;
    }

    public String getContentType() {
        return getHeader("content-type");
    }

    public long getContentLengthLong() {
        String value = getHeader("content-length");
        try {
            // Both a missing and an unparseable header give -1, the servlet value for an unknown
            // length.
            return value == null ? -1L : Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    public int getContentLength() {
        long len = getContentLengthLong();
        // Lengths beyond int range are reported as -1 here, while getContentLengthLong still gives
        // the real value. For example, 3000000000 becomes -1 here.
        return len > Integer.MAX_VALUE ? -1 : (int) len;
    }

    /**
     * The encoding set by the application, else (unless "fensalor.request.charset.dependonheader"
     * is false) the charset of the Content-Type header.
     */
    public String getCharacterEncoding() {
        if (characterEncoding != null) {
            return characterEncoding;
        }
        return VMOptions.dependOnHeader() ? charsetOf(getContentType()) : null;
    }

    /**
     * The match is found on a lowercased copy but cut from the original string, so the charset
     * keeps its case. Example: text/html; Charset="UTF-8"; x=y leaves "UTF-8"; x=y after the key,
     * is cut at ';' to "UTF-8" in quotes, then loses the quotes to give UTF-8. A bare "charset="
     * gives null.
     */
    static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i = contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String cs = contentType.substring(i + 8);
        int end = cs.indexOf(';');
        cs = (end < 0 ? cs : cs.substring(0, end)).trim();
        if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) {
            cs = cs.substring(1, cs.length() - 1);
        }
        return cs.length() == 0 ? null : cs;
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // Once a reader exists, a new encoding is ignored without an exception, because the reader
        // already decodes with the old one.
        if (usingReader) {
            return;
        }
        try {
            // Charset.isSupported throws IllegalArgumentException for a null or illegal name. Both
            // that case and an unknown name become UnsupportedEncodingException, and the current
            // encoding is left unchanged.
            if (!Charset.isSupported(env)) {
                throw new UnsupportedEncodingException(env);
            }
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedEncodingException(env);
        }
        characterEncoding = env;
    }

    public ServletInputStream getInputStream() throws IOException {
        if (usingReader) {
            throw new IllegalStateException("getReader() has already been called.");
        }
        // Repeated calls are allowed. Once this flag is set, getReader fails for the rest of the
        // request.
        usingInputStream = true;
        return http.getHttpInputStream();
    }

    public BufferedReader getReader() throws IOException {
        if (usingInputStream) {
            throw new IllegalStateException("getInputStream() has already been called.");
        }
        // The reader is built once, with the encoding known at that moment, falling back to
        // ISO-8859-1. If Java does not know the encoding, the InputStreamReader constructor throws
        // before usingReader is set, so getInputStream stays available.
        if (reader == null) {
            String enc = getCharacterEncoding();
            reader = new BufferedReader(new InputStreamReader(http.getHttpInputStream(),
                    enc == null ? "ISO-8859-1" : enc));
        }
        usingReader = true;
        return reader;
    }

    public Cookie[] getCookies() {
        // All Cookie headers are parsed once, in order. Each call returns a clone, so callers
        // cannot change the cache; no cookies gives null.
        if (cookies == null) {
            List<Cookie> list = new ArrayList<Cookie>();
            for (Enumeration<String> e = getHeaders("cookie"); e.hasMoreElements();) {
                parseCookies(e.nextElement(), list);
            }
            cookies = list.toArray(new Cookie[list.size()]);
        }
        return cookies.length == 0 ? null : cookies.clone();
    }

    /** "a=1; b="2"; $Path=/": attributes starting with '$' and invalid names are skipped. */
    static void parseCookies(String header, List<Cookie> list) {
        // Splits on both ';' and ','. A pair without '=' becomes a cookie with an empty value.
        // Quotes are removed only when they sit at both ends of a value of at least two
        // characters, so a lone quote mark stays.
        for (String pair : header.split("[;,]")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (name.length() == 0 || name.startsWith("$")) {
                continue;
            }
            // The Cookie constructor rejects names it treats as invalid or reserved with
            // IllegalArgumentException. Such a pair is dropped without affecting the others.
            try {
                list.add(new Cookie(name, value));
            } catch (IllegalArgumentException ex) {
                // not a valid cookie name
            }
        }
    }

    public Locale getLocale() {
        List<Locale> l = locales();
        // When no usable Accept-Language entry exists, the JVM's default locale stands in, both
        // here and in getLocales.
        return l.isEmpty() ? Locale.getDefault() : l.get(0);
    }

    public Enumeration<Locale> getLocales() {
        List<Locale> l = locales();
        return Collections.enumeration(l.isEmpty() ? Collections.singletonList(Locale.getDefault()) : l);
    }

    /** The Accept-Language locales by descending quality; q=0 ones are left out. */
    private List<Locale> locales() {
        if (locales == null) {
            List<Locale> list = new ArrayList<Locale>();
            List<Double> qs = new ArrayList<Double>();
            for (Enumeration<String> e = getHeaders("accept-language"); e.hasMoreElements();) {
                for (String item : e.nextElement().split(",")) {
                    String[] p = item.trim().split(";");
                    String tag = p[0].trim();
                    double q = 1;
                    for (int i = 1; i < p.length; i++) {
                        String a = p[i].trim();
                        if (a.startsWith("q=")) {
                            try {
                                q = Double.parseDouble(a.substring(2));
                            } catch (NumberFormatException ex) {
                                // An unparseable quality counts as 0, so the entry is dropped by
                                // the check below.
                                q = 0;
                            }
                        }
                    }
                    // Empty tags, the "*" wildcard and qualities of 0 or less are skipped.
                    if (tag.length() == 0 || tag.equals("*") || q <= 0) {
                        continue;
                    }
                    int pos = 0;
                    // Insertion sort: the new entry goes after every entry of equal or higher
                    // quality, so ties keep header order. For "fr;q=0.5, en, de;q=0.8" the list
                    // grows as [fr], then [en, fr], then [en, de, fr].
                    while (pos < qs.size() && qs.get(pos) >= q) {
                        pos++;
                    }
                    qs.add(pos, q);
                    // A tag such as en_US is rewritten to en-US, because forLanguageTag reads only
                    // hyphens as separators.
                    list.add(pos, Locale.forLanguageTag(tag.replace('_', '-')));
                }
            }
            locales = list;
        }
        return locales;
    }

    // ---------------------------------------------------------------- parameters

    public String getParameter(String name) {
        String[] values = parameters().getParameters().get(name);
        // A name that is missing or maps to an empty array gives null; otherwise the first value
        // is returned.
        return values == null || values.length == 0 ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        // The names are copied into a list, so the enumeration does not follow later changes to
        // the parameter map.
        return Collections.enumeration(new ArrayList<String>(parameters().getParameters().keySet()));
    }

    public String[] getParameterValues(String name) {
        return parameters().getParameters().get(name);
    }

    /** Unmodifiable unless "fensalor.http.request.modifiedMap" is set. */
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = parameters().getParameters();
        return VMOptions.isModifiedMap() ? map : Collections.unmodifiableMap(map);
    }

    // ---------------------------------------------------------------- attributes

    public Object getAttribute(String name) {
        // The concurrent map would throw on a null key, so a null name is answered with null here.
        return name == null ? null : attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        // Enumerates a copy of the names taken at the time of the call.
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    public void setAttribute(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Attribute name is null");
        }
        // A null value removes the attribute, because the map cannot hold null. An event fires
        // only if something was removed.
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old = attributes.put(name, value);
        // A new name fires type 0 with the new value, and a replacement fires type 2 with the old
        // value; removal uses type 1 with the removed value. Setting x=A and then x=B fires (0, x,
        // A) and then (2, x, A).
        fireAttributeEvent(old == null ? 0 : 2, name, old == null ? value : old);
    }

    public void removeAttribute(String name) {
        Object old = name == null ? null : attributes.remove(name);
        if (old != null) {
            fireAttributeEvent(1, name, old);
        }
    }

    private void fireAttributeEvent(int type, String name, Object value) {
        // No event is fired without a context or without a broadcaster, for example after recycle.
        EventBroadcaster b = context == null ? null : context.getEventBroadcaster();
        if (b != null) {
            b.fireRequestAttributeEvent(this, type, name, value);
        }
    }

    // ---------------------------------------------------------------- dispatching

    public ServletContext getServletContext() {
        return context;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return getRequestDispatcher(path, 0);
    }

    /** A relative path is taken relative to the current servlet path and path info. */
    public RequestDispatcher getRequestDispatcher(String path, int dispatcher) {
        if (context == null || path == null) {
            return null;
        }
        if (!path.startsWith("/")) {
            // Inside an include, the include attributes hold the included target's servlet path
            // and path info. A relative path is then resolved against those, not this request's
            // own paths.
            String sp = (String) getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
            String pi;
            if (sp != null) {
                pi = (String) getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
            } else {
                sp = getServletPath();
                pi = pathInfo;
            }
            // Example: servlet path /app/a with no path info gives base /app/a and directory
            // /app/, so b.jsp resolves to /app/b.jsp. An empty servlet path gives directory "", so
            // the result is "/b.jsp".
            String base = pi == null ? sp : sp + pi;
            String dir = base.substring(0, base.lastIndexOf('/') + 1);
            // A directory without a leading slash, such as the one from an empty servlet path,
            // gets one, so the context always receives an absolute path.
            path = (dir.startsWith("/") ? dir : "/" + dir) + path;
        }
        return context.getRequestDispatcher(path, dispatcher);
    }

    @Deprecated
    public String getRealPath(String path) {
        return context == null ? null : context.getRealPath(path);
    }

    // ---------------------------------------------------------------- security

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public void setUserPrincipal(Principal principal) {
        this.userPrincipal = principal;
        if (principal != null) // the request ends (and drops it) before the access log line is made
            http.remoteUser = principal.getName();
    }

    public String getRemoteUser() {
        // Derived from the principal, so it follows setUserPrincipal and is cleared together with
        // it on recycle.
        return userPrincipal == null ? null : userPrincipal.getName();
    }

    public boolean isUserInRole(String role) {
        // False without a principal, a role or a context. Otherwise the context checks the role
        // together with this request's servlet name, so that servlet's role references apply.
        if (userPrincipal == null || role == null || context == null) {
            return false;
        }
        return context.checkRoleRefPermission(servletName, role, userPrincipal);
    }

    private ServletInvocation invocation() {
        // The current invocation is reused only when it belongs to this request. Otherwise a new
        // one is built from the context, this request and the protocol's response.
        Invocation inv = InvocationContext.currentInvocation();
        if (inv instanceof ServletInvocation && ((ServletInvocation) inv).getRequest() == this) {
            return (ServletInvocation) inv;
        }
        return new ServletInvocation(context, null, this, http.response);
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        // login and logout below find their invocation the same way, so all three act on this
        // request.
        return invocation().requestAuthenticate(response);
    }

    public void login(String username, String password) throws ServletException {
        invocation().requestLogin(username, password);
    }

    public void logout() throws ServletException {
        invocation().requestLogout();
    }

    // ---------------------------------------------------------------- sessions

    /**
     * The session id sent with the request: the session cookie, else (unless
     * "fensalor.http.sessionIDFromURL.disabled") the ";name=id" path parameter of the URI. A
     * ".route" suffix is dropped when a JVM route is configured.
     */
    public String getRequestedSessionId() {
        // The cached id is kept while the protocol's session cookie name stays the same. A changed
        // name, or the first call after recycle, recomputes the id and resets both source flags.
        String name = http.getSessionCookieName();
        if (!name.equals(requestedSessionIdName)) {
            requestedSessionIdName = name;
            requestedSessionIdFromCookie = requestedSessionIdFromURL = false;
            String id = null;
            Cookie[] cs = getCookies();
            if (cs != null) {
                for (Cookie c : cs) {
                    // The first cookie with this name and a non-empty value wins; session cookies
                    // with empty values are skipped.
                    if (c.getName().equals(name) && c.getValue().length() > 0) {
                        id = c.getValue();
                        requestedSessionIdFromCookie = true;
                        break;
                    }
                }
            }
            if (id == null && !VMOptions.isSessionIdFromURLDisable()) {
                // The URL form is read from the protocol's request URI, not the decoded one.
                id = sessionIdFromURI(http.requestURI().toString(), name);
                requestedSessionIdFromURL = id != null;
            }
            // With a route configured, "abc.n1" becomes "abc". Because the check is indexOf > 0,
            // an id that starts with '.' is kept whole.
            if (id != null && VMOptions.getRouteName() != null && id.indexOf('.') > 0) {
                id = id.substring(0, id.indexOf('.'));
            }
            requestedSessionId = id;
        }
        return requestedSessionId;
    }

    static String sessionIdFromURI(String uri, String name) {
        // Matching is case-insensitive, but the id is cut from the original URI and keeps its
        // case. Example: /app/x;SID=ab12/y with name sid gives ab12, stopping at the '/'. An empty
        // value gives null.
        String key = ";" + name.toLowerCase(Locale.ENGLISH) + "=";
        int i = uri.toLowerCase(Locale.ENGLISH).indexOf(key);
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = start;
        while (end < uri.length() && uri.charAt(end) != ';' && uri.charAt(end) != '/' && uri.charAt(end) != '?') {
            end++;
        }
        return end > start ? uri.substring(start, end) : null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        // getRequestedSessionId runs first so the source flags match the current cookie name.
        return getRequestedSessionId() != null && requestedSessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        return getRequestedSessionId() != null && requestedSessionIdFromURL;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        String id = getRequestedSessionId();
        // Only true when a session was found and is still valid, and its id equals the requested
        // one. A session created during this request under a different id does not count.
        if (id == null || context == null) {
            return false;
        }
        lookupRequestedSession();
        return session != null && session.isValid() && id.equals(session.getId());
    }

    /**
     * Looks the requested session up once per request; it is accessed until the request ends.
     */
    private void lookupRequestedSession() {
        if (sessionLookedUp || context == null) {
            return;
        }
        SessionManager manager = context.getSessionManager();
        String id = getRequestedSessionId();
        if (manager == null || id == null) {
            return;
        }
        sessionLookedUp = true;
        // A found session is held and its id stored in the protocol's responseSessionId. On a
        // miss, session stays null and the manager is not asked again during this request.
        Session s = manager.getSession(id);
        if (s != null) {
            session = s;
            http.responseSessionId = s.getId();
        }
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        if (context == null) {
            return null;
        }
        // A held session that belongs to another context, reached by a cross-context dispatch, is
        // not returned directly. The current context's manager is asked for the same id instead.
        if (session != null && session.getServletContext() != context) {
            return crossContextSession(create);
        }
        // An invalidated session is dropped. The lookup has usually already run, so it is not
        // repeated, and create alone decides whether a new session is made.
        if (session != null && !session.isValid()) {
            session = null;
        }
        if (session == null && !sessionLookedUp) {
            // isRequestedSessionIdValid runs the lookup itself when an id and a context exist. The
            // direct call after it then returns at once.
            isRequestedSessionIdValid();
            lookupRequestedSession();
        }
        if (session == null && create) {
            // createSession gives null when the context has no manager, so getSession(true) can
            // still return null.
            session = createSession(context);
        }
        return session;
    }

    /** A session of another context reached by a cross-context dispatch; it is not kept. */
    private HttpSession crossContextSession(boolean create) {
        SessionManager manager = context.getSessionManager();
        if (manager == null) {
            return null;
        }
        // The result is not stored in session, so every call repeats the lookup, and a newly
        // created session is not kept either.
        Session s = manager.getSession(session.getId());
        if (s == null && create) {
            s = createSession(context);
        }
        return s;
    }

    private Session createSession(WebContainer ctx) {
        SessionManager manager = ctx.getSessionManager();
        if (manager == null) {
            return null;
        }
        // Cookies are used only when the COOKIE tracking mode is on and the VM option does not
        // disable them. A null option counts as enabled.
        boolean cookie = ctx.getEffectiveSessionTrackingModes().contains(SessionTrackingMode.COOKIE)
                && !Boolean.TRUE.equals(VMOptions.isDisabledCookie());
        // A Set-Cookie header can no longer be added once the response is prepared, so the session
        // is refused before it is created. Without cookie tracking this check is skipped.
        if (cookie && http.isResponsePrepared()) {
            throw new IllegalStateException("Cannot create a session after the response has been committed");
        }
        Session s = manager.createSession(null);
        // The new session is marked accessed, and its id is stored in the protocol's
        // responseSessionId before any cookie is added.
        s.access();
        http.responseSessionId = s.getId();
        if (cookie) {
            addSessionCookie(ctx, s.getId());
        }
        return s;
    }

    /**
     * The session cookie: path from the cookie config, else the context path (or "/" when
     * "cookie.useContextRoot" is false); the JVM route is appended to the id.
     */
    private void addSessionCookie(WebContainer ctx, String id) {
        javax.servlet.SessionCookieConfig config = ctx.getSessionCookieConfig();
        String route = VMOptions.getRouteName();
        // With id abc and route n1 the cookie value is abc.n1, the suffix that
        // getRequestedSessionId strips again.
        Cookie cookie = new Cookie(http.getSessionCookieName(), route == null ? id : id + "." + route);
        String path = config.getPath();
        if (path == null) {
            path = VMOptions.useContextRoot() ? ctx.getContextPath() : "/";
        }
        // An empty path, such as the root context's empty context path, becomes "/".
        cookie.setPath(path == null || path.length() == 0 ? "/" : path);
        if (config.getDomain() != null) {
            cookie.setDomain(config.getDomain());
        }
        if (config.getComment() != null) {
            cookie.setComment(config.getComment());
        }
        cookie.setHttpOnly(config.isHttpOnly());
        cookie.setSecure(config.isSecure());
        cookie.setMaxAge(config.getMaxAge());
        http.addResponseCookie(cookie);
    }

    public String changeSessionId() {
        HttpSession hs = getSession(false);
        // A null session, or an object that is not a Session, is refused with
        // IllegalStateException.
        if (!(hs instanceof Session)) {
            throw new IllegalStateException("No session is associated with the request");
        }
        Session s = (Session) hs;
        String oldId = s.getId();
        // The manager comes from the session's own context, not from this request's context.
        SessionManager manager = ((WebContainer) s.getServletContext()).getSessionManager();
        // Only when the manager reports a change does the code fire the ID-changed event (new id,
        // then old id), update the protocol's session id and, under cookie tracking, add a
        // replacement cookie. Otherwise the unchanged id is returned.
        if (manager.changeSessionId(s)) {
            s.fireIDChangedEvent(s.getId(), oldId, new SessionEventOption(true, true, true));
            http.responseSessionId = s.getId();
            WebContainer ctx = (WebContainer) s.getServletContext();
            if (ctx.getEffectiveSessionTrackingModes().contains(SessionTrackingMode.COOKIE)
                    && !Boolean.TRUE.equals(VMOptions.isDisabledCookie())) {
                addSessionCookie(ctx, s.getId());
            }
        }
        return s.getId();
    }

    // ---------------------------------------------------------------- async and upgrade

    public AsyncContext startAsync() {
        // Uses this request and the protocol's response, and passes true to mark the zero-argument
        // form; the two-argument form passes false.
        return startAsync(this, http.response, true);
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        return startAsync(request, response, false);
    }

    private AsyncContext startAsync(ServletRequest request, ServletResponse response, boolean zeroArg) {
        // Refused when any filter or servlet of the chain disabled async. It is also refused while
        // started or after completion, so a second start needs both flags cleared first.
        if (!asyncSupported) {
            throw new IllegalStateException("The servlet or a filter of this request does not support asynchronous operation");
        }
        if (asyncStarted.get() || asyncCompleted) {
            throw new IllegalStateException("Asynchronous processing has already been started or completed");
        }
        // The first start creates the context. A later start reinitialises the same object with
        // the new pair, fires onStartAsync to its current listeners and then clears them, so
        // listeners must register again for the new cycle.
        if (asyncContext == null) {
            asyncContext = new AsyncContextImpl(request, response, zeroArg);
        } else {
            asyncContext.init(request, response, zeroArg);
            asyncContext.fireOnStartAsync();
            asyncContext.clearListeners();
        }
        // Set only after the context is ready, so getAsyncContext never finds the started flag
        // without a context.
        asyncStarted.set(true);
        return asyncContext;
    }

    public boolean isAsyncStarted() {
        return asyncStarted.get();
    }

    public void setAsyncStarted(boolean started) {
        asyncStarted.set(started);
    }

    public boolean isAsyncCompleted() {
        return asyncCompleted;
    }

    public void setAsyncCompleted(boolean completed) {
        asyncCompleted = completed;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void disableAsyncSupport() {
        asyncSupported = false;
    }

    public AsyncContext getAsyncContext() {
        // Only available while started; getAsyncContextAnyway skips this check.
        if (!isAsyncStarted()) {
            throw new IllegalStateException("Asynchronous processing has not been started");
        }
        return asyncContext;
    }

    /** The async context of the request, or null, whatever its state. */
    public AsyncContext getAsyncContextAnyway() {
        return asyncContext;
    }

    /**
     * The handler takes over the connection once the (101) response head is sent.
     */
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        T handler;
        try {
            // Under CDI the handler is created as a managed bean of the web module; otherwise it
            // is built with its no-argument constructor and resources are injected into it. Any
            // failure, including a missing constructor, becomes a ServletException naming the
            // class.
            if (context.getWebModule().getApplication().isSupportCDI()) {
                handler = CDIService.createManagedBean(context.getWebModule(), handlerClass).getInstance();
            } else {
                handler = handlerClass.newInstance();
                context.getEnvContext().injectResources(handler, context);
            }
        } catch (Exception ex) {
            throw new ServletException("Cannot create upgrade handler " + handlerClass.getName(), ex);
        }
        // The connection keeps the handler and the application's class loader. The 101 status and
        // the Connection: Upgrade header are only set on the response here.
        Connection con = http.getConnection();
        con.setHttpUpgradeHandler(handler);
        con.setApplicationClassLoader(context.getClassLoader());
        http.response.setStatus(HttpServletResponse.SC_SWITCHING_PROTOCOLS);
        http.response.setHeader("Connection", "Upgrade");
        return handler;
    }

    // ---------------------------------------------------------------- multipart

    public Collection<Part> getParts() throws IOException, ServletException {
        // Parsed once, and later calls return the same list. A failure leaves parts null, so the
        // next call parses again.
        if (parts == null) {
            parts = parseParts();
        }
        return parts;
    }

    public Part getPart(String name) throws IOException, ServletException {
        // Returns the first part whose name matches exactly, case included, or null.
        for (Part p : getParts()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Reads a multipart/form-data body into memory, within the limits of the servlet's
     * multipart-config.
     */
    private List<Part> parseParts() throws IOException, ServletException {
        String type = getContentType();
        // Both checks throw before getInputStream is called, so a non-multipart request or a
        // servlet without multipart-config leaves the body unread.
        if (type == null || !type.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data")) {
            throw new ServletException("The request is not multipart/form-data");
        }
        ServletModel model = context == null || servletName == null ? null : context.getWebModule().getServlet(servletName);
        MultipartConfig config = model == null ? null : model.getMultipartConfig();
        if (config == null) {
            throw new IllegalStateException("No multipart-config for servlet " + servletName);
        }
        int b = type.toLowerCase(Locale.ENGLISH).indexOf("boundary=");
        if (b < 0) {
            throw new ServletException("No multipart boundary");
        }
        // The offset is found in a lowercased copy but cut from the original, keeping the
        // boundary's case. Example: boundary="xyz"; charset=x gives "xyz" in quotes after
        // splitting at ';', and then xyz once quotes are removed.
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        // A null limit becomes -1. Any limit of 0 or below disables the matching check below.
        long maxRequest = config.getMaxRequestSize() == null ? -1 : config.getMaxRequestSize();
        long maxFile = config.getMaxFileSize() == null ? -1 : config.getMaxFileSize();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = getInputStream();
        byte[] buf = new byte[8192];
        // The whole body is buffered in memory. The request limit is checked after each chunk, so
        // reading stops at the first chunk that crosses it, and getReader can no longer be used.
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
            if (maxRequest > 0 && body.size() > maxRequest) {
                throw new IllegalStateException("Multipart request larger than " + maxRequest);
            }
        }
        byte[] data = body.toByteArray();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> list = new ArrayList<Part>();
        // The expected layout is '--boundary', CRLF, header lines, a blank line, the content, then
        // CRLF '--boundary' before the next part, ending with '--boundary--'.
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // A delimiter followed by '--' is the closing one and ends the scan.
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            // A missing header end, a missing next delimiter, or a header end after the next
            // delimiter ends the scan. The parts found so far are returned without an error.
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            PartImpl part = new PartImpl(config.getLocation());
            // Header lines are decoded as UTF-8. Lines whose colon is missing or comes first are
            // ignored, and header order is kept.
            for (String line : new String(data, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            // The content runs from after the blank line up to the CRLF before the next delimiter.
            // Example: headEnd 40 and next 50 give 6 bytes, copied from positions 44 to 49.
            part.content = new byte[next - headEnd - 4];
            System.arraycopy(data, headEnd + 4, part.content, 0, part.content.length);
            // The file limit applies to every part, plain form fields included.
            if (maxFile > 0 && part.content.length > maxFile) {
                throw new IllegalStateException("Multipart file larger than " + maxFile);
            }
            // Parts without a name in Content-Disposition are parsed but not returned.
            if (part.getName() != null) {
                list.add(part);
            }
            // next points at the CRLF before the delimiter, so adding 2 lands on '--boundary' for
            // the next round.
            pos = next + 2;
        }
        return list;
    }

    /**
     * Brute-force search starting at from. It gives -1 when the pattern does not occur or no
     * longer fits in the remaining bytes.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A part held entirely in memory. It is an inner class so that write can reach the request's
     * context for the temporary directory.
     */
    private final class PartImpl implements Part {
        /**
         * Name and value pairs in arrival order; names keep their case, and lookups ignore it.
         */
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] content;
        private final String location;

        PartImpl(String location) {
            this.location = location;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        public String getContentType() {
            return getHeader("content-type");
        }

        /**
         * The prefix test includes '=', so key "name" does not match filename=. For form-data;
         * name="f"; filename="a.txt", key name gives f and key filename gives a.txt. Quotes are
         * removed anywhere in the value.
         */
        private String disposition(String key) {
            String d = getHeader("content-disposition");
            if (d == null) {
                return null;
            }
            for (String p : d.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        public String getName() {
            return disposition("name");
        }

        public String getSubmittedFileName() {
            return disposition("filename");
        }

        public long getSize() {
            return content.length;
        }

        /** A relative name is taken relative to the multipart-config location (or the temp dir). */
        public void write(String fileName) throws IOException {
            File f = new File(fileName);
            if (!f.isAbsolute()) {
                f = new File(location == null || location.length() == 0 ? context.getTempDir() : new File(location), fileName);
            }
            // FileOutputStream replaces an existing file. The stream is closed even when the write
            // fails.
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        }

        public void delete() {
            // Only drops the bytes held in memory, after which getSize gives 0; a file written
            // earlier by write is left in place.
            content = new byte[0];
        }

        public String getHeader(String name) {
            for (String[] h : headers) {
                // Case-insensitive; the first matching header in arrival order wins.
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        public Collection<String> getHeaders(String name) {
            List<String> values = new ArrayList<String>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    values.add(h[1]);
                }
            }
            return values;
        }

        public Collection<String> getHeaderNames() {
            List<String> names = new ArrayList<String>();
            for (String[] h : headers) {
                names.add(h[0]);
            }
            return names;
        }
    }

    // ---------------------------------------------------------------- recycling

    /**
     * Ends the request's use of its session (an upgraded connection closing).
     */
    public void release() {
        // The field is cleared before access is ended, so a second release or a later recycle does
        // nothing more to the session.
        Session s = session;
        session = null;
        if (s != null) {
            try {
                // Access is ended only on a still-valid session. A runtime failure is logged when
                // a context exists and otherwise dropped, so it never leaves release.
                if (s.isValid()) {
                    s.endAccess();
                }
            } catch (RuntimeException ex) {
                if (context != null) {
                    context.getLogger().warning("End of session access failed: " + ex);
                }
            }
        }
    }

    /**
     * Ends the request: the session's access ends, and all per-request state is cleared.
     */
    public void recycle() {
        // release runs first, while context is still set, so a failure there can still be logged.
        release();
        sessionLookedUp = false;
        requestedSessionId = requestedSessionIdName = null;
        requestedSessionIdFromCookie = requestedSessionIdFromURL = false;
        attributes.clear();
        context = null;
        servletName = servletPath = pathInfo = null;
        dispatcherType = DispatcherType.REQUEST;
        requestURI = queryString = null;
        dispatched = false;
        // The parameters object is kept and recycled for the next request rather than replaced.
        if (parameters != null) {
            parameters.recycle();
        }
        characterEncoding = null;
        usingReader = usingInputStream = false;
        reader = null;
        cookies = null;
        locales = null;
        parts = null;
        authType = null;
        userPrincipal = null;
        // The async flags, support and context go back to their starting values, so the next
        // request on the connection can start async again.
        asyncStarted.set(false);
        asyncCompleted = false;
        asyncSupported = true;
        asyncContext = null;
    }
}
