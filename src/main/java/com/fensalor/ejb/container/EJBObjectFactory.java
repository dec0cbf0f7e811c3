package com.fensalor.ejb.container;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface provides a create method to create EJB reference explicitly.
 */
public interface EJBObjectFactory extends Remote {

    /**
     * Create EJB object reference.
     *
     * @param containerName
     *      container system name for this stateful bean.
     * @return
     *      EJB business interface reference
     */
    public Object createEJBObject(String containerName) throws RemoteException;
}
