/*
 * Implements the application-facing UserTransaction by delegating to a TransactionManager while
 * enlisting invocation resources after begin and delisting them before commit or rollback. The
 * manager is not serialized and is looked up again from the server configuration on
 * deserialization.
 */
package com.fensalor.transaction.jta;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

public class UserTransactionImpl implements UserTransaction, Serializable
{
    /**
     * Transient so the serialized form carries no manager; readObject restores it.
     */
    private transient TransactionManager tm;

    public UserTransactionImpl(TransactionManager tm) {
        this.tm = tm;
    }

    public void begin() throws NotSupportedException, SystemException {
        tm.begin();
        try {
			// Resources are enlisted only after tm.begin, so they join the newly started
			// transaction; a RollbackException here is printed and begin still returns normally.
			InvocationContext.enlistResources();
		} catch (RollbackException e) {
			e.printStackTrace();
		}
    }

    public void commit() throws RollbackException, HeuristicMixedException,
        HeuristicRollbackException, SecurityException,
        IllegalStateException, SystemException
    {
        // Resources are delisted with TMSUCCESS before commit so their work is ended as successful
        // before completion.
        InvocationContext.delistResources(XAResource.TMSUCCESS);
        tm.commit();        
    }

    public void rollback() throws IllegalStateException,
        SecurityException, SystemException
    {
    	// Delisted with TMFAIL, marking their work as failed ahead of the rollback.
    	InvocationContext.delistResources(XAResource.TMFAIL);
        tm.rollback(); 
    }

    public void setRollbackOnly() throws IllegalStateException,
        SystemException
    {
        tm.setRollbackOnly();
    }

    public int getStatus() throws SystemException {
        return tm.getStatus();
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        tm.setTransactionTimeout(seconds);
    }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Deserialization fails with IOException when no manager is configured, instead of
        // yielding an object with a null manager.
        tm = Config.getTransactionManager();
        if (tm == null) {
            throw new IOException("Transaction manager cannot be obtained");
        }
    }
}
