/*
 * Lets every query through. For each other operation it requires the current user to be the admin
 * user, the cluster admin user, or a member of the "administrators" group. The connection id,
 * class name, MBean names and action are ignored. When a system security manager is installed, no
 * check is made here at all. A denial throws SecurityException, and a RemoteException while
 * fetching the group is wrapped in one.
 */
package com.fensalor.jmx.adaptors.rmi;

import com.fensalor.security.Security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;

import javax.management.ObjectName;

public class SimpleAccessChecker implements AccessChecker {

	public void checkCreate(String methodName, String className, ObjectName objectName) {
		check();
	}
	public void checkDelete(String methodName, ObjectName objectName) {
		check();
	}
	public void checkRead(String methodName, ObjectName objectName) {
		check();
	}
	public void checkWrite(String methodName, ObjectName objectName) {
		check();
	}
	public void checkInvoke(String methodName, ObjectName objectName,
			String actionName) {
		check();
	}
	public void checkQuery(String methodName, ObjectName name) {
		// No checks.
	}
	public void checkNotification(String methodName, ObjectName name,
			ObjectName listener) {
		check();
	}
	
	private static void check() {
		// Only checked when no security manager is installed.
		if (System.getSecurityManager() == null) {
			java.security.Principal user = Security.getCurrentUser();
			// The user must be an administrator or a member of the administrators group.
			if (!user.equals(Security.ADMIN) &&
				!user.equals(Security.CLUSTER_ADMIN)) {
				try {
					Group adminGroup = Security.getGroup("administrators");
					// Membership in the group grants access; anything else falls through to the
					// "Access denied" exception below.
					if (adminGroup.isMember(user)) {
						return;
					}
				} catch (RemoteException e) {
					throw new SecurityException(e);
				}
				throw new SecurityException("Access denied");
			}
		}
	}
}
