/*
 * Per-operation permission hooks that take a connection id and the target MBean name; since every
 * method returns void, an implementation denies access by throwing, as SimpleAccessChecker does.
 */
package com.fensalor.jmx.adaptors.rmi;

import javax.management.ObjectName;

public interface AccessChecker {
	public void checkCreate(String connectionId, String className, ObjectName objectName);
	public void checkDelete(String connectionId, ObjectName objectName);
	public void checkRead(String connectionId, ObjectName objectName);
	public void checkWrite(String connectionId, ObjectName objectName);
	public void checkInvoke(String connectionId, ObjectName objectName, String actionName);
	public void checkQuery(String connectionId, ObjectName name);
	public void checkNotification(String connectionId,  ObjectName name, ObjectName listener);
}
