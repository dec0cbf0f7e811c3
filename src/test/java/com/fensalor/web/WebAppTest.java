/*
 * Deploys three web applications once for the class and sends real requests to them through the
 * helpers of WebTestBase. shop carries the echo, dispatch, session, async, error and built-in
 * servlets, the Mark filters, the product's filters and FORM login. basic uses BASIC login and a
 * role link. jaspic is authenticated by the HeaderAuth provider registered before its deploy. The
 * tests share these deployments, and some change them (files added to shop, jaspic undeployed and
 * deployed again), while inIoModes swaps the shared port field and the I/O type property for new
 * TCP or AJP13 endpoints and restores both. acp instead starts an ACP endpoint and reaches it
 * through a connector pool on that same shared port.
 */
package com.fensalor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.StuckTracerService;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpConnectionManager;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.http.acp.ACPConnector;
import com.fensalor.web.http.acp.ACPConnectorHandler;
import com.fensalor.web.http.acp.ACPConnectorPool;
import com.fensalor.web.http.acp.ACPEndpoint;
import com.fensalor.web.http.ajp.AJPEndpoint;
import com.fensalor.web.http.tcp.TCPEndpoint;
import com.fensalor.web.servlet.CGIServlet;
import com.fensalor.web.servlet.ClassPathServlet;
import com.fensalor.web.servlet.FileServlet;
import com.fensalor.web.servlet.ImagemapServlet;
import com.fensalor.web.servlet.InvokerServlet;
import com.fensalor.web.servlet.SSIServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnMessage;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.ServerEndpoint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A web application (exploded WAR "shop", FORM login) and a second one ("basic", BASIC login),
 * both deployed through the J2EEDeployer, served over the Muxer's HTTP hand-off, and over TCP,
 * AJP13 and ACP endpoints of the web service.
 */
public class WebAppTest extends WebTestBase {

    /** Echoes the method, the filters' marks, the path info and (for POST) the body. */
    public static class Echo extends HttpServlet {
        /**
         * The servlet path stays /echo after a forward but is /dispatch inside an include, because
         * an included request keeps the caller's path. A POST body is read byte by byte until -1,
         * each byte taken as one char.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            StringBuilder sb = new StringBuilder(req.getMethod()).append(" chain=").append(req.getAttribute("chain"))
                .append(" path=").append(req.getServletPath());
            if ("POST".equals(req.getMethod())) {
                InputStream in = req.getInputStream();
                sb.append(" body=");
                for (int c; (c = in.read()) >= 0;)
                    sb.append((char) c);
            }
            resp.getWriter().print(sb);
        }
    }

    /** Marks the request with its filter-name. */
    public static class Mark implements Filter {
        private String name;

        public void init(FilterConfig config) {
            name = config.getFilterName();
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
            // Appends its own name, so the chain attribute lists the filters in the order they
            // ran: f1 alone, then f1,f2.
            Object old = req.getAttribute("chain");
            req.setAttribute("chain", old == null ? name : old + "," + name);
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /** /dispatch?forward or ?include: hands the request to /echo. */
    public static class Dispatch extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            resp.setContentType("text/plain");
            // The text "lost" goes into the uncommitted buffer, which a forward clears, so only
            // the echo reaches the client; an include instead keeps the brackets around the echo's
            // output.
            if ("forward".equals(req.getQueryString())) {
                resp.getWriter().print("lost");
                req.getRequestDispatcher("/echo").forward(req, resp);
            } else {
                resp.getWriter().print("[");
                req.getRequestDispatcher("/echo").include(req, resp);
                resp.getWriter().print("]");
            }
        }
    }

    /** /session?set=v[&ttl=seconds], ?get, ?invalidate. */
    public static class Session extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            String set = req.getParameter("set");
            // getSession(false) on a read, so a request without set never creates a session. The
            // reply is "none" without a session, "set" when storing, or else the stored value.
            // Invalidation comes after the read, so ?invalidate still reports the old value once.
            HttpSession s = req.getSession(set != null);
            if (set != null)
                s.setAttribute("v", set);
            if (req.getParameter("ttl") != null)
                s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("ttl")));
            Object v = s == null ? "none" : set != null ? "set" : s.getAttribute("v");
            if (s != null && req.getParameter("invalidate") != null)
                s.invalidate();
            resp.getWriter().print(v);
        }
    }

    /** Completes from another thread. */
    public static class Async extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // ctx.start runs the lambda on a container thread and printing its name shows where it
            // ran; complete ends the response, and IOException is rethrown unchecked because the
            // lambda cannot declare it.
            AsyncContext ctx = req.startAsync();
            ctx.start(() -> {
                try {
                    ctx.getResponse().setContentType("text/plain");
                    ctx.getResponse().getWriter().print("async " + Thread.currentThread().getName());
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
                ctx.complete();
            });
        }
    }

    public static class Boom extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // The error-page entry for IllegalStateException sends this to /error, and the client
            // sees status 500.
            throw new IllegalStateException("boom");
        }
    }

    public static class ErrorPage extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            // The container fills both error attributes before calling the error page, giving
            // "boom" and /shop/boom.
            resp.getWriter().print("error page: " + req.getAttribute("javax.servlet.error.message") + " from "
                                   + req.getAttribute("javax.servlet.error.request_uri"));
        }
    }

    public static class Secret extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            // getRemoteUser is null and the role check false when the request was not
            // authenticated.
            resp.getWriter().print("secret for " + req.getRemoteUser() + " " + req.isUserInRole("manager"));
        }
    }

    /** Reads a file of WEB-INF through the servlet context, as applications read their settings. */
    public static class Settings extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            // Files under WEB-INF are readable by the application here but are not served to
            // clients, as staticSpeedupWritesOnlyPublicFilesDirectly checks.
            InputStream in = getServletContext().getResourceAsStream("/WEB-INF/settings.txt");
            for (int c; (c = in.read()) >= 0;)
                resp.getWriter().write(c);
        }
    }

    /** A JASPIC provider whose one server auth context takes the caller from the X-User header. */
    public static class HeaderAuth implements AuthConfigProvider, ServerAuthConfig, ServerAuthContext {
        /**
         * Saved in getServerAuthConfig and used by validateRequest, so the config must be fetched
         * before a request is validated.
         */
        private CallbackHandler handler;

        public ClientAuthConfig getClientAuthConfig(String layer, String appContext, CallbackHandler h) {
            return null;
        }

        public ServerAuthConfig getServerAuthConfig(String layer, String appContext, CallbackHandler h) {
            handler = h;
            return this;
        }

        public void refresh() {
        }

        /**
         * One object is provider, config and context, so any context ID and properties lead to the
         * same validateRequest.
         */
        public ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject, Map properties) {
            return this;
        }

        public String getMessageLayer() {
            return "HttpServlet";
        }

        public String getAppContext() {
            return null;
        }

        public String getAuthContextID(MessageInfo messageInfo) {
            return "header";
        }

        public boolean isProtected() {
            return false;
        }

        public AuthStatus validateRequest(MessageInfo messageInfo, Subject client, Subject service)
            throws AuthException {
            // Without the header the provider reports failure; the unprotected /who page is still
            // expected to run with no user, giving "secret for null false".
            String user = ((HttpServletRequest) messageInfo.getRequestMessage()).getHeader("X-User");
            if (user == null)
                return AuthStatus.SEND_FAILURE;
            try {
                // The callback sets the caller principal on the client subject; a handler failure
                // becomes an AuthException carrying its text.
                handler.handle(new Callback[] { new CallerPrincipalCallback(client, user) });
            } catch (Exception ex) {
                throw new AuthException(ex.toString());
            }
            return AuthStatus.SUCCESS;
        }

        public AuthStatus secureResponse(MessageInfo messageInfo, Subject service) {
            return AuthStatus.SEND_SUCCESS;
        }

        public void cleanSubject(MessageInfo messageInfo, Subject subject) {
        }
    }

    /** Names the subject of the client certificate the request carries. */
    public static class Cert extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // SSLProxyFilter fills this attribute from the request header; the first certificate
            // is the client's, and its subject prints as CN=client.
            X509Certificate[] certs = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
            resp.getWriter().print(certs == null ? "none" : certs[0].getSubjectX500Principal().getName());
        }
    }

    /** A client certificate as a front end's SSL proxy forwards it: the PEM lines joined by spaces. */
    static final String CLIENT_CERT = "-----BEGIN CERTIFICATE----- "
        + "MIIBOjCB4aADAgECAggnoQW1zBUmGDAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZj "
        + "bGllbnQwIBcNMjYxMjEyMTYyNTI1WhgPMjEyNjExMTgxNjI1MjVaMBExDzANBgNV "
        + "BAMTBmNsaWVudDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIKB9S6IxtEBV8Y0 "
        + "k47anyMyC9O7FxVgWC+Mci3Yj/emAKUpLa52CWun3YPt0WtLfYhyH+fLtDfvt+kh "
        + "7o4pKNSjITAfMB0GA1UdDgQWBBTRxNhHhjgPHnDTeW6WJHOMl3vNAjAKBggqhkjO "
        + "PQQDAgNIADBFAiAtt3XvgiLkZ/jm7lVY+ZX/XEjNgvE+VHH0Ib646GBsxAIhANvq "
        + "GWqO6IHYF+hsp8W5oWreJGDQDKkdmiVbceCPd6Kn -----END CERTIFICATE-----";

    /**
     * Echoes text messages; its class file is put in WEB-INF/classes, where the container finds it
     * (no "+" on strings: the annotation scan's ASM 3 cannot read invokedynamic constants).
     */
    @ServerEndpoint("/ws")
    public static class WsEcho {
        @OnMessage
        public String echo(String message) {
            return "echo ".concat(message);
        }
    }

    /**
     * Builds a servlet element and its mapping; extra goes inside the servlet element after the
     * class, for async-supported, init-params or a security-role-ref.
     */
    static String servlet(String name, Class<?> c, String pattern, String extra) {
        return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + c.getName()
            + "</servlet-class>" + extra + "</servlet>\n<servlet-mapping><servlet-name>" + name
            + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>\n";
    }

    static String param(String name, String value) {
        return "<init-param><param-name>" + name + "</param-name><param-value>" + value
            + "</param-value></init-param>";
    }

    /**
     * Every Mark filter supports async, because startAsync in the async servlet fails if any
     * filter in its chain does not. Mapping only REQUEST and FORWARD keeps the filters out of
     * includes.
     */
    static String filter(String name, String pattern) {
        return "<filter><filter-name>" + name + "</filter-name><filter-class>" + Mark.class.getName()
            + "</filter-class><async-supported>true</async-supported></filter>\n<filter-mapping><filter-name>" + name
            + "</filter-name><url-pattern>" + pattern + "</url-pattern><dispatcher>REQUEST</dispatcher>"
            + "<dispatcher>FORWARD</dispatcher></filter-mapping>\n";
    }

    /** The product's filter, by class name, with one init-param. */
    static String productFilter(String cls, String pattern, String param, String value) {
        // The class name is also used as the filter name, so each product filter can be declared
        // once.
        return "<filter><filter-name>" + cls + "</filter-name><filter-class>" + cls + "</filter-class><init-param>"
            + "<param-name>" + param + "</param-name><param-value>" + value + "</param-value></init-param></filter>\n"
            + "<filter-mapping><filter-name>" + cls + "</filter-name><url-pattern>" + pattern + "</url-pattern>"
            + "</filter-mapping>\n";
    }

    static String secured(String authMethod, String loginConfig) {
        return "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
            + "<url-pattern>/secure/*</url-pattern></web-resource-collection><auth-constraint><role-name>manager"
            + "</role-name></auth-constraint></security-constraint>\n<login-config><auth-method>" + authMethod
            + "</auth-method><realm-name>default</realm-name>" + loginConfig + "</login-config>\n"
            + "<security-role><role-name>manager</role-name></security-role>\n";
    }

    /** An exploded WAR with the web.xml body and the role manager mapped to admin. */
    static File war(String name, String webXml) throws IOException {
        // Written under the shared temporary root, and the directory itself is returned and
        // deployed as an exploded WAR.
        File dir = new File(tmp.getRoot(), "apps/" + name);
        write(new File(dir, "WEB-INF/web.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns="
              + "\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">\n" + webXml + "</web-app>\n");
        write(new File(dir, "META-INF/fensalor-application.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
              + "<fensalor-application><security-role><role-name>manager</role-name><principal>admin</principal>"
              + "</security-role></fensalor-application>\n");
        return dir;
    }

    @BeforeClass
    public static void deployApps() throws Exception {
        // The stuck tracer gets a LongThreadTime of 500; slowRequestIsFoundByTheStuckTracer relies
        // on it, asking for long threads 1500 ms into a three-second request.
        boot("shop,basic,jaspic,/", SESSIONS + "<SERVICE CLASS=\"com.fensalor.util.StuckTracerService\"><ATTRIBUTE NAME="
             + "\"LongThreadTime\" VALUE=\"500\"/><ATTRIBUTE NAME=\"LongThreadCheckInterval\" VALUE=\"60000\"/></SERVICE>\n");
        File shop = war("shop", servlet("echo", Echo.class, "/echo", "")
                        + filter("f1", "/echo") + filter("f2", "/*")
                        + servlet("dispatch", Dispatch.class, "/dispatch", "")
                        + servlet("session", Session.class, "/session", "")
                        + servlet("async", Async.class, "/async", "<async-supported>true</async-supported>")
                        + servlet("boom", Boom.class, "/boom", "")
                        + servlet("error", ErrorPage.class, "/error", "")
                        + servlet("secret", Secret.class, "/secure/page", "")
                        + servlet("cert", Cert.class, "/cert", "")
                        + productFilter("com.fensalor.util.filters.AttackFilter", "/echo", "enableAttackFilter", "true")
                        + productFilter("com.fensalor.ssl.proxy.SSLProxyFilter", "/cert", "certificate_header_name",
                                        "SSL_CLIENT_CERT")
                        + productFilter("com.fensalor.util.filters.AttackFilter2", "/files/*", "enableAttackFilter",
                                        "true")
                        + servlet("rotate", Session.class, "/rotate", "")
                        + productFilter("com.fensalor.util.filters.SessionCustomizeFilter", "/rotate", "checkRefer",
                                        "false")
                        + servlet("files", FileServlet.class, "/files/*", "")
                        + servlet("ssi", SSIServlet.class, "*.shtml", "")
                        + servlet("cgi", CGIServlet.class, "/cgi-bin/*", param("command", "/bin/sh $1"))
                        + servlet("imagemap", ImagemapServlet.class, "*.map", "")
                        + servlet("invoker", InvokerServlet.class, "/servlet/*", "")
                        + servlet("classpath", ClassPathServlet.class, "/cp/*",
                                  param("classpath", new File(tmp.getRoot(), "apps/shop").getPath()))
                        + "<error-page><exception-type>java.lang.IllegalStateException</exception-type>"
                        + "<location>/error</location></error-page>\n"
                        + secured("FORM", "<form-login-config><form-login-page>/login.html</form-login-page>"
                                  + "<form-error-page>/failed.html</form-error-page></form-login-config>"));
        write(new File(shop, "hello.txt"), "static hello\n");
        write(new File(shop, "files/a.txt"), "a");
        write(new File(shop, "page.shtml"), "<p><!--#include virtual=\"/hello.txt\" --></p>");
        write(new File(shop, "cgi-bin/hi.sh"), "echo Content-Type: text/plain\necho\necho cgi $QUERY_STRING\n");
        // The point 5,5 falls inside the rectangle 0,0 to 10,10, so the map redirects to
        // hello.txt; a point outside it gets the default.
        write(new File(shop, "nav.map"), "default /shop/echo\nrect /shop/hello.txt 0,0 10,10\n");
        // The class file is copied from the test's class path into WEB-INF/classes, so the
        // application's annotation scan finds the @ServerEndpoint.
        String ws = WsEcho.class.getName().replace('.', '/') + ".class";
        Files.copy(WsEcho.class.getClassLoader().getResourceAsStream(ws),
                   mkdirs(new File(shop, "WEB-INF/classes/" + ws)).toPath());
        write(new File(shop, "login.html"), "<form>login please</form>");
        write(new File(shop, "failed.html"), "login failed");
        deploy("shop", shop);
        // In the linked servlet the reference manager points at boss, so isUserInRole("manager")
        // there asks for boss, which admin does not hold.
        deploy("basic", war("basic", servlet("secret", Secret.class, "/secure/page", "")
                            + servlet("linked", Secret.class, "/secure/linked", "<security-role-ref><role-name>manager"
                                      + "</role-name><role-link>boss</role-link></security-role-ref>")
                            + secured("BASIC", "") + "<security-role><role-name>boss</role-name></security-role>\n"));
        // The provider is registered for the HttpServlet layer and the app context "server name,
        // space, /jaspic" before jaspic is deployed, so that context picks it up.
        AuthConfigFactory.getFactory().registerConfigProvider(new HeaderAuth(), "HttpServlet",
            WebService.getInstance().getHttpServer().getServerName() + " /jaspic", "X-User header");
        deploy("jaspic", war("jaspic", servlet("who", Secret.class, "/who", "")
                             + servlet("settings", Settings.class, "/settings", "")
                             + "<security-role><role-name>manager</role-name></security-role>\n"));
    }

    @Test
    public void servletFilterChainAndDispatch() throws Exception {
        Resp r = get("/shop/echo", "");
        assertEquals(r.toString(), 200, r.status);
        assertEquals("GET chain=f1,f2 path=/echo", r.body);
        // The forward shows f2 for /dispatch, then f1 and f2 again for /echo, because the filters
        // are mapped for FORWARD too.
        r = get("/shop/dispatch?forward", "");
        assertEquals(r.toString(), "GET chain=f2,f1,f2 path=/echo", r.body);
        // An include runs no filter, so only the f2 of the outer request is listed, and the
        // servlet path stays /dispatch.
        r = get("/shop/dispatch?include", "");
        assertEquals(r.toString(), "[GET chain=f2 path=/dispatch]", r.body);
    }

    @Test
    public void builtInServletsDeclaredInWebXml() throws Exception {
        // FileServlet lists the directory, SSI pulls hello.txt in, CGI echoes the query string,
        // the imagemap redirects, the invoker runs the servlet named echo (only f2 matches
        // /servlet/echo) and ClassPathServlet serves from the shop directory.
        assertTrue(get("/shop/files/", "").body.contains("a.txt"));
        assertEquals("<p>static hello\n</p>", get("/shop/page.shtml", "").body);
        assertEquals("cgi x=1\n", get("/shop/cgi-bin/hi.sh?x=1", "").body);
        assertEquals("http://localhost/shop/hello.txt", get("/shop/nav.map?5,5", "").header("Location"));
        assertEquals("GET chain=f2 path=/servlet/echo", get("/shop/servlet/echo", "").body);
        assertEquals("static hello\n", get("/shop/cp/hello.txt", "").body);
    }

    @Test
    public void cgiScriptWhosePathHasASpaceRuns() throws Exception {
        write(new File(tmp.getRoot(), "apps/shop/cgi-bin/two words.sh"), "echo Content-Type: text/plain\necho\necho two\n");
        // The space is sent as %20 and must be decoded before the script file is looked up.
        assertEquals("two\n", get("/shop/cgi-bin/two%20words.sh", "").body);
    }

    @Test
    public void ssiQuotedStringKeepsItsSpaceAndOperator() throws Exception {
        // The value a b=c holds a space and an equals sign; the if must compare the quoted strings
        // whole to print "same".
        write(new File(tmp.getRoot(), "apps/shop/if.shtml"), "<!--#set var=\"v\" value=\"a b=c\" -->"
              + "<!--#if expr=\"'$v' = 'a b=c'\" -->same<!--#else -->differ<!--#endif -->");
        assertEquals("same", get("/shop/if.shtml", "").body);
    }

    @Test
    public void imagemapMenuEscapesTheReferer() throws Exception {
        write(new File(tmp.getRoot(), "apps/shop/back.map"), "rect referer 0,0 10,10\n");
        // The ampersand in the Referer must be written as &amp; in the menu's link.
        Resp r = get("/shop/back.map", "Referer: http://localhost/shop/list?a=1&b=2\r\n");
        assertTrue(r.toString(), r.body.contains("<A HREF=\"http://localhost/shop/list?a=1&amp;b=2\">"));
    }

    @Test
    public void jaspicProviderAuthenticatesTheRequest() throws Exception {
        assertEquals("secret for null false", get("/jaspic/who", "").body);
        // The header's user admin is mapped to manager by the application's role mapping, so the
        // role check is true.
        assertEquals("secret for admin true", get("/jaspic/who", "X-User: admin\r\n").body);
    }

    @Test
    public void acpRequestFromTheConnectorPool() throws Exception {
        StringBuilder body = new StringBuilder();
        // Request headers carry an HTTP_ prefix, and Content-Length 3 matches the three bytes abc
        // sent when the connector asks for data.
        assertEquals("200 OK", acp(new String[][] { { "REQUEST_METHOD", "POST" }, { "REQUEST_URI", "/shop/echo" },
                                                    { "SERVER_PROTOCOL", "HTTP/1.1" }, { "HTTP_Host", "localhost" },
                                                    { "HTTP_Content-Length", "3" } }, "abc", "Status", body));
        assertEquals("POST chain=f1,f2 path=/echo body=abc", body.toString());
    }

    @Test
    public void acpRequestWithoutAHostNameGetsTheVirtualHostsName() throws Exception {
        // With no Host header, the redirect from /shop to /shop/ names the default virtual host.
        String host = WebService.getInstance().getHttpServer().getDefaultVirtualHost().getServerName();
        assertEquals("http://" + host + "/shop/", acp(new String[][] { { "REQUEST_METHOD", "GET" }, { "REQUEST_URI", "/shop" },
                                                                       { "SERVER_PROTOCOL", "HTTP/1.1" } }, null, "Location",
                                                      new StringBuilder()));
    }

    /** Sends one request through an ACP endpoint and connector pool; returns the named response header and appends the body. */
    private String acp(String[][] headers, String data, String responseHeader, StringBuilder body) throws Exception {
        // Starts an ACP endpoint on the web service and reaches it through a connector pool on the
        // shared port. The pool is closed and the endpoint stopped in finally, even when the
        // request fails.
        ACPEndpoint acp = new ACPEndpoint();
        acp.setServer(WebService.getInstance().getHttpServer());
        acp.start();
        ACPConnectorPool pool = new ACPConnectorPool("127.0.0.1", port);
        try {
            MimeHeaders req = new MimeHeaders();
            for (String[] h : headers)
                req.addHeader(h[0], h[1]);
            // A builder, because the anonymous handler cannot assign a local variable.
            StringBuilder value = new StringBuilder();
            pool.pingConnector().processRequest(req, null, null, new ACPConnectorHandler() {
                public void handleNeedData(ACPConnector connector) throws IOException {
                    // Sends the body, if there is one, then always marks the end, so a request
                    // without a body does not wait for data.
                    if (data != null)
                        connector.sendData(data.getBytes(StandardCharsets.ISO_8859_1));
                    connector.sendFinished();
                }

                public void handleResponse(ACPConnector connector, MimeHeaders response) {
                    value.append(response.getHeader(responseHeader));
                }

                public void handleSessionData(ACPConnector connector, String id, byte[] bytes, int off, int len) {
                }

                public void handleData(ACPConnector connector, byte[] bytes, int off, int len) {
                    body.append(new String(bytes, off, len, StandardCharsets.ISO_8859_1));
                }
            });
            return value.toString();
        } finally {
            pool.close();
            acp.stop();
        }
    }

    /**
     * Writes a length, the bytes and a trailing zero; the length excludes the zero, and writeBytes
     * keeps only the low byte of each char.
     */
    private static void ajpString(DataOutputStream d, String s) throws IOException {
        d.writeShort(s.length());
        d.writeBytes(s);
        d.writeByte(0);
    }

    /** An AJP13 forward request for GET uri (Host header), then the status and body of the reply. */
    private static String ajp13Get(String uri) throws IOException {
        // The message is built in memory first because its length must be sent before it.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(2); // FORWARD_REQUEST
        d.writeByte(2); // GET
        // Protocol, URI, remote address, remote host and server name, in the order the forward
        // request expects.
        for (String str : new String[] { "HTTP/1.1", uri, "127.0.0.1", "localhost", "localhost" })
            ajpString(d, str);
        d.writeShort(80);
        d.writeBoolean(false);
        // One header follows, and writeShort(1) states that count.
        d.writeShort(1);
        d.writeShort(0xA00B); // Host
        ajpString(d, "localhost");
        d.writeByte(0xFF);
        Socket s = connect();
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // A two-byte marker, then the body length from b.size(), then the body.
            out.writeShort(0x1234);
            out.writeShort(b.size());
            b.writeTo(out);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder reply = new StringBuilder();
            // Reads packets until END_RESPONSE; each starts with "AB" and a two-byte length, and
            // readFully takes exactly that many bytes.
            for (;;) {
                assertEquals(0x4142, in.readUnsignedShort()); // "AB"
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
                switch (p.readByte()) {
                case 4: // SEND_HEADERS
                    // Appends the status and a space, so a reply reads "200 " followed by the body
                    // chunks, and a 404 starts with "404 ".
                    reply.append(p.readUnsignedShort()).append(' ');
                    break;
                case 3: // SEND_BODY_CHUNK
                    // Byte 0 is the packet type and bytes 1 and 2 the chunk length just read, so
                    // the text starts at offset 3.
                    reply.append(new String(packet, 3, p.readUnsignedShort(), StandardCharsets.ISO_8859_1));
                    break;
                case 5: // END_RESPONSE
                    return reply.toString();
                default:
                    throw new AssertionError("packet " + packet[0]);
                }
            }
        } finally {
            s.close();
        }
    }

    @Test
    public void ajp13RequestInBioAndNio() throws Exception {
        // The same two requests run against a new AJP13 endpoint in bio mode and then in nio mode.
        inIoModes(p -> new AJPEndpoint("127.0.0.1", p, 16, "AJP13"), () -> {
            assertEquals("200 GET chain=f1,f2 path=/echo", ajp13Get("/shop/echo"));
            assertEquals("404 ", ajp13Get("/shop/nothing.txt").substring(0, 4));
        }, "bio", "nio");
    }

    @Test
    public void staticFileWithETagThen304() throws Exception {
        Resp r = get("/shop/hello.txt", "");
        assertEquals(r.toString(), 200, r.status);
        assertEquals("static hello\n", r.body);
        String etag = r.header("ETag");
        assertNotNull(r.toString(), etag);
        r = get("/shop/hello.txt", "If-None-Match: " + etag + "\r\n");
        assertEquals(r.toString(), 304, r.status);
        r = send("HEAD /shop/hello.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertEquals(r.toString(), 200, r.status);
        // "static hello" plus its newline is 13 bytes, sent as Content-Length without a body.
        assertEquals("13", r.header("Content-Length"));
    }

    @Test
    public void staticSpeedupWritesOnlyPublicFilesDirectly() throws Exception {
        // A jar in WEB-INF/lib serves META-INF/resources/lib.css at the context root as /lib.css.
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(
                mkdirs(new File(tmp.getRoot(), "apps/jaspic/WEB-INF/lib/res.jar"))))) {
            jar.putNextEntry(new ZipEntry("META-INF/resources/lib.css"));
            jar.write("p{}".getBytes(StandardCharsets.ISO_8859_1));
        }
        write(new File(tmp.getRoot(), "apps/jaspic/WEB-INF/settings.txt"), "colour=blue");
        // The cache size is read when a context starts, so jaspic is undeployed and deployed again
        // while it is 64, and the size is reset to 0 in finally.
        WebService.getInstance().setFileCacheSize(64); // read when a context starts
        try {
            Config.getMBeanServer().invoke(J2EEDeployer.OBJECT_NAME, "undeploy", new Object[] { "jaspic" },
                                           new String[] { String.class.getName() });
            deploy("jaspic", new File(tmp.getRoot(), "apps/jaspic"));
        } finally {
            WebService.getInstance().setFileCacheSize(0);
        }
        assertEquals("p{}", get("/jaspic/lib.css", "").body);
        assertEquals("colour=blue", get("/jaspic/settings", "").body);
        HttpConnectionManager.staticSpeedup = true; // both files are in the context's cache now
        try {
            Resp r = get("/jaspic/lib.css", "");
            assertEquals(r.toString(), "p{}", r.body);
            assertEquals("text/css", r.header("Content-Type"));
            // Even cached, a file under WEB-INF must still get 404 when the fast path is on.
            assertEquals(404, get("/jaspic/WEB-INF/settings.txt", "").status);
        } finally {
            // Reset in finally because the flag is static and seen by every later request.
            HttpConnectionManager.staticSpeedup = false;
        }
    }

    /** Keep-alive with a chunked POST, a 404, a 400 for a malformed request line, a 414. */
    private static void protocol() throws Exception {
        Socket s = connect();
        try {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            // The chunk sizes are in hex: 5 for hello, 6 for " world", and 0 ends the body, giving
            // "hello world". The second request reuses the same socket, so the connection was kept
            // alive.
            out.write(("POST /shop/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\n"
                       + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Resp r = read(in, false);
            assertEquals(r.toString(), "POST chain=f1,f2 path=/echo body=hello world", r.body);
            out.write("GET /shop/echo HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            r = read(in, false);
            assertEquals(r.toString(), "GET chain=f1,f2 path=/echo", r.body);
        } finally {
            s.close();
        }
        assertEquals(404, get("/shop/nothing.txt", "").status);
        assertEquals(404, get("/noapp/x", "").status);
        // A request line with neither URI nor version gets 400.
        assertEquals(400, send("GET\r\n\r\n").status);
        StringBuilder uri = new StringBuilder("/shop/");
        // Grows by 10 from 6 characters and stops at 70006, the first length at or over 70000,
        // which gets 414.
        while (uri.length() < 70000)
            uri.append("aaaaaaaaaa");
        assertEquals(414, get(uri.toString(), "").status);
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs the check against a new endpoint (on a free port) of the web service in each I/O mode. */
    private static void inIoModes(IntFunction<Endpoint> endpoint, Check check, String... modes) throws Exception {
        // get, send and connect use the shared port field, so it is saved here and restored in
        // finally.
        int muxerPort = port;
        try {
            for (String io : modes) {
                // The I/O type is read by VMOptions.reload, so each mode takes effect only for
                // endpoints started after it.
                System.setProperty("fensalor.web.io.type", io);
                VMOptions.reload();
                // Binds port 0 to learn a free port and closes it, so the endpoint can bind it.
                ServerSocket ss = new ServerSocket(0);
                port = ss.getLocalPort();
                ss.close();
                Endpoint e = endpoint.apply(port);
                e.setServer(WebService.getInstance().getHttpServer());
                e.start();
                try {
                    check.run();
                } catch (Throwable ex) {
                    // The mode name goes into the error, so a failure tells which I/O type broke.
                    throw new AssertionError(io + ": " + ex, ex);
                } finally {
                    e.stop();
                }
            }
        } finally {
            port = muxerPort;
            System.clearProperty("fensalor.web.io.type");
            VMOptions.reload();
        }
    }

    @Test
    public void muxerAndTcpEndpointInEveryIoMode() throws Exception {
        // The port chosen at boot first, then a new TCP endpoint in bio, nio and nb modes.
        protocol();
        inIoModes(p -> new TCPEndpoint("127.0.0.1", p, 16), WebAppTest::protocol, "bio", "nio", "nb");
    }

    @Test
    public void productFiltersDeclaredInWebXml() throws Exception {
        // AttackFilter on /echo refuses a script tag and a call to alert with 403; AttackFilter2
        // does the same under /files/. A harmless query still reaches the echo.
        assertEquals(403, get("/shop/echo?q=%3Cscript%3Ex%3C/script%3E", "").status);
        assertEquals(403, get("/shop/echo?q=alert(1)", "").status);
        assertEquals(403, get("/shop/files/?q=alert(1)", "").status);
        // SessionCustomizeFilter gives the session a new id at each request
        String old = cookie(get("/shop/rotate?set=green", ""), "JSESSIONID");
        Resp r = get("/shop/rotate", "Cookie: " + old + "\r\n");
        assertEquals(r.toString(), "green", r.body);
        assertTrue(r.toString(), !old.equals(cookie(r, "JSESSIONID")));
        assertEquals("green", get("/shop/session", "Cookie: " + cookie(r, "JSESSIONID") + "\r\n").body);
        assertEquals("none", get("/shop/session", "Cookie: " + old + "\r\n").body);
        assertEquals("GET chain=f1,f2 path=/echo", get("/shop/echo?q=fine", "").body);
        assertEquals("none", get("/shop/cert", "").body);
        // SSLProxyFilter reads the header named by certificate_header_name and turns it into the
        // request's certificate attribute.
        assertEquals("CN=client", get("/shop/cert", "SSL_CLIENT_CERT: " + CLIENT_CERT + "\r\n").body);
    }

    @Test
    public void webSocketEchoesThroughTheUpgrade() throws Exception {
        // Messages arrive on the client's thread, so a blocking queue hands them over, and poll
        // waits up to 10 seconds.
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        WebSocketContainer client = ContainerProvider.getWebSocketContainer();
        javax.websocket.Session ws = client.connectToServer(new javax.websocket.Endpoint() {
            @Override
            public void onOpen(javax.websocket.Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    public void onMessage(String message) {
                        got.add(message);
                    }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/shop/ws"));
        try {
            ws.getBasicRemote().sendText("hi");
            assertEquals("echo hi", got.poll(10, TimeUnit.SECONDS));
        } finally {
            ws.close();
        }
    }

    @Test
    public void sessionsAreCreatedKeptInvalidatedAndExpire() throws Exception {
        Resp r = get("/shop/session?set=red", "");
        assertEquals(r.toString(), "set", r.body);
        String cookie = cookie(r, "JSESSIONID");
        assertNotNull(r.toString(), cookie);
        assertEquals("red", get("/shop/session", "Cookie: " + cookie + "\r\n").body);
        // Without the cookie no session is found, and the reading request creates none.
        assertEquals("none", get("/shop/session", "").body);
        // The invalidating request still sees red; the next request with the same cookie gets
        // none.
        assertEquals("red", get("/shop/session?invalidate", "Cookie: " + cookie + "\r\n").body);
        assertEquals("none", get("/shop/session", "Cookie: " + cookie + "\r\n").body);
        // a session that lives one second
        cookie = cookie(get("/shop/session?set=blue&ttl=1", ""), "JSESSIONID");
        assertEquals("blue", get("/shop/session", "Cookie: " + cookie + "\r\n").body);
        Thread.sleep(3000); // expired sessions go at the next check, every second
        assertEquals("none", get("/shop/session", "Cookie: " + cookie + "\r\n").body);
    }

    @Test
    public void basicLoginAgainstTheFileRealm() throws Exception {
        Resp r = get("/basic/secure/page", "");
        assertEquals(r.toString(), 401, r.status);
        // A missing or wrong password gets 401 with a Basic challenge; admin:admin gets through
        // with the role manager.
        assertTrue(r.toString(), r.header("WWW-Authenticate").startsWith("Basic"));
        String wrong = Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, get("/basic/secure/page", "Authorization: Basic " + wrong + "\r\n").status);
        String right = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        r = get("/basic/secure/page", "Authorization: Basic " + right + "\r\n");
        assertEquals(r.toString(), "secret for admin true", r.body);
        // the access log (written by its own thread) names the user
        String line = "(?s).* - admin \\[[^]]*\\] \"GET /basic/secure/page .*", logged = "";
        // Polls the access log up to 50 times 100 ms; the (?s) flag lets the pattern find the line
        // anywhere in the file.
        for (int i = 0; i < 50 && !logged.matches(line); i++) {
            Thread.sleep(100);
            logged = new String(Files.readAllBytes(new File(domain, "logs/access.log.0").toPath()));
        }
        assertTrue(logged, logged.matches(line));
    }

    @Test
    public void roleReferenceIsGrantedOnlyToItsLinkedRole() throws Exception {
        String right = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        Resp r = get("/basic/secure/linked", "Authorization: Basic " + right + "\r\n");
        // admin holds manager but not boss, so the linked reference is false.
        assertEquals(r.toString(), "secret for admin false", r.body);
    }

    @Test
    public void chunkedBodyWithATrailerIsRead() throws Exception {
        Resp r = send("POST /shop/echo HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                      + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\nX-Sum: 5\r\n\r\n");
        assertEquals(r.toString(), "POST chain=f1,f2 path=/echo body=hello", r.body);
    }

    @Test
    public void roleAssignedToAnApplicationIsKeptWithItsContextByTheInstallUnderTheSameName() throws Exception {
        MBeanServer mbs = Config.getMBeanServer();
        // Finds the jaspic application's MBean and gives the role manager to bob, with null for
        // the third argument.
        ObjectName app = mbs.queryNames(new ObjectName("*:j2eeType=J2EEApplication,name=jaspic,*"), null).iterator().next();
        mbs.invoke(app, "assignRole", new Object[] { "manager", new String[] { "bob" }, null },
                   new String[] { String.class.getName(), String[].class.getName(), String[].class.getName() });
        // uninstall keeps the saved configuration for the next install under the same name
        mbs.invoke(J2EEDeployer.OBJECT_NAME, "undeploy", new Object[] { "jaspic" }, new String[] { String.class.getName() });
        deploy("jaspic", new File(tmp.getRoot(), "apps/jaspic"));
        // bob still gets manager after the undeploy and deploy under the same name.
        assertEquals("secret for bob true", get("/jaspic/who", "X-User: bob\r\n").body);
    }

    @Test
    public void formLoginAgainstTheFileRealm() throws Exception {
        // the page redirects to the login page; the check stores the credentials and redirects back
        Resp r = get("/shop/secure/page", "");
        // The first request gets a session and a redirect to the login page, and that session
        // cookie ties the later requests together.
        assertEquals(r.toString(), 302, r.status);
        assertTrue(r.toString(), r.header("Location").startsWith("http://localhost/shop/login.html"));
        String cookie = "Cookie: " + cookie(r, "JSESSIONID") + "\r\n";
        assertEquals("<form>login please</form>", get("/shop/login.html", cookie).body);
        r = post("/shop/j_security_check", cookie, "j_username=admin&j_password=wrong");
        // A wrong password still redirects back to the page, which then shows failed.html once;
        // the next request is redirected again.
        assertEquals(r.toString(), "http://localhost/shop/secure/page", r.header("Location"));
        assertEquals("login failed", get("/shop/secure/page", cookie).body);
        assertEquals(302, get("/shop/secure/page", cookie).status);
        post("/shop/j_security_check", cookie, "j_username=admin&j_password=admin");
        assertEquals("secret for admin true", get("/shop/secure/page", cookie).body);
        // After the right password the session stays logged in across requests.
        assertEquals("secret for admin true", get("/shop/secure/page", cookie).body);
    }

    @Test
    public void asyncServletAndErrorPage() throws Exception {
        Resp r = get("/shop/async", "");
        assertEquals(r.toString(), 200, r.status);
        assertTrue(r.toString(), r.body.startsWith("async "));
        // The IllegalStateException is turned into status 500 with the error page's body.
        r = get("/shop/boom", "");
        assertEquals(r.toString(), 500, r.status);
        assertEquals("error page: boom from /shop/boom", r.body);
    }

    @Test
    public void slowRequestIsFoundByTheStuckTracer() throws Exception {
        // The script sleeps three seconds, so the request is still running when findLongThreads is
        // called 1500 ms in.
        write(new File(tmp.getRoot(), "apps/shop/cgi-bin/slow.sh"), "/bin/sleep 3\necho Content-Type: text/plain\necho\necho slow\n");
        MBeanServer mbs = Config.getMBeanServer();
        mbs.setAttribute(StuckTracerService.OBJECT_NAME, new Attribute("LongThreadTracerAllow", true));
        mbs.setAttribute(StuckTracerService.OBJECT_NAME, new Attribute("LongRequestTracerAllow", true));
        try {
            // The request runs on its own thread so this one can query the tracer; get() then
            // waits for its reply.
            FutureTask<Resp> slow = new FutureTask<Resp>(() -> get("/shop/cgi-bin/slow.sh", ""));
            new Thread(slow).start();
            Thread.sleep(1500);
            Object found = mbs.invoke(StuckTracerService.OBJECT_NAME, "findLongThreads", null, null);
            assertTrue(found.toString(), found.toString().contains("url=http://localhost/shop/cgi-bin/slow.sh"));
            assertEquals("slow\n", slow.get().body);
        } finally {
            // The tracers are switched off in finally, so they stay off for the other tests.
            mbs.setAttribute(StuckTracerService.OBJECT_NAME, new Attribute("LongThreadTracerAllow", false));
            mbs.setAttribute(StuckTracerService.OBJECT_NAME, new Attribute("LongRequestTracerAllow", false));
        }
    }
}
