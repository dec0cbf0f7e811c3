/*
 * Extends the controller contract with administration of users, groups and group membership, each
 * call able to fail with RemoteException. Operations that change state also declare
 * SecurityAdminException for rejected requests. Security.getSecurityAdmin reaches an
 * implementation by casting the current controller to this type.
 */
package com.fensalor.security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collection;

public interface SecurityAdmin extends SecurityController {
    Collection<Principal> getUsers() throws RemoteException;
    Principal addUser(String userName, String password)
	throws RemoteException, SecurityAdminException;
    Principal editUser(String userName, String password)
	throws RemoteException, SecurityAdminException;
    void deleteUser(String userName)
	throws RemoteException, SecurityAdminException;
    void disableUser(String userName)
	throws RemoteException, SecurityAdminException;
    void enableUser(String userName)
	throws RemoteException, SecurityAdminException;
    boolean isUserDisabled(String userName)
	throws RemoteException, SecurityAdminException;
    /**
     * Takes the old password as well as the new one, unlike editUser, which takes only the new
     * one.
     */
    void changePassword(String userName, String oldPassword, String newPassword)
	throws RemoteException, SecurityAdminException;
    Collection<Group> getGroups() throws RemoteException;
    Group addGroup(String groupName)
	throws RemoteException, SecurityAdminException;
    void deleteGroup(String groupName)
	throws RemoteException, SecurityAdminException;
    boolean addUserToGroup(String userName, String groupName)
	throws RemoteException, SecurityAdminException;
    boolean removeUserFromGroup(String userName, String groupName)
	throws RemoteException, SecurityAdminException;
}
