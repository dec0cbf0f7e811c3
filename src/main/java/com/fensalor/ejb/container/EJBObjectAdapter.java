package com.fensalor.ejb.container;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote adapter standing for an EJB target.
 */
public interface EJBObjectAdapter extends Remote {

    /**
     * This method is used by internally to check if this stub
     * stand for the same target.
     *
     * @param obj
     *      the other stub to be compared.
     * @return
     *      <tt>true</tt> if obj represents the same target,
     *      or <tt>false</tt> otherwise.
     */
    boolean _isIdentical(EJBObjectAdapter obj) throws RemoteException;
}
