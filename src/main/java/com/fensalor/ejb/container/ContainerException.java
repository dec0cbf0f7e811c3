/*
 * Carries a container-side failure as an EJBException, and getClientException turns it into the
 * exception a client should get, chosen by whether the call is local and whether it targets a
 * business interface. Each nested subclass picks among three types: the business local exception,
 * the older local one, or a CORBA system exception for remote calls; the base class picks
 * EJBException or RemoteException.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;

public class ContainerException extends EJBException {

    ContainerException(String message) {
	super(message);
    }

    ContainerException(Exception ex) {
	super(ex);
    }

    /**
     * isBusiness is ignored here. Only the message and this exception's stack trace are copied, so
     * the client sees where the container failed but gets no cause.
     */
    public Exception getClientException(boolean isLocal, boolean isBusiness) {
	Exception result;
	if (isLocal) {
	    result = new EJBException(getMessage());
	} else {
	    result = new RemoteException(getMessage());
	}

	result.setStackTrace(this.getStackTrace());
	return result;
    }

    static class NO_SUCH_OBJECT extends ContainerException {
	NO_SUCH_OBJECT(String message) {
	    super(message);
	}

	/**
	 * Example: isLocal true with isBusiness false gives NoSuchObjectLocalException; isLocal false
	 * gives OBJECT_NOT_EXIST whatever isBusiness is.
	 */
	public Exception getClientException(boolean isLocal, boolean isBusiness) {
	    Throwable e;
	    if (isLocal && isBusiness) {
		e = new NoSuchEJBException(getMessage());
	    } else if (isLocal) {
		e = new NoSuchObjectLocalException(getMessage());
	    } else {
		e = new OBJECT_NOT_EXIST(getMessage());
	    }
	    ((Exception) e).setStackTrace(this.getStackTrace());
	    return (Exception) e;
	}
    }

    static class ACCESS extends ContainerException {
	ACCESS(String message) {
	    super(message);
	}

	/**
	 * Access denials map to EJBAccessException, AccessLocalException or NO_PERMISSION in the same
	 * order of checks.
	 */
	public Exception getClientException(boolean isLocal, boolean isBusiness) {
	    Object o;
	    if (isLocal && isBusiness) {
		o = new EJBAccessException(getMessage());
	    } else if (isLocal) {
		o = new AccessLocalException(getMessage());
	    } else {
		o = new NO_PERMISSION(getMessage());
	    }
	    ((Exception) o).setStackTrace(this.getStackTrace());
	    return (Exception) o;
	}
    }

    static class TRANSACTION_REQUIRED extends ContainerException {
	TRANSACTION_REQUIRED(String message) {
	    super(message);
	}
        
	public Exception getClientException(boolean isLocal, boolean isBusiness) {
	    Object o;
	    if (isLocal && isBusiness) {
		o = new EJBTransactionRequiredException(getMessage());
	    } else if (isLocal) {
		o = new TransactionRequiredLocalException(getMessage());
	    } else {
		// The CORBA type is written in full because the enclosing nested class has the same simple
		// name.
		o = new org.omg.CORBA.TRANSACTION_REQUIRED(getMessage());
	    }
	    ((Exception) o).setStackTrace(this.getStackTrace());
	    return (Exception) o;
	}
    }

    static class ROLLEDBACK extends ContainerException {
	ROLLEDBACK(String message) {
	    super(message);
	}
        
	/**
	 * A rolled-back transaction follows the same three-way choice, ending in
	 * TRANSACTION_ROLLEDBACK for remote calls.
	 */
	public Exception getClientException(boolean isLocal, boolean isBusiness) {
	    Exception result;
	    if (isLocal && isBusiness) {
		result = new EJBTransactionRolledbackException(getMessage());
	    } else if (isLocal) {
		result = new TransactionRolledbackLocalException(getMessage());
	    } else {
		result =  new TRANSACTION_ROLLEDBACK(getMessage());
	    }
	    result.setStackTrace(this.getStackTrace());
	    return result;
	}
    }
}
