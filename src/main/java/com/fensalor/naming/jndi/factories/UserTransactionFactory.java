/*
 * Resolves a JNDI reference to a UserTransaction. It finds the ORB through the inherited getORB,
 * sets up the ORB's transaction current, and takes its "TransactionManager" initial reference. It
 * then wraps that manager in a new UserTransactionImpl, so each lookup yields a fresh wrapper.
 */
package com.fensalor.naming.jndi.factories;

import com.fensalor.corba.ORBManager;
import com.fensalor.transaction.jta.UserTransactionImpl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.transaction.TransactionManager;

import org.omg.CORBA.ORB;

public class UserTransactionFactory extends ORBObjectFactory {
    
    public Object getObjectInstance(Object refObj, Name name,
                                    Context nameCtx, Hashtable env)
        throws Exception
    {
        ORB orb = getORB((Reference)refObj, env);
        // binds the ORB's transaction current to it, as TransactionService does on the server
        ORBManager.getTransactionCurrent(orb);
        TransactionManager tm = (TransactionManager)
            orb.resolve_initial_references("TransactionManager");
        return new UserTransactionImpl(tm);
    }
}
