/*
 * Supplies JNDI initial contexts backed by CNContext and, when the environment names a principal,
 * logs that user on through the ORB's SecurityController before returning the context. Login runs
 * after the context is built because the controller is reached through the context's ORB. Any
 * login failure surfaces as a NamingException subclass, so the caller gets no context.
 */
package com.fensalor.naming.jndi;

import com.fensalor.security.AlreadyAuthenticatedException;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.SecurityContext;
import com.fensalor.security.SecurityController;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.omg.CORBA.ORB;

/**
 * An initial context factory for creating naming contexts.
 **/
public class CNContextFactory implements InitialContextFactory{
    /**
     * Creates a naming namespace context.
     **/
    public Context getInitialContext(Hashtable env) throws NamingException {
        CNContext ctx = new CNContext(env);
        loginIfNecessary(ctx, env);
        return ctx;
    }

    /**
     * Login the current user with the specified security attributes
     * if the java.naming.security.authentication property is not set to none.
     **/
    private void loginIfNecessary(CNContext ctx, Hashtable env) throws NamingException{
        // A null environment carries no security properties, so no login is tried.
        if (env == null)
            return;
		
        String auth = (String)env.get("java.naming.security.authentication");
        Object principal = env.get("java.naming.security.principal");
        Object credential = env.get("java.naming.security.credentials");
        // An absent authentication property is treated like any value other than none: login
        // happens whenever a principal is given, and a null credential is passed on as is.
        if (auth == null ||
            auth.equals("none") == false) {
            if (principal != null) {
                login(ctx, auth, principal, credential);
            }
        }
    }

    /**
     * Login the current user with the specified credential information.
     **/
    private void login(CNContext ctx, String auth, Object principal, Object credential) throws NamingException{
        String userid;
        if (principal instanceof String) {
            userid = (String)principal;
        } else
        if (principal instanceof Principal) {
            userid = ((Principal)principal).getName();
        } else {
            // Thrown before the try block, so it reaches the caller as a ConfigurationException
            // rather than being rewrapped below.
            throw new ConfigurationException("Invalid principal property");
        }
		
        try {
            ORB orb = ctx.getORB();
            SecurityController sc = (SecurityController)
                orb.resolve_initial_references("SecurityController");
            // The shortcut applies only when the same user is current and both the stored and the
            // given credentials are Strings that compare equal; a non-String credential forces a
            // fresh logon even for the same user.
            if (sc.getCurrentUser() != null &&
                sc.getCurrentUser().getName().compareTo(userid) == 0) {
                if (sc.getCredential() instanceof String &&
                    credential instanceof String) {
                    String ca = (String)sc.getCredential();
                    String cb = (String)credential;
                    if (ca.compareTo(cb) == 0) {
                        return; //  Already logged in.
                    }
                }
            }
			
            SecurityContext context = sc.logonUser(userid, credential);
            // The new security context's token and credential become the current identity.
            sc.impersonate(context.getAccessToken(),
                           context.getCredential());
        } catch (AlreadyAuthenticatedException ex) {
            // This is fine.
        } catch (AuthenticationException ex) {
            NamingException nex = new javax.naming.AuthenticationException();
            nex.setRootCause(ex);
            throw nex;
        } catch (RemoteException ex) {
            NamingException nex = new CommunicationException();
            nex.setRootCause(ex);
            throw nex;
        } catch (Exception ex) {
            NamingException nex = new NamingException("Unexpected error");
            nex.setRootCause(ex);
            throw nex;
        }
    }
}
