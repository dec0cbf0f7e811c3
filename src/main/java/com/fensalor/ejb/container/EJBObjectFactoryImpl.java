/*
 * Remote factory exported by EJBManager.start: given a container name, it finds the container
 * through the manager and returns a new remote business proxy if that container is stateful.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class EJBObjectFactoryImpl extends PortableRemoteObject
    implements EJBObjectFactory
{
    private EJBManager ejbMgr;

    public EJBObjectFactoryImpl(EJBManager ejbMgr) throws RemoteException {
        this.ejbMgr = ejbMgr;
    }

    public Object createEJBObject(String containerName) throws RemoteException {
        Container container = ejbMgr.getContainer(containerName);
        if (!(container instanceof StatefulContainer)) {
            throw new RemoteException("Not a stateful container");
        }
        try {
            return ((StatefulContainer)container).createBusinessRemoteObjectProxy();
        } catch (Throwable ex) {
            throw new RemoteException(ex.getMessage(), ex);
        }
    }
}
