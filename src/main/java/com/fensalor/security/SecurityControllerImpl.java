/*
 * Keeps one login context for the process and a per-thread stack of impersonation contexts, and
 * passes user and group administration on to a MasterSecurityController. That controller comes
 * from postInit on a server, or is resolved from the ORB on first use. Login turns a raw
 * credential (password string or chars, X.509 certificates, a GSS or SSO credential) into one
 * normal form. It then authenticates it, either locally or over a MuxSocket to the authenticator
 * host, and wraps the resulting token and credential in a SecurityContext. Lookups read the top of
 * the calling thread's stack first and fall back to the process context. On a server, tokens given
 * to impersonate are checked against a weak cache of tokens accepted before, or verified with a
 * public key fetched once from the master controller.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.net.MuxSocket;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.PasswordCredential2;
import com.fensalor.security.sso.SSOCredential;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.security.Policy;
import java.security.Principal;
import java.security.PublicKey;
import java.security.acl.Group;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.rmi.PortableRemoteObject;

import org.ietf.jgss.GSSCredential;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;

public final class SecurityControllerImpl extends LocalObject
    implements SecurityController, SecurityAdmin
{
    /**
     * Only the first non-null value sticks, because orb(ORB) assigns only while this is still
     * null; factory() needs it whenever msc has not been set.
     */
    private ORB orb;

    /**
     * Set directly by postInit on a server; otherwise resolved by factory() on first use and then
     * reused.
     */
    private MasterSecurityController msc;

    /**
     * True only after postInit; a server instance refuses login and really verifies tokens passed
     * to impersonate.
     */
    private boolean isServer;
    /**
     * Fetched from the master controller on the first remote authentication and reused afterwards;
     * authPort is only meaningful once authHost is non-null.
     */
    private String  authHost;
    private int     authPort;

    /**
     * Cached after the first successful fetch; if the fetch fails it stays null, so the next
     * verification tries again.
     */
    private PublicKey  verifyKey;
    /**
     * Created once by getImpersonateToken and then reused for every later impersonation request.
     */
    private Object     serverToken;

    private Logger log;

    SecurityControllerImpl() {
    }

    public ORB orb() {
        return orb;
    }

    public void orb(ORB orb) {
        if (this.orb == null) {
            this.orb = orb;
        }
    }

    /**
     * Besides binding the master controller, this marks the instance as a server and publishes it
     * as Security.primary.
     */
    void postInit(MasterSecurityController msc) {
        this.msc = msc;
        this.isServer = true;
        this.log = Logger.getLogger("service.Security");
        Security.primary = this;
    }

    public MasterSecurityController factory() {
        if (msc == null) {
            try {
                msc = (MasterSecurityController)
                    PortableRemoteObject.narrow(
                        orb.resolve_initial_references("SecurityService"),
                        MasterSecurityController.class
                    );
            }
            catch (Exception ex) {
                // Any resolve or narrow failure is rethrown as a CORBA INTERNAL that carries the
                // original exception as its cause.
                RuntimeException t = new INTERNAL("Unable to resolve SecurityService");
                t.initCause(ex);
                throw t;
            }
        }
        return msc;
    }

    public synchronized void login(String userid, Object cred)
        throws RemoteException, AuthenticationException
    {
        if (isServer) {
            throw new AlreadyAuthenticatedException();
        }
        if (getProcessSecurityContext() != null) {
            throw new AlreadyAuthenticatedException();
        }

        // Authentication finishes before anything is stored, so a failure leaves the process
        // context unset and login can be retried.
        SecurityContext context = logonUser(userid, cred);
        setProcessSecurityContext(context);
    }

    public SecurityContext
        logonUser(String userid, Object cred)
            throws RemoteException, AuthenticationException
    {
        // Because isCredentialRequired always returns true, an empty password is rejected here
        // before any network traffic.
        cred = normalizeCredential(userid, cred, isCredentialRequired());
        Object token = authenticate(userid, cred);
        return new SecurityContext(token, cred);
    }

    private Object
        authenticate(String userid, Object cred)
            throws RemoteException, AuthenticationException
    {
        // Boolean.getBoolean is true only when that system property is set to "true"; only
        // PasswordCredential can take this local path, and the realm suffix below is never applied
        // on it.
        if (cred instanceof PasswordCredential &&
                Boolean.getBoolean("com.fensalor.authenticator.local"))
        {
            ServerAuthenticator server =
                new ServerAuthenticator(factory(), log);
            return server.localPasswordAuthenticate(
                    userid, (PasswordCredential) cred);
        }

        if (authHost == null) {
            authHost = factory().getAuthenticatorHost();
            authPort = factory().getAuthenticatorPort();
        }
        Socket socket = null;
        // Only BindException is retried: retries goes 3, 2, 1, 0, so there are at most three
        // connection attempts before a RemoteException. Any other IOException fails on the first
        // attempt.
        int retries = 3;
        while (true) {
            try {
                socket = new MuxSocket(authHost, authPort, "auth");
            }
            catch (BindException ex) {
                if (--retries == 0) {
                    throw new RemoteException("communication error", ex);
                }
                continue;
            }
            catch (IOException ex) {
                throw new RemoteException("communication error", ex);
            }
            break;
        }

        // Appended only after the socket is open; for example "alice" in realm "corp" becomes
        // "alice@corp". Only the password and SSO branches actually pass userid on.
        String realmName = Security.getCurrentRealm();
        if (realmName != null) {
            userid +="@" + realmName;
        }

        try {
            // The branch depends on the normalized type, so the password form chosen in
            // normalizeCredential decides which authenticator speaks on the socket.
            if (cred instanceof PasswordCredential) {
                ClientAuthenticator auth =
                    new ClientAuthenticator(socket);
                return auth.authenticate(
                        userid, (PasswordCredential) cred);
            } else if (cred instanceof PasswordCredential2) {
                ClientAuthenticator2 auth =
                    new ClientAuthenticator2(socket);
                return auth.authenticate(
                        userid, (PasswordCredential2) cred);
            } else if (cred instanceof CertPath) {
                ClientCertificateAuthenticator auth =
                    new ClientCertificateAuthenticator(socket);
                return auth.authenticate((CertPath)cred);
            } else if (cred instanceof GSSCredential) {
                Krb5ClientAuthenticator auth =
                    new Krb5ClientAuthenticator(socket);
                return auth.authenticate((GSSCredential)cred);
            } else if (cred instanceof SSOCredential) {
                SSOAuthenticator auth =
                    new SSOAuthenticator(socket);
                return auth.authenticate(userid);
            } else {
                throw new AuthenticationException("Unsupported credential");
            }
        }
        catch(IOException ex) {
            throw new RemoteException("communication error", ex);
        }
        finally {
            // The socket is closed on every exit, including a returned token and a thrown
            // AuthenticationException; errors from close are swallowed so they cannot replace that
            // outcome.
            try {
                socket.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Clears only the process context; impersonation stacks held by threads are left as they are.
     */
    public synchronized void logout() {
        setProcessSecurityContext(null);
    }

    public void impersonate(Object token) {
        impersonate(token, null);
    }

    /**
     * A null token is accepted without verification. The pushed context is marked as an
     * impersonation so that revertToSelf on the same thread can pop it.
     */
    public void impersonate(Object token, Object cred) {
        if (token != null) {
            verifyAccessToken(token);
        }
        SecurityContext context = new SecurityContext(token, cred);
        context.setImpersonation();
        pushSecurityContext(context);
    }

    /**
     * Only the calling thread's stack is examined; the process context never counts, so calling
     * this without a prior impersonate on this thread fails.
     */
    public void revertToSelf() {
        SecurityContext context = getThreadSecurityContext();
        if (context == null) {
            throw new RuntimeException("null security context");
        }
        if (! context.isImpersonation()) {
            throw new RuntimeException("Not in impersonation state");
        }
        popSecurityContext();
    }

    /**
     * Needs the local master implementation, because the server token is minted by
     * MasterSecurityControllerImpl itself.
     */
    public Object getImpersonateToken(String userid) throws RemoteException {
        if (serverToken == null) {
            if (! (msc instanceof MasterSecurityControllerImpl)) {
                throw new SecurityException("Impersonation is disabled");
            }
            serverToken = ((MasterSecurityControllerImpl) msc).createServerAccessToken();
        }
        Object token;
        try {
            // The server token is pushed for the thread only for the duration of the remote call;
            // finally pops it even if impersonate throws, so the thread's stack is left as it was.
            pushSecurityContext(new SecurityContext(serverToken, null));
            token = factory().impersonate(userid);
        }
        finally {
            popSecurityContext();
        }
        return token;
    }

    public Object getAccessToken() {
        // A token found among the subject's credentials takes precedence over any SecurityContext.
        Object token =
            Security.getSubjectCredential(AccessToken.class);
        if (token != null) {
            return token;
        }

        SecurityContext context = getSecurityContext();
        if (context != null) {
            return context.getAccessToken();
        } else {
            return null;
        }
    }

    public Object getCredential() {
        SecurityContext context = getSecurityContext();
        if (context != null) {
            return context.getCredential();
        } else {
            return null;
        }
    }

    /**
     * Follows getAccessToken, so an impersonation on this thread changes the result; getLogonUser
     * below ignores the thread stack.
     */
    public Principal getCurrentUser() {
        AccessToken token = (AccessToken) getAccessToken();
        if (token != null) {
            return token.getPrincipal();
        } else {
            return null;
        }
    }

    public Principal getLogonUser() {
        SecurityContext context = getProcessSecurityContext();
        if (context != null) {
            AccessToken token = (AccessToken) context.getAccessToken();
            if (token != null) {
                return token.getPrincipal();
            }
        }
        return null;
    }

    public Principal getPrincipal(String name) throws RemoteException {
        checkUserid(name);
        return factory().getPrincipal(name);
    }

    public Principal getUser(String userid) throws RemoteException {
        checkUserid(userid);
        return factory().getUser(userid);
    }

    public Group getGroup(String name) throws RemoteException {
        checkGroupName(name);
        return factory().getGroup(name);
    }

    public Collection<Principal> getUsers() throws RemoteException {
        return factory().getUsers();
    }

    public Principal editUser(String userid, String password)
        throws RemoteException, SecurityAdminException
    {
        // Validation and the complexity check run before the delete, so a rejected password leaves
        // the existing entry in place.
        checkUserid(userid);
        Security.checkPasswordComplexity(password);
        factory().deleteUser(userid);
        return factory().addUser(userid, new Password(password));
    }

    public Principal addUser(String userid, String password)
        throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        Security.checkPasswordComplexity(password);
        Principal user = factory().addUser(userid, new Password(password));
        // Refreshes the global Policy so that permission grants see the changed user.
        Policy.getPolicy().refresh();
        return user;
    }

    public void deleteUser(String userid)
        throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        factory().deleteUser(userid);
        Policy.getPolicy().refresh();
    }

    public void disableUser(String userid)
        throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        factory().setUserDisabled(userid, true);
    }

    public void enableUser(String userid)
        throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        factory().setUserDisabled(userid, false);
    }

    public boolean isUserDisabled(String userid)
        throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        return factory().isUserDisabled(userid);
    }

    public void changePassword(String userid, String oldPassword,
            String newPassword) throws RemoteException, SecurityAdminException {
        checkUserid(userid);
        Security.checkPasswordComplexity(newPassword);
        factory().changePassword(userid,
                new Password(oldPassword), new Password(newPassword));
    }

    public Collection<Group> getGroups() throws RemoteException {
        return factory().getGroups();
    }

    public Group addGroup(String name) throws RemoteException, SecurityAdminException {
        checkGroupName(name);
        return factory().addGroup(name);
    }

    public void deleteGroup(String name) throws RemoteException, SecurityAdminException {
        checkGroupName(name);
        factory().deleteGroup(name);
        Policy.getPolicy().refresh();
    }

    public boolean
        addUserToGroup(String userid, String name)
            throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        checkGroupName(name);
        boolean add = factory().addUserToGroup(userid, name);
        Policy.getPolicy().refresh();
        return add;
    }

    public boolean
        removeUserFromGroup(String userid, String name)
            throws RemoteException, SecurityAdminException
    {
        checkUserid(userid);
        checkGroupName(name);
        boolean remove = factory().removeUserFromGroup(userid, name);
        Policy.getPolicy().refresh();
        return remove;
    }

    /**
     * Always true, so logonUser requires a non-empty password for password credentials.
     */
    public boolean isCredentialRequired() {
        return true;
    }

    //
    // Security Context
    //
    private SecurityContext processContext = null;

    /**
     * Each thread gets its own stack, created lazily by pushSecurityContext; a thread that never
     * pushed has a null stack here.
     */
    private ThreadLocal<Stack<SecurityContext>> threadContext = new ThreadLocal<Stack<SecurityContext>>();

    /**
     * The top of the thread stack wins; for example, during getImpersonateToken's call this
     * returns the server-token context instead of the login context.
     */
    public SecurityContext getSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        if ((stack != null) && (! stack.empty())) {
            return stack.peek();
        }
        else {
            return processContext;
        }
    }

    private SecurityContext getProcessSecurityContext() {
        return processContext;
    }

    public void setProcessSecurityContext(SecurityContext context) {
        processContext = context;
    }

    private SecurityContext getThreadSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        if ((stack != null) && (! stack.empty())) {
            return stack.peek();
        }
        else {
            return null;
        }
    }

    private void pushSecurityContext(SecurityContext context) {
        Stack<SecurityContext> stack = threadContext.get();
        if (stack == null) {
            stack = new Stack<SecurityContext>();
            threadContext.set(stack);
        }
        stack.push(context);
    }

    /**
     * A missing stack throws EmptyStackException directly; an existing but empty stack throws the
     * same exception from Stack.pop.
     */
    private SecurityContext popSecurityContext() {
        Stack<SecurityContext> stack = threadContext.get();
        if (stack == null) {
            throw new EmptyStackException();
        }
        return stack.pop();
    }

    /**
     * Every caller must pass an AccessToken; the cache and signature checks run only on a server,
     * so on a client any AccessToken instance passes.
     */
    private void verifyAccessToken(Object obj) {
        if (! (obj instanceof AccessToken)) {
            throw new SecurityException("Bad access token");
        }
        if (isServer) {
            AccessToken token = (AccessToken) obj;
            boolean valid = false;
            AccessToken cached = getCachedAccessToken(token);
            if (cached != null) {
                // A token whose id is cached is accepted only if it equals the cached token; the
                // signature is checked only on a cache miss.
                valid = cached.equals(token);
            } else {
                PublicKey key = getVerifyKey();
                valid = (key != null && token.verify(key));
            }
            if (valid == false) {
                log.fatal("ACCESS TOKEN VERIFYING FAILED: " +
                        token.getPrincipalName() + " FROM " + token.getClientHost());
                throw new SecurityException("Bad access token");
            }
            // Stores even after a cache hit, replacing the entry with the token just checked.
            cacheAccessToken(token);
        }
    }

    /**
     * Maps a token id to its last verified token; the keys are weak, so entries can vanish once
     * nothing else refers to the key; initial capacity is 101.
     */
    private Map<Object, AccessToken> tokenCache =
         new WeakHashMap<Object, AccessToken>(101);

    private AccessToken getCachedAccessToken(AccessToken token) {
        AccessToken result;
        synchronized (tokenCache) {
            result = tokenCache.get(token.getId());
        }
        return result;
    }

    private void cacheAccessToken(AccessToken token) {
        // A clone of the id is used as the key; lookups in getCachedAccessToken use the token's
        // own id, so the two must match through equals and hashCode.
        Object id = token.getId().clone();
        synchronized (tokenCache) {
            tokenCache.put(id, token);
        }
    }

    private PublicKey getVerifyKey() {
        if (verifyKey == null) {
            try {
                verifyKey = factory().getVerifyKey();
            }
            catch(RemoteException e) {
                // A failed fetch is only logged; the null key then fails verification in
                // verifyAccessToken.
                log.warning("THROW", e);
            }
        }
        return verifyKey;
    }

    private void checkUserid(String userid) {
        if (userid == null || userid.length() == 0) {
            throw new IllegalArgumentException("User id is required");
        }
    }

    private void checkGroupName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Group name is required");
        }
    }

    /**
     * GSS, SSO and certificate credentials return before checkUserid runs, so only password
     * credentials need a non-empty userid.
     */
    private Object normalizeCredential(String userid, Object cred, boolean required) {
        char[] password;
        if (cred instanceof GSSCredential) {
            return (GSSCredential) cred;
        }
        else if (cred instanceof SSOCredential) {
            return cred;
        }
        try {
            if (cred instanceof CertPath) {
                return (CertPath) cred;
            }
            else if (cred instanceof X509Certificate[]) {
                // The array is copied in its existing order, and generateCertPath builds the path
                // in that order.
                X509Certificate[] certs = (X509Certificate[])cred;
                List<X509Certificate>  certList = Utils.newList();
                for (X509Certificate cert : certs) {
                    certList.add(cert);
                }
                CertificateFactory certFac = CertificateFactory.getInstance("X.509");
                return certFac.generateCertPath(certList);
            }
            else if (cred instanceof X509Certificate) {
                List<X509Certificate> certList = Utils.newList();
                certList.add((X509Certificate)cred);
                CertificateFactory certFac = CertificateFactory.getInstance("X.509");
                return certFac.generateCertPath(certList);
            }
        }
        catch(CertificateException ex) {
            // Any certificate parsing failure becomes an IllegalArgumentException without the
            // original exception attached.
            throw new IllegalArgumentException("Invalid X.509 Certificate");
        }
        if (cred == null) {
            // A null credential becomes an empty password, which the required check below rejects
            // whenever required is true.
            password = new char[0];
        }
        else if (cred instanceof String) {
            password = ((String) cred).toCharArray();
        }
        else if (cred instanceof char[]) {
            // The caller's array is used directly, not copied.
            password = (char[]) cred;
        }
        else {
            throw new IllegalArgumentException("Unrecoginized credential");
        }
        checkUserid(userid);
        if (password.length == 0 && required) {
            throw new IllegalArgumentException("Credential required");
        }
        // A PasswordCredential is the only form that authenticate can check locally; otherwise the
        // password goes to ClientAuthenticator2 as a PasswordCredential2.
        if (Security.getPwdTransEncrypted()) {
            return new PasswordCredential(userid, password);
        }
        else {
            return new PasswordCredential2(userid, password);
        }
    }
}
