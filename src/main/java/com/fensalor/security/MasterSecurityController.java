/*
 * Declares the operations a security controller offers over RMI: locating the authenticator and
 * its verification key, looking up and impersonating principals, managing users, groups and
 * passwords, issuing access tokens, and handing out a SecureRandom and a Kerberos principal and
 * credential. Every method declares RemoteException, as a Remote interface requires; the user and
 * group changes, disabled-state queries, token creation, and the SecureRandom and Kerberos getters
 * also declare SecurityAdminException.
 */
package com.fensalor.security;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.Collection;

import org.ietf.jgss.GSSCredential;

public interface MasterSecurityController extends Remote {
	public String getAuthenticatorHost() throws RemoteException;
	public int getAuthenticatorPort() throws RemoteException;
	public PublicKey getVerifyKey() throws RemoteException;
	public Object impersonate(String user) throws RemoteException;
	public Principal getPrincipal(String realm) throws RemoteException;
	public Principal getUser(String name) throws RemoteException;
	public Group getGroup(String name) throws RemoteException;
	public Collection<Principal> getUsers() throws RemoteException;
	public Principal addUser(String name, Password password) throws RemoteException, SecurityAdminException;
	public void deleteUser(String name) throws RemoteException, SecurityAdminException;
	public void setUserDisabled(String name, boolean disabled) throws RemoteException, SecurityAdminException;
	public boolean isUserDisabled(String name) throws RemoteException, SecurityAdminException;
	public void changePassword(String name, Password oldPassword, Password newPassword) throws RemoteException, SecurityAdminException;
	public Collection<Group> getGroups() throws RemoteException;
	public Group addGroup(String name) throws RemoteException, SecurityAdminException;
	public void deleteGroup(String name) throws RemoteException, SecurityAdminException;
	public boolean addUserToGroup(String userName, String groupName) throws RemoteException, SecurityAdminException;
	public boolean removeUserFromGroup(String userName, String groupName) throws RemoteException, SecurityAdminException;
	public Object createAccessToken(String usr, Principal group, String realm) throws RemoteException, SecurityAdminException;
	/**
	 * Arguments and results here cross RMI, so their runtime objects must be serializable or
	 * remote, including this SecureRandom and the GSSCredential below.
	 */
	public SecureRandom getSecureRandom() throws RemoteException, SecurityAdminException;
	public String getKrb5Principal() throws RemoteException, SecurityAdminException;
	public GSSCredential getKrb5Credential() throws RemoteException, SecurityAdminException;
}
