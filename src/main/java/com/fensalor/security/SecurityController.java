/*
 * Contract for authentication, impersonation and principal lookup, reached through Security either
 * as the CORBA-resolved primary controller or as a credential of the caller's Subject. login and
 * logonUser both take a user name and an opaque credential; logonUser also returns a
 * SecurityContext, the type that setProcessSecurityContext accepts. Lookups by name declare
 * RemoteException because they may go remote.
 */
package com.fensalor.security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;

import org.omg.CORBA.ORB;

public interface SecurityController {

    /**
     * Login the user.
     * @param username the username to be logon.
     * @param credential the credential used for authentication.
     */
    public void login (String username, Object credential)
        throws RemoteException, AuthenticationException;
    public void logout();

    public SecurityContext logonUser(String userName, Object credential)
        throws RemoteException, AuthenticationException;

    public void impersonate(Object accessToken)
        throws SecurityException;

    public void impersonate(Object accessToken, Object credential)
        throws SecurityException;

    public Object getImpersonateToken(String username)
        throws RemoteException;

    public void revertToSelf();

    public Principal getCurrentUser();

    public Principal getLogonUser();

    public Object getAccessToken();

    public Object getCredential();

    public SecurityContext getSecurityContext();

    public Principal getPrincipal(String name)
	throws RemoteException;

    public Principal getUser(String name)
	throws RemoteException;

    public Group getGroup(String name)
	throws RemoteException;

    public ORB orb();

    /**
     * Set the current's process coppied security context.
     */
    public void setProcessSecurityContext(SecurityContext sc);
}
