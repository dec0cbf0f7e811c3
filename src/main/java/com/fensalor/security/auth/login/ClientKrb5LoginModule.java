/*
 * Extends the JDK Kerberos login module so that, after the Kerberos login, the client also logs on
 * to a remote security controller reached over CORBA. login finds the server URL, trying the
 * system property, then the "url" option, then a URLCallback. It then runs the Kerberos login and
 * resolves the controller through an ORB for that host and port. commit builds an initiate-only
 * GSS credential as the subject, hands it to the controller, and stores the returned access token
 * and the controller among the subject's private credentials. abort and logout remove those two
 * entries before delegating, so login must precede commit on the same instance.
 */
package com.fensalor.security.auth.login;

import com.fensalor.corba.ORBManager;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;
import com.fensalor.security.auth.callback.URLCallback;
import com.fensalor.util.StringManager;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.omg.CORBA.ORB;

public class ClientKrb5LoginModule extends Krb5LoginModule {

    /**
     * Copies of the initialize arguments, kept for use in login and commit.
     */
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;

    /**
     * True only between a successful commit and the next abort or logout; tells cleanState whether
     * the subject holds the token and controller.
     */
    private boolean succeeded;
    private Object accessToken;
    private SecurityController controller;

    private static StringManager sm = StringManager.getManager();

    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {
        super.initialize(subject, callbackHandler, sharedState, options);

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;
    }

    public boolean login() throws LoginException {
        // The JNDI provider URL system property takes precedence over the module's "url" option.
        String url = System.getProperty(Context.PROVIDER_URL);
        if (url == null) {
            url = (String) options.get("url");
        }

        // The user is asked only when neither source gives a non-empty URL; the result can still
        // be null if the handler sets neither a URL nor a name.
        if (url == null || url.length() == 0) {
            if (callbackHandler == null) {
                throw new LoginException(
                    "No callback handler available to garner authentication information from the user");
            }

            Callback[] callbacks = new Callback[1];
            callbacks[0] = new URLCallback(sm.get("login.server"), "localhost");
            try {
                callbackHandler.handle(callbacks);
                url = ((URLCallback)callbacks[0]).getURL();
            } catch (IOException ex) {
                throw new LoginException(ex.toString());
            } catch (UnsupportedCallbackException ex) {
                throw new LoginException("Callback not available to garner authentication information from user");
            }
        }

        // The Kerberos login runs before any connection, so a failed Kerberos login never resolves
        // an ORB.
        if (!super.login()) {
            return false;
        }

        // Connect to controller
        try {
            URI uri = new URI(url);
            ORB orb = ORBManager.getORB(uri.getHost(), uri.getPort());
            controller = (SecurityController) orb.resolve_initial_references("SecurityController");
            return true;
        } catch (Exception ex) {
            throw new LoginException(ex.toString());
        }
    }

    public boolean commit() throws LoginException {
        // The Kerberos commit must place the ticket in the subject first, because the GSS call
        // below runs as that subject.
        if (!super.commit()) {
            return false;
        }

        final GSSCredential krb5Cred;
        try {
            // Runs as the subject with a null access control context, so GSSManager can draw on
            // the Kerberos credentials just committed to it.
            krb5Cred = (GSSCredential) Subject.doAsPrivileged(subject, new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    return manager.createCredential(GSSCredential.INITIATE_ONLY);
                }
            }, null);
        } catch (PrivilegedActionException ex) {
            throw new LoginException("Cannot obtain Kerberos credentials: " + ex);
        }

        // Login user through controller
        try {
            // A rejection by the controller (AuthenticationException) is reported as
            // FailedLoginException, while a remote failure becomes a plain LoginException.
            SecurityContext context = controller.logonUser(null, krb5Cred);
            accessToken = context.getAccessToken();
        } catch (RemoteException ex) {
            throw new LoginException(ex.toString());
        } catch (AuthenticationException ex) {
            throw new FailedLoginException(ex.toString());
        }

        // The contains checks keep a repeated commit from adding duplicates to the private
        // credential set.
        if (!subject.getPrivateCredentials().contains(accessToken)) {
            subject.getPrivateCredentials().add(accessToken);
        }

        if (!subject.getPrivateCredentials().contains(controller)) {
            subject.getPrivateCredentials().add(controller);
        }

        succeeded = true;
        return true;
    }

    /**
     * Local state is cleared first, and the superclass abort always runs afterwards.
     */
    public boolean abort() throws LoginException {
        cleanState();
        return super.abort();
    }

    public boolean logout() throws LoginException {
        cleanState();
        return super.logout();
    }

    /**
     * Removes the token and controller only if commit succeeded, then resets all three fields, so
     * a second call has no further effect.
     */
    private void cleanState() {
        if (succeeded) {
            subject.getPrivateCredentials().remove(accessToken);
            subject.getPrivateCredentials().remove(controller);
        }

        succeeded = false;

        accessToken = null;
        controller = null;
    }
}
