/*
 * Resolves a JNDI reference to the JTA TransactionManager that the ORB, found by the inherited
 * getORB, publishes under the initial reference "TransactionManager".
 */
package com.fensalor.naming.jndi.factories;

import com.fensalor.corba.ORBManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.omg.CORBA.ORB;

public class TransactionManagerFactory extends ORBObjectFactory {
    
    public Object getObjectInstance(Object refObj, Name name,
                                    Context nameCtx, Hashtable env)
        throws Exception
    {
        ORB orb = getORB((Reference)refObj, env);
        // binds the ORB's transaction current to it, as TransactionService does on the server
        ORBManager.getTransactionCurrent(orb);
        // If the ORB registers no such initial reference, resolve_initial_references throws
        // InvalidName.
        return (TransactionManager)
            orb.resolve_initial_references("TransactionManager");
    }
}
