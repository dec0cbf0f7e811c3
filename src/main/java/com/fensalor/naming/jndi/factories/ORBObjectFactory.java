/*
 * Supplies a CORBA ORB for a JNDI reference, and through getORB to its subclasses. It tries
 * sources in this order: an ORB object already in the environment, then the ORB that ORBManager
 * gives for the environment's provider URL, then one for the reference's host and port addresses,
 * and last ORBManager's default with a null host and port -1.
 */
package com.fensalor.naming.jndi.factories;

import com.fensalor.corba.ORBManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.omg.CORBA.ORB;

public class ORBObjectFactory implements ObjectFactory {
    
    public Object getObjectInstance(Object refObj, Name name,
                                    Context nameCtx, Hashtable env)
        throws Exception
    {
        return getORB((Reference)refObj, env);
    }
    
    protected ORB getORB(Reference ref, Hashtable env)
        throws Exception
    {
        ORB orb = null;
        if (env != null) {
            orb = (ORB)env.get("java.naming.corba.orb");
            if (orb == null && env.get(Context.PROVIDER_URL) != null) {
                orb = ORBManager.getORB((String)env.get(Context.PROVIDER_URL));
            }
        }
        if (orb == null) {
            if (ref.get("host") != null && ref.get("port") != null) {
                String host = (String)ref.get("host").getContent();
                // A port address that is not a decimal string makes parseInt throw
                // NumberFormatException out of the factory.
                int port = Integer.parseInt((String)ref.get("port").getContent());
                orb = ORBManager.getORB(host, port); 
            } else {
                orb = ORBManager.getORB(null, -1);
            }
        }
        return orb;
    }
}
