/*
 * JNDI object factory that turns the Reference bound by JCAResource into the live connection
 * factory. It reads the MBean object name from the reference's name address and fetches that
 * MBean's ConnectionFactoryObject attribute from the server's MBean server.
 */
package com.fensalor.connector;

import com.fensalor.server.Config;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class ResourceObjectFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj,
                                    Name name,
                                    Context nameCtx,
                                    Hashtable env) throws Exception {
        // Any object other than a Reference fails this cast with ClassCastException, which is
        // thrown before the try.
        Reference ref = (Reference)obj;
        try {
            final MBeanServer mbServer = Config.getMBeanServer();
            String refName = (String)ref.get("name").getContent();
            final ObjectName objName = new ObjectName(refName);
            // The attribute read runs privileged, so it is not limited by the permissions of the
            // code doing the JNDI lookup.
            return AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws Exception {
                        return mbServer.getAttribute(objName, "ConnectionFactoryObject");
                    }
                });
        } catch (PrivilegedActionException ex) {
            // Unwraps the privileged call's failure so callers see the MBean server's own
            // exception, such as InstanceNotFoundException when no MBean has that name.
            throw ex.getException();
        }
    }
}
