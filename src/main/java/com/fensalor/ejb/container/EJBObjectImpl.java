/*
 * Base for remote component objects, which delegate home, primary key, handle and identity to the
 * Component given through setComponent; that must happen before any of these methods run, and
 * subclasses supply remove.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.portable.HandleImpl;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class EJBObjectImpl implements EJBObject {

    private Component component;

    protected EJBObjectImpl() {
    }

    final void setComponent(Component comp) {
        component = comp;
    }

    protected final Component getComponent() {
        assert component != null;
        return component;
    }

    public final EJBHome getEJBHome() {
        return component.getContainer().getEJBHome();
    }

    public final Object getPrimaryKey()
            throws RemoteException {
        // Session beans have no primary key, so it fails for them; other beans return the
        // component's key.
        if (component.getContainer().isSession()) {
            throw new RemoteException("primary key not available");
        }
        return component.getKey();
    }

    public abstract void remove()
            throws RemoteException, RemoveException;

    public final Handle getHandle()
            throws RemoteException {
        // The handle wraps the component's own EJB object reference.
        return new HandleImpl(component.getEJBObject());
    }

    public final boolean isIdentical(EJBObject obj)
            throws RemoteException {
        return component.isIdentical(obj);
    }
}
