/*
 * Abstract base for remote home objects, built empty and then given their container through
 * setContainer before use. The container supplies the home, interface classes and session flags
 * used to build metadata and the home handle, both created anew on each call. Removing by handle
 * goes through the handle's EJB object, while removing by primary key is always refused.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.portable.EJBMetaDataImpl;
import com.fensalor.ejb.portable.HomeHandleImpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public abstract class EJBHomeImpl implements EJBHome {
    private Container container;

    protected EJBHomeImpl() {}

    final void setContainer(Container cont)
	throws RemoteException
    {
	container = cont;
    }

    protected final Container getContainer() {
	assert(container != null);
	return container;
    }

    public void remove(Handle handle)
	throws RemoteException, RemoveException
    {
	try {
	    // Any RemoteException from resolving the handle or from remove is rethrown as
	    // NoSuchObjectException carrying the original's text; RemoveException passes through
	    // unchanged.
	    handle.getEJBObject().remove();
	} catch(RemoteException ex) {
	    throw new NoSuchObjectException(ex.toString());
	}
    }

    public void remove(Object primaryKey)
	throws RemoteException, RemoveException
    {
	throw new RemoveException("Operation not allowed");
    }

    public final EJBMetaData getEJBMetaData()
	throws RemoteException
    {
	// Metadata is built from the container's current home and interface classes, not cached.
	return new EJBMetaDataImpl(
	    container.getEJBHome(), container.getHomeInterfaceClass(),
	    container.getRemoteInterfaceClass(), container.getPrimaryKeyClass(),
	    container.isSession(), container.isStatelessSession());
    }

    public final HomeHandle getHomeHandle()
	throws RemoteException
    {
	return new HomeHandleImpl(container.getEJBHome());
    }
}
