/*
 * Serializable base for client proxies whose subclasses hold an EJBObjectAdapter target and know
 * how to marshal themselves. Two proxies are equal when the target reports the other's target as
 * identical, and the hash comes from the target. wrapException turns remote failures into the
 * matching unchecked EJB exceptions.
 */
package com.fensalor.ejb.container;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

public abstract class EJBObjectProxy implements Serializable {

    protected EJBObjectProxy() {

    }

    public abstract EJBObjectAdapter _getTarget();

    public abstract void _setTarget(EJBObjectAdapter target);

    public abstract MarshalledEJBObjectProxy _marshal();

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof EJBObjectProxy) {
            try {
                EJBObjectProxy other = (EJBObjectProxy)obj;
                return this._getTarget()._isIdentical(other._getTarget());
            } catch (RemoteException ex) {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        return _getTarget().hashCode();
    }

    /**
     * E.g. a NoSuchObjectException becomes a NoSuchEJBException with the same message; the
     * original's cause and stack trace are copied, so the wrapper points where the remote failure
     * arose.
     */
    public static EJBException wrapException(RemoteException orig) {

        EJBException ex;

        if (orig instanceof NoSuchObjectException) {
            ex = new NoSuchEJBException(orig.getMessage());
        } else if (orig instanceof AccessException) {
            ex = new EJBAccessException(orig.getMessage());
        } else if (orig instanceof TransactionRequiredException) {
            ex = new EJBTransactionRequiredException(orig.getMessage());
        } else if (orig instanceof TransactionRolledbackException) {
            ex = new EJBTransactionRolledbackException(orig.getMessage());
        } else {
            ex = new EJBException(orig.getMessage());
        }
        ex.initCause(orig.getCause());
        ex.setStackTrace(orig.getStackTrace());
        return ex;
    }
}
