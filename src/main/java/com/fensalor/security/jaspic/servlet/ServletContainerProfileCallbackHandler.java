package com.fensalor.security.jaspic.servlet;

import com.fensalor.deploy.runtime.LoginConfig;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.GroupImpl;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;
import com.fensalor.security.jaspic.AppservAccessController;
import com.fensalor.web.container.WebContainer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.callback.PasswordValidationCallback;
import javax.security.auth.x500.X500Principal;

/**
 * Jaspic style callback handler.
 */

public class ServletContainerProfileCallbackHandler implements CallbackHandler {
	 private static final String CERTIFICATE = "certificate";
	 private WebContainer webContainer;
	 
	 /**
	  * The container is kept to read the module's login configuration when a caller principal is
	  * processed.
	  */
	 public ServletContainerProfileCallbackHandler(WebContainer webContainer) {
         this.webContainer = webContainer;
	 }
	 
	 /**
	     * Handles only the following callbacks.
	     * 
	     * <pre>
	     * 1. PasswordValidationCallback
	     * 2. CallerPrincipalCallback
	     * 3. GroupPrincipalCallback
	     * </pre>
	     * 
	     * See handle API in <code>CallbackHandler</code>.
	     * 
	     * @param callbacks
	     *            An array of <code>Callback</code> objects provided by an
	     *            underlying security service which contains the information
	     *            requested by an underlying security service to be retrieved or
	     *            displayed.
	     * @exception java.io.IOException
	     *                if an input or output error occurs. <p>
	     * @exception UnsupportedCallbackException
	     *                if the implementation of this method does not support one
	     *                or more of the Callbacks specified in the
	     *                <code>callbacks</code> parameter.
	     */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        // A null array is accepted as "nothing to do"; a null element is not, since it fails the
        // support check and is thrown as unsupported.
        if (callbacks == null) {
            return;
        }

        // Callbacks run in array order and processing stops at the first unsupported one, so
        // earlier callbacks may already have changed the Subject or the current user.
        for (Callback callback : callbacks) {
            if (!isSupportedCallback(callback)) {
                throw new UnsupportedCallbackException(callback);
            } else {
                processCallback(callback);
            }
        }
    }
	
	 /**
	     * Checks the validity of the Callback.
	     * 
	     * @param callback
	     *            Callback.
	     * 
	     * @return boolean true if valid, false otherwise.
	     */
	    private boolean isSupportedCallback(Callback callback) {

	        boolean isSupported = false;

	        if (callback instanceof PasswordValidationCallback ||
	                callback instanceof CallerPrincipalCallback ||
	                callback instanceof GroupPrincipalCallback) {
	            isSupported = true;

	        }
	        return isSupported;
	    }

	    /**
	     * Process Callback.
	     * 
	     * Creates a Principal in the Subject for CallerPrincipalCallback,
	     * GroupPrincipalCallback, and validates the password for
	     * PasswordValidationCallback.
	     * 
	     * @param callback
	     *            Callback the JASPIC authentication module should process.
	     * 
	     * @exception UnsupportedCallbackException
	     *                if the callback is not an instance of the above listed
	     *                callbacks.
	     */
	    protected void processCallback(Callback callback) throws UnsupportedCallbackException {

	        if (callback instanceof CallerPrincipalCallback) {
	            processCallerPrincipal((CallerPrincipalCallback) callback);

	        } else if (callback instanceof GroupPrincipalCallback) {
	            processGroupPrincipal((GroupPrincipalCallback) callback);

	        } else if (callback instanceof PasswordValidationCallback) {
	            processPasswordValidation((PasswordValidationCallback) callback);

	        } else {
	            // Reached only if a subclass widens isSupportedCallback without extending this
	            // dispatch.
	            throw new UnsupportedCallbackException(callback);
	        }
	    }

	    /*
	     * Log on with the user name and password from the Callback and store the result in it.
	     */
	    private void processPasswordValidation(PasswordValidationCallback pwdCallback) {

	        String username = pwdCallback.getUsername();
	        char[] password = pwdCallback.getPassword();
	        SecurityController ssc = Security.getSecurityController();
	        try {
	            // On failure the password array is left uncleared, because the exception skips the
	            // wipe below.
	            ssc.logonUser(username, password);
	            // clear the password
	            if (password != null) {
	                for (int i = 0; i < password.length; i++) {
	                    password[i] = ' ';
	                }
	            }
	            pwdCallback.setResult(true);
	        } catch (Exception e) {
	            // Any logon failure, including a runtime one, becomes a false result instead of an
	            // exception.
	            pwdCallback.setResult(false);
	        }
	    }

	    /*
	     * Create group Principal(s) in the Subject from the entries in the Callback,
	     * or remove all group Principals when the Callback has no groups.
	     */
	    private void processGroupPrincipal(GroupPrincipalCallback gpCallback) {

	        final Subject fs = gpCallback.getSubject();
	        final String[] groups = gpCallback.getGroups();

	        // Three cases: non-empty groups are added, null removes every GroupImpl already in the
	        // Subject, and an empty array leaves the Subject unchanged.
	        if (groups != null && groups.length > 0) {

	            AppservAccessController.doPrivileged(new PrivilegedAction() {
	                
	                public Object run() {

	                    for (String group : groups) {
	                        // Uses the Subject's live principal set, so duplicates are collapsed
	                        // by that set.
	                        fs.getPrincipals().add(new GroupImpl(group));
	                    }
	                    return fs;
	                }
	            });

	        } else if (groups == null) {
	            AppservAccessController.doPrivileged(new PrivilegedAction() {

	                public Object run() {

	                    Set<Principal> principalSet = fs.getPrincipals();
	                    // Only GroupImpl principals are removed; group principals of other classes
	                    // stay.
	                    principalSet.removeAll(fs.getPrincipals(GroupImpl.class));
	                    return fs;
	                }
	            });
	        }
	    }

	    /*
	     * Create Principal(s) in the Subject from the entries in the Callback.
	     */
	    private void processCallerPrincipal(CallerPrincipalCallback cpCallback) {

	        Principal principal = cpCallback.getPrincipal();
	        final Subject subject = cpCallback.getSubject();

	        boolean isCert = false;

	       
	        // Under CLIENT-CERT (matched case-insensitively) a bare name is read as an X.500
	        // distinguished name, otherwise as a plain user name.
	        final LoginConfig config = webContainer.getWebModule().getLoginConfig();
	        String method = null;
	        if(config != null)
	            method = config.getAuthMethod();
	        if (method != null && method.equalsIgnoreCase("CLIENT-CERT")) {
	            isCert = true;
	        }
	        if (principal == null) {
	            if (cpCallback.getName() != null) {
	                if (isCert) {
	                    principal = new X500Principal(cpCallback.getName());
	                } else {
	                    principal = new PrincipalImpl(cpCallback.getName());
	                }
	            } else {
	                // With neither principal nor name the caller becomes the anonymous principal.
	                principal = Security.ANONYMOUS;
	            }
	        }
	        //  login Principal
	        if (principal instanceof X500Principal) {
	            SecurityController ssc = Security.getSecurityController();
	            try {
	                // X500 principals are logged on as a certificate identity with no user name;
	                // this holds for a principal passed in directly too, not only one built here.
	                ssc.logonUser(null, principal);
	            } catch (RemoteException e) {
	                // Checked failures are wrapped in unchecked exceptions so they pass through
	                // handle, whose signature only allows IOException and
	                // UnsupportedCallbackException.
	                throw new RuntimeException(new AuthException(e.getMessage()));
	            } catch (AuthenticationException e) {
	                throw new RuntimeException(new AuthException(e.getMessage()));
	            }
	        } else {
	            //  impersonate Principal
	            SecurityController ssc = Security.getSecurityController();
	            // The current user is switched to the server identity before the token is
	            // requested; if getImpersonateToken or impersonate throws, it becomes the anonymous
	            // principal.
	            Security.setCurrentUser(Security.SERVER);
	            Object impersonateToken;
	            try {
	                impersonateToken = ssc.getImpersonateToken(principal.getName());
	                ssc.impersonate(impersonateToken);
	            } catch (RemoteException e) {
	                Security.setCurrentUser(Security.ANONYMOUS);
	                throw new RuntimeException(new AuthException(e.getMessage()));
	            }      
	            // Only after successful impersonation does the current user become the caller
	            // principal.
	            Security.setCurrentUser(principal);
	        }

	        // A null Subject still gets the logon or impersonation above; only the add to the
	        // Subject is skipped.
	        if (subject != null) {

	            final Subject fs = subject;
	            final Principal fp = principal;

	            AppservAccessController.doPrivileged(new PrivilegedAction() {

	                public Object run() {

	                    fs.getPrincipals().add(fp);
	                    return fs;
	                }
	            });
	        }
	    }
}
