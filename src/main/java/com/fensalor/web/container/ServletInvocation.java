/*
 * Wraps one web request in an invocation that sets up identity and transaction state before the
 * servlet runs and tears it down afterwards. preRequest has two paths: when the container holds a
 * JASPIC ServerAuthConfig under a fixed attribute, it validates the request through that module
 * and saves the auth context, message info and service subject as request attributes; otherwise it
 * enforces the module's security constraints with its login method and applies the servlet's
 * run-as role. When it returns normally it records the thread's current transaction in prevTx.
 * postRequest undoes this: it reverts impersonation, calls secureResponse from the saved
 * attributes, rolls back a transaction the request left open and resumes the earlier one. The
 * authenticated, impersonated and prevTx fields carry state between the two calls, and
 * requestAuthenticate, requestLogin and requestLogout reuse the same login helpers.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.AppContext;
import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.LoginConfig;
import com.fensalor.deploy.runtime.ModuleContext;
import com.fensalor.deploy.runtime.SecurityConstraint;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.RoleMapper;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;
import com.fensalor.security.jaspic.servlet.HttpMessageInfo;
import com.fensalor.security.sso.AuthCentralFactory;
import com.fensalor.security.sso.AuthCentralHandler;
import com.fensalor.security.sso.SSOCredential;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.Base64;
import com.fensalor.util.StuckTracerService;
import com.fensalor.util.Utils;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The invocation context created before invoking a web component. It holds
 * the invoked component together with its request and response, and handles
 * security constraints, authentication and transaction cleanup around the request.
 */
public class ServletInvocation extends Invocation{
    /**
     * Sentinel cached as a component's run-as token when no impersonation token could be obtained,
     * so later requests skip the lookup; setRunAsRole compares it by identity.
     */
    private static final Object InvalidToken = new Object();
    /**
     * Read once when the class loads; getClassLoader consults it on every call.
     */
    private static final boolean USE_DELEGATE_ClASSES_LOADER = VMOptions.isUseDelegateClassesLoader();
    private WebContainer container;
    private WebComponent<?> component;
    private Request request;
    private Response response;

    public int previousOutputState;
    public int currentOutputState;

    /**
     * Result codes of the authenticate(LoginConfig) chain. SUCCEED proceeds, FAILED and INCOMPLETE
     * stop the request after a challenge, redirect or error has been sent, and CONTINUE lets the
     * form login, error or j_security_check URL through unauthenticated. authCentralAuthentication
     * returns its handler's int as is, so the handler's values are read with these meanings.
     */
    private static final int AUTH_SUCCEED  = 0;
    private static final int AUTH_FAILED   = 1;
    private static final int AUTH_INCOMPLETE = 2 ;
    private static final int AUTH_CONTINUE = 3;

    /**
     * Set when initSecurityContext impersonates a security context for this request;
     * restoreSecurityContext reverts it and clears the flag.
     */
    private boolean authenticated = false;
    /**
     * Set only when setRunAsRole's impersonate call succeeds; restoreSecurityContext reverts this
     * one first.
     */
    private boolean impersonated = false;
    /**
     * Thread transaction seen at the end of preRequest; postRequest treats any different current
     * transaction as begun by the request, then clears this field on both its success and failure
     * paths.
     */
    private Transaction prevTx = null;

    /**
     * Builds an invocation with no component, request or response. preRequest and postRequest
     * assert that a request and response exist, while doPreInvoke and doPostInvoke skip a null
     * response or component.
     */
    ServletInvocation(WebContainer container) {
        this(container, null, null, null);
    }

    ServletInvocation(WebContainer container, WebComponent<?> pool,
                      Request request, Response response) {
        this.container = container;
        this.component = pool;
        this.request = request;
        this.response = response;
    }

    public Object getContainer() {
        return container;
    }

    public Object getComponent() {
        return component;
    }

    public J2EEModule getJ2EEModule() {
        return container.getWebModule();
    }

    public Request getRequest(){
        return request;
    }

    public Response getResponse(){
        return response;
    }

    public EnvContext getEnvContext(){
        return container.getEnvContext();
    }

    /**
     * Gives the response the invocation before the component runs; skipped when there is no
     * response.
     */
    protected void doPreInvoke() throws Exception {
        if(response != null) {
            response.preInvoke(this);
        }
    }

    /**
     * Returns the exception passed in unless response.postInvoke throws, in which case that
     * throwable replaces it. Because the catch takes every Throwable, the component's resources
     * are still released after such a failure.
     */
    protected Throwable doPostInvoke(Throwable exception) {
        if (response != null) {
            try {
                response.postInvoke(this);
            } catch (Throwable ex) {
                exception = ex;
            }
        }
        if (component != null) {
            InvocationContext.releaseResources(component);
        }
        return exception;
    }

    public void preRequest() throws Throwable {
        assert(request != null && response != null);
        // Registers this thread and request with StuckTracerService; postRequest calls
        // afterRequestExecute with the same thread's id.
        StuckTracerService.beforeRequestExecute(Thread.currentThread(), request);
        // The instanceof test covers null too; any value other than a ServerAuthConfig sends the
        // request down the built-in constraint path.
        Object attribute = container.getAttributeFromMap("fensalor.server.autu.config");
        if(attribute != null && attribute instanceof ServerAuthConfig) {
            ServerAuthConfig serverAuthConfig = (ServerAuthConfig)attribute;
            MessageInfo messageInfo = new HttpMessageInfo(request, response);
            String authContextID = serverAuthConfig.getAuthContextID(messageInfo);

            // Both stay null, so getAuthContext receives no service subject or properties, and the
            // null subject is later stored and handed to secureResponse.
            Subject serviceSubject = null;
            Map properties = null;
            try {
                // jaspic
                ServerAuthContext authContext = serverAuthConfig.getAuthContext(authContextID, serviceSubject, properties);
                Subject clientSubject = new Subject();
                AuthStatus authStatus = authContext.validateRequest(messageInfo, clientSubject, serviceSubject);
                // Only SUCCESS sets a principal and auth type. Any other status still falls
                // through to the constraint checks below, with the request principal left unset by
                // this branch.
                if(((Object)AuthStatus.SUCCESS).equals(authStatus)) {
                    Set<Principal> principals = clientSubject.getPrincipals();
                    if(principals != null && !principals.isEmpty()) {
                        // Takes the first principal the set's iterator yields, so with several
                        // principals the choice follows the set's order. ANONYMOUS is never set as
                        // the request principal.
                        Principal principal = principals.iterator().next();
                        if (!Security.ANONYMOUS.equals(principal)) {
                            request.setUserPrincipal(principal);
                        }
                    }
                    // An auth type the module put in the message info map wins. Otherwise it comes
                    // from the login method: "form" in any case becomes "FORM", and a null or
                    // unknown method becomes "BASIC".
                    Object authType = messageInfo.getMap().get("javax.servlet.http.authType");
                    if(authType != null) {
                        request.setAuthType(String.valueOf(authType));
                    } else {
                        LoginConfig config = container.getWebModule().getLoginConfig();
                        String method = null;
                        if (config != null) {
                            method = config.getAuthMethod();
                        }
                        if (method == null || method.equalsIgnoreCase("BASIC")) {
                            request.setAuthType("BASIC");
                        } else if (method.equalsIgnoreCase("FORM")) {
                            request.setAuthType("FORM");
                        } else if (method.equalsIgnoreCase("CLIENT-CERT")) {
                            request.setAuthType("CLIENT-CERT");
                        } else if (method.equalsIgnoreCase("AUTH-CENTRAL")) {
                            request.setAuthType("AUTH-CENTRAL");
                        } else {
                            request.setAuthType("BASIC");
                        }
                    }
                }
                WebModule webapp = container.getWebModule();
                SecurityConstraint[] constraints = webapp.getSecurityConstraints();
                // With no constraints the request proceeds at once. prevTx is recorded here
                // because the return skips the recording at the method's end. The JASPIC
                // attributes are never stored, so the finally block clears the current user and
                // postRequest skips secureResponse.
                if (constraints == null || constraints.length == 0) {
                    TransactionManager tm = Config.getTransactionManager();
                    if (tm != null) {
                        prevTx = tm.getTransaction();
                    }
                    return;
                }
                // One permission check against whatever principal the module set. This path sends
                // no login challenge, only 403 and a PreInvokeException naming the remote user and
                // address.
                if(!container.checkResourcePermission(request)){
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    throw new PreInvokeException(Resources._T("ERR_AUTH_FAILED",
                            request.getRemoteUser()+"@"+request.getRemoteAddr()));
                }

                //退出su的运行状态
                SecurityController ssc = Security.getSecurityController();
                // revertToSelf is called only when the context reports isImpersonation, so a plain
                // context is left alone.
                if(ssc.getSecurityContext() != null && ssc.getSecurityContext().isImpersonation()){
                    ssc.revertToSelf();
                }

                // Stored only after every check has passed. postRequest reads these three to call
                // secureResponse, and the finally block tests the first to decide whether to clear
                // the current user.
                request.setAttribute("JASPIC_AUTH_CONTEXT", authContext);
                request.setAttribute("JASPIC_MESSAGE_INFO", messageInfo);
                request.setAttribute("JASPIC_SERVICE_SUBJECT", serviceSubject);

            } catch (AuthException e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new PreInvokeException();
            } catch (RuntimeException e) {
                // A RuntimeException whose cause is an AuthException is handled the same way; any
                // other propagates unchanged.
                if (!(e.getCause() instanceof AuthException)) {
                    throw e;
                }
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new PreInvokeException();
            } finally {
                // When the attribute was not stored (no constraints, denied access or an auth
                // error), the current user is cleared here, because postRequest clears it only
                // when the attribute is present.
                if(request.getAttribute("JASPIC_AUTH_CONTEXT") == null) {
                    Security.setCurrentUser(null);
                }
            }
        } else {
            // setRunAsRole runs even when checkSecurityConstraint returned early, for example with
            // no constraints or for an AUTH_CONTINUE login page.
            checkSecurityConstraint();
            setRunAsRole();
        }
        // Captured after login and run-as so postRequest can tell whether the servlet left a
        // different transaction on the thread.
        TransactionManager tm = Config.getTransactionManager();
        if (tm != null) {
            prevTx = tm.getTransaction();
        }
    }

     /**
      * Returns the incoming exception, or a throwable raised during cleanup, which replaces it.
      */
     public Throwable postRequest(Throwable exception){
         assert(request != null && response != null);
         StuckTracerService.afterRequestExecute(Thread.currentThread().getId());
        try {
            // Runs before the JASPIC block, so impersonation is reverted and principal and auth
            // type are cleared before secureResponse is called.
            restoreSecurityContext();
            Object attribute = request.getAttribute("JASPIC_AUTH_CONTEXT");
            // Present only when preRequest's JASPIC branch passed every check. The attributes are
            // removed afterwards, so a later postRequest on the same request does not call
            // secureResponse again.
            if(attribute != null && attribute instanceof ServerAuthContext) {
                ServerAuthContext authContext = (ServerAuthContext)attribute;
                MessageInfo messageInfo = (MessageInfo)request.getAttribute("JASPIC_MESSAGE_INFO");
                Subject serviceSubject = (Subject)request.getAttribute("JASPIC_SERVICE_SUBJECT");
                authContext.secureResponse(messageInfo, serviceSubject);
                request.removeAttribute("JASPIC_AUTH_CONTEXT");
                request.removeAttribute("JASPIC_MESSAGE_INFO");
                request.removeAttribute("JASPIC_SERVICE_SUBJECT");
                Security.setCurrentUser(null);
            }
            TransactionManager tm = Config.getTransactionManager();
            Transaction currTx = null;
            if (tm != null) {
                currTx = tm.getTransaction();
            }
            // A transaction other than prevTx was begun during the request. Active,
            // marked-rollback, preparing or prepared ones are rolled back. If prevTx is still
            // ACTIVE it is resumed. Example: prevTx null and the servlet left an ACTIVE
            // transaction: rollback, nothing resumed. When currTx equals prevTx, nothing is
            // touched.
            if (currTx != null && !currTx.equals(prevTx)) {
                int currSt = currTx.getStatus();
                if (currSt == Status.STATUS_ACTIVE
                        || currSt == Status.STATUS_MARKED_ROLLBACK
                        || currSt == Status.STATUS_PREPARING
                        || currSt == Status.STATUS_PREPARED) {
                    tm.rollback();
                }
                if (prevTx != null
                        && prevTx.getStatus() == Status.STATUS_ACTIVE) {
                    tm.resume(prevTx);
                }
            }
            prevTx = null;
        } catch (Throwable ex) {
            // Failures from secureResponse, rollback or resume replace the incoming exception, and
            // prevTx is still cleared.
            prevTx = null;
            exception = ex;
        }
         return exception;
    }

    /**
     * Order: restore an identity from the request or session, redirect to HTTPS if the user-data
     * rule is unmet, then test permission. A denied caller who already has an identity gets 403.
     * One without goes through the login method and is checked again after AUTH_SUCCEED.
     */
    private void checkSecurityConstraint() throws PreInvokeException, IOException
    {
        WebModule webapp = container.getWebModule();
        SecurityConstraint[] constraints = webapp.getSecurityConstraints();
        if(constraints == null || constraints.length ==0)
            return;
        //初始化客户端的身份，如果未经过认证则只有ANONYMOUS的身份。
        boolean needAuth = !initSecurityContext(null, null);
        //进行传输安全性保障的控制
        if (enforceTransportGuarantee()) {
            throw new PreInvokeException();
        }
        if(container.checkResourcePermission(request)){
            return;
        }
        // needAuth is true only when no identity could be restored, so only anonymous callers get
        // a login challenge; an identified user lacking a role gets 403.
        if(!needAuth){
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            throw new PreInvokeException(
                  Resources._T("ERR_AUTH_FAILED",
                          request.getRemoteUser()+"@"+request.getRemoteAddr()));
        }else{
            switch(authenticate(webapp.getLoginConfig())){
            case AUTH_SUCCEED:
                break;
            case AUTH_FAILED:
                throw new PreInvokeException(
                     Resources._T("ERR_AUTH_FAILED",request.getRemoteAddr()));
            case AUTH_INCOMPLETE:
                throw new PreInvokeException();
            case AUTH_CONTINUE:
                // Returns without the second permission check, so the form login and error pages
                // and j_security_check reach the component unauthenticated.
                return;
            default:
                // Codes outside the four constants fall through to the permission check below.
                break;
            }
            if(!container.checkResourcePermission(request)){
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                throw new PreInvokeException(
                    Resources._T("ERR_AUTH_FAILED",
                        request.getRemoteUser()+"@"+request.getRemoteAddr()));
            }
        }
    }

    /**
     * Returns true when the request already has a principal or a context could be impersonated.
     * With sctx null it reads security_context and auth_type from an existing session without
     * creating one. With a fresh sctx from a logon it creates the session and stores both. A stale
     * session context that fails impersonation is removed and yields false; a fresh one that fails
     * rethrows.
     */
    private boolean initSecurityContext(SecurityContext sctx, String authType) {
        if (request.getUserPrincipal() != null) {
            return true;
        }
        SecurityController ssc = Security.getSecurityController();
        boolean isSessionContext = false;
        HttpSession session = request.getSession(sctx!=null);
        if(session!=null){
             //判断上下文是否存在
            if(sctx==null){
                 sctx = (SecurityContext)session.getAttribute("security_context");
                 isSessionContext = true;
            }
            if(authType == null){
                 authType = (String)session.getAttribute("auth_type");
            }
        }
        if(sctx!=null){
            try{
                ssc.impersonate(sctx.getAccessToken(), sctx.getCredential());
                // Set before the session and request updates so restoreSecurityContext reverts
                // this impersonation. The session attributes are rewritten even when they were
                // just read from it.
                authenticated = true;
                if(session!=null){
                    session.setAttribute("security_context", sctx);
                    session.setAttribute("auth_type", authType);
                }
                request.setUserPrincipal(sctx.getUserPrincipal());
                request.setAuthType(authType);
            } catch (SecurityException e) {
                  if (isSessionContext && session!=null) {
                      session.removeAttribute("security_context");
                      return false;
                  }else {
                      // fillInStackTrace resets the trace to this point and returns the same
                      // exception, which is then rethrown.
                      throw (SecurityException) e.fillInStackTrace();
                  }
            }
           return true;
        }else{
            return false;
        }
    }

    /**
     * Logs the user on and binds the resulting context. Any exception from logonUser or
     * initSecurityContext, including the SecurityException rethrown there, becomes false. authType
     * is only stored: requestLogin passes "LOGIN".
     */
    private boolean authenticate(String authType, String username, Object credential) {
        try{
            SecurityController ssc = Security.getSecurityController();
            SecurityContext sctx = ssc.logonUser(username, credential);
            initSecurityContext(sctx, authType);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Maps the run-as role to a principal through the application's RoleMapper once per component
     * and caches the impersonation token on it. The check is repeated under the component's
     * monitor, so concurrent first requests do one lookup. A missing mapping or failed token
     * lookup caches InvalidToken, so later requests skip impersonation without retrying.
     */
    private void setRunAsRole() {
        ServletComponent config = (ServletComponent) component;
        String role = config.getRunAsRole();

        if (role == null)
            return;

        SecurityController ssc = Security.getSecurityController();
        Object token = config.getRunAsToken();

        if (token == null) {
            synchronized (config) {
                if ((token = config.getRunAsToken()) == null) {
                    RoleMapper rm = container.getWebModule().getApplication().getRoleMapper();
                    Principal user = rm.getMappedPrincipal(role);
                    if (user != null) {
                        try {
                            token = ssc.getImpersonateToken(user.getName());
                        } catch (Exception ex) {
                            token = InvalidToken;
                        }
                    } else
                        token = InvalidToken;
                    config.setRunAsToken(token);
                }
            }
        }

        if (token == InvalidToken)
            return;

        try {
            ssc.impersonate(token);
            impersonated = true;
        } catch (Exception ex) {}
    }

    /**
     * Reverts in reverse order of setup: run-as first, then the logged-on context, each at most
     * once. Principal and auth type are cleared whether or not anything was reverted.
     */
    private void restoreSecurityContext() {
        SecurityController ssc = Security.getSecurityController();
        if(impersonated){
            ssc.revertToSelf();
            impersonated = false;
        }
        if(authenticated){
            ssc.revertToSelf();
            authenticated = false;
        }
        request.setUserPrincipal(null);
        request.setAuthType(null);
    }

    /**
     * True if an identity exists or login succeeds. AUTH_FAILED throws. INCOMPLETE and CONTINUE
     * return false after any challenge or redirect. These are written to the invocation's own
     * response field, not the argument.
     */
    boolean requestAuthenticate(HttpServletResponse response)
          throws IOException, ServletException {
        if(initSecurityContext(null, null)){
              return true;
        }else{
            LoginConfig config = container.getWebModule().getLoginConfig();
            switch(authenticate(config)){
            case AUTH_SUCCEED:
                return true;
            case AUTH_FAILED:
                throw new ServletException(
                     Resources._T("ERR_AUTH_FAILED",request.getRemoteAddr()));
            case AUTH_INCOMPLETE:
                return false;
            case AUTH_CONTINUE:
                return false;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Rejected when an identity already exists in the request or session. With no config the
     * method defaults to BASIC. A configured method other than exact-case "BASIC" or "FORM"
     * throws. This test is case-sensitive, unlike the dispatch in authenticate(LoginConfig).
     * Example: "CLIENT-CERT" throws.
     */
    void requestLogin(String username, String password) throws ServletException {
        if(initSecurityContext(null, null)){
            throw new ServletException("Attempt to re-login "+
               "while the user identity already exists");
        }
        String authMethod = "BASIC";
        LoginConfig config = container.getWebModule().getLoginConfig();
        if(config!=null && config.getAuthMethod()!=null){
            authMethod = config.getAuthMethod();
        }
        if (config != null &&
            !(authMethod.equals("BASIC")
              || authMethod.equals("FORM"))) {
            throw new ServletException(
                  "Invalid LoginConfig, Auth Method Required is BASIC or FORM, "+
                  "but found "+authMethod);
        }
        if(!authenticate("LOGIN", username, password)){
            throw new ServletException("Failed login while attempting to "+
                "authenticate user: " + username);
        }
    }

    /**
     * Drops the stored context from an existing session so initSecurityContext cannot restore it;
     * auth_type stays in the session.
     */
    void requestLogout() throws ServletException {
        restoreSecurityContext();
        HttpSession session = request.getSession(false);
        if(session!=null){
            session.removeAttribute("security_context");
        }
    }

    /**
     * A null config or method means BASIC, matching ignores case, and an unrecognised method
     * returns AUTH_FAILED without writing any response.
     */
    private int authenticate(LoginConfig config) throws IOException {
        String method = null;

        if (config != null)
            method = config.getAuthMethod();

        if (method == null || method.equalsIgnoreCase("BASIC"))
            return basicAuthentication(config);
        else if (method.equalsIgnoreCase("FORM"))
            return formAuthentication(config);
        else if (method.equalsIgnoreCase("CLIENT-CERT"))
            return clientCertAuthentication(config);
        else if (method.equalsIgnoreCase("AUTH-CENTRAL"))
            return authCentralAuthentication(config);
        else
            return AUTH_FAILED;
    }

    /**
     * Reads "Basic <base64>" and splits the decoded text at its first colon using the platform
     * charset. Example: "user1:a:b" gives user "user1" and password "a:b". A leading colon or no
     * colon leaves both null.
     */
    private int basicAuthentication(LoginConfig config) throws IOException {
        String username = null;
        String password = null;
        String authorization = request.getHeader("Authorization");
        if (authorization!=null && authorization.startsWith("Basic ")) {
            authorization = authorization.substring(6).trim();
            byte[] data = Base64.decode(authorization);
            String decoded = new String(data);
            int colon = decoded.indexOf(':');
            if (colon > 0) {
                username = decoded.substring(0, colon);
                password = decoded.substring(colon+1);
            }
        }
        if (username != null && password != null &&
           authenticate("BASIC",username,password)) {
            return AUTH_SUCCEED;
        }
        String realm = null;
        if(config!=null){
           realm = config.getRealmName();
        }
        // With no realm configured, host and port are used. Example: server name web1 and port
        // 8080 give realm "web1:8080".
        if(realm==null){
           realm = request.getServerName()+":"+request.getServerPort();
        }
        response.setHeader("WWW-Authenticate","Basic realm=\""+realm+"\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        // A supplied but rejected username gives AUTH_FAILED. Missing or unparsable credentials
        // give AUTH_INCOMPLETE. Both come after the 401 challenge.
        return (username != null)? AUTH_FAILED:AUTH_INCOMPLETE;
    }

    /**
     * The handler's result is returned unchanged. Only when it equals AUTH_SUCCEED is the named
     * user logged on here, with an SSOCredential as the credential.
     */
    private int authCentralAuthentication(LoginConfig config) throws IOException {
        // Get the single instance of the AuthCentral API.
        AuthCentralFactory authCentralFactory = AuthCentralFactory.getInstance();
        // Create an AuthCentralHandler
        AuthCentralHandler authCentralHandler = authCentralFactory.newAuthCentralHandler();
        // call the authenticate() method which returns the auth status code.
        int result = authCentralHandler.authenticate(request, response);
        String username = null;
        if (result == AUTH_SUCCEED) {
            // The user authenticated successfully. Get the user's name
            username = authCentralHandler.getUserName();
            // The user is already authenticated, so an SSOCredential is used as the credential.
            authenticate("AUTH-CENTRAL", username, new SSOCredential());
        }
        return result;
    }

    private int formAuthentication(LoginConfig config) throws IOException{
        // The decoded URI is compared with pages prefixed by the context root. Example: root
        // "/app" and login page "/login.jsp" give "/app/login.jsp".
        String currentURL = Utils.urlDecode( request.getRequestURI());
        String loginURL = container.getContextRoot()+config.getFormLoginPage();
        String errorURL = container.getContextRoot()+config.getFormErrorPage();

        if(currentURL.equals(loginURL) || currentURL.equals(errorURL)){
            return AUTH_CONTINUE;
        }else if (currentURL.endsWith("/j_security_check")){
            return AUTH_CONTINUE;
        }else{
            HttpSession session = request.getSession(true);
            // Credentials are taken from the session and removed at once, so each pair is tried
            // only once. A wrong pair forwards to the error page and returns AUTH_FAILED.
            String username = (String)session.getAttribute("j_username");
            String password = (String)session.getAttribute("j_password");
            session.removeAttribute("j_username");
            session.removeAttribute("j_password");
            if(username != null && password != null) {
                if (authenticate("FORM",username,password)) {
                    return AUTH_SUCCEED;
                }else{
                    try{
                        RequestDispatcher rd =
                             request.getRequestDispatcher(config.getFormErrorPage());
                        rd.forward(request, response);
                    } catch (Exception ex){}
                    return AUTH_FAILED;
                }
            }
            // The full URL including the query is saved. Example: "/app/report" with "id=7" is
            // stored as "/app/report?id=7".
            if(request.getQueryString()!=null){
                currentURL = currentURL + '?'+ request.getQueryString();
            }
            session.setAttribute("original_url", currentURL);
            response.sendRedirect(response.encodeURL(loginURL));
            return AUTH_INCOMPLETE;
        }
    }

    /**
     * The certificate chain from the standard servlet request attribute is the credential, and the
     * username is null. No chain or a rejected logon sends 403 and AUTH_FAILED.
     */
    private int clientCertAuthentication(LoginConfig config) throws IOException {
        X509Certificate certs[] = (X509Certificate[])
            request.getAttribute("javax.servlet.request.X509Certificate");
        if(certs!=null && certs.length>0){
            if(authenticate("CLIENT_CERT", null, certs))
                return AUTH_SUCCEED;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return AUTH_FAILED;
    }

    /**
     * Returns true only after sending an HTTPS redirect. A secure request, or one meeting the
     * user-data rule, returns false at once. The mutual-auth port is used for CLIENT-CERT login or
     * when the VM option is set.
     */
    private boolean enforceTransportGuarantee() throws IOException {
        if (request.isSecure() || container.checkUserDataPermission(request))
            return false;

        LoginConfig login = container.getWebModule().getLoginConfig();
        int port;
        //如果配置了客户端双向认证，则强制重定向至双向认证端口来访问。
        if ((login != null && "CLIENT-CERT".equals(login.getAuthMethod())) ||
            VMOptions.isUseMutualAuthPort())
            port = container.getServer().getMutualAuthPort();
        else
            port = container.getServer().getSecurePort();

        if (port > 0) {
            String url = "https://" + request.getServerName();

            if (port != 443)
                url += ":" + port;

            url += request.getRequestURI();

            if (request.getQueryString() != null)
                url += '?' + request.getQueryString();

            response.sendRedirect(response.encodeURL(url));
            return true;
        }
        return false;
    }

    /**
     * Prefers the include request URI attribute, so an included resource reports its own path;
     * otherwise the decoded request URI is used.
     */
    public String toString(){
        String s = "context="+container.getServletContextName();
        if(request!=null){
            String uri = (String)request.getAttribute("javax.servlet.include.request_uri");
            if(uri==null) uri = Utils.urlDecode(request.getRequestURI());
            s = s+", uri="+uri;
        }
        return s;
    }

    /**
     * The realm and password-encryption flag come from the application that owns the web module.
     */
    protected String currentRealm() throws Exception{
        return  container.getWebModule().getApplication().getRealmName();
    }

    protected boolean isPwdTransEncrypted(){
        return  container.getWebModule().getApplication().isPwdTransEncrypted();
    }

    public AppContext getAppContext(){
        return container.getWebModule().getApplication().getAppContext();
    }

    public ModuleContext getModuleContext(){
        return container.getWebModule().getModuleContext();
    }

    /**
     * With delegate loading off, a ServletClassLoader is replaced by its delegate's classes
     * loader; any other loader is returned unchanged.
     */
    protected ClassLoader getClassLoader() {
        ClassLoader classloader = container.getClassLoader();
        if (!USE_DELEGATE_ClASSES_LOADER && classloader instanceof ServletClassLoader)
            classloader = ((ServletClassLoader)classloader).getDelegate().getClassesLoader();
        return classloader;
    }
}
