/*
 * Abstract base for local component objects, bound to a component through setComponent. The local
 * home and primary key come from the component and its container, and identity tests defer to the
 * component. On serialization the object is replaced by its container name plus component key;
 * deserializing looks the container up through EJBService, finds the component by key and returns
 * that component's local object.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public abstract class EJBLocalObjectImpl
    implements EJBLocalObject, Serializable
{
    private Component component;

    protected EJBLocalObjectImpl()
    {
    }

    final void setComponent(Component c)
    {
        component = c;
    }

    public final Component getComponent()
    {
        assert component != null;
        return component;
    }

    public final EJBLocalHome getEJBLocalHome()
    {
        return component.getContainer().getEJBLocalHome();
    }

    public final Object getPrimaryKey() throws EJBException
    {
        // Session bean containers expose no primary key, so this throws instead of returning the
        // component key.
        if(component.getContainer().isSession())
            throw new EJBException("primary key not available");
        return component.getKey();
    }

    public abstract void remove() throws RemoveException, EJBException;

    public final boolean isIdentical(EJBLocalObject obj) throws EJBException
    {
        // A RemoteException from the component is wrapped as EJBException, since local calls
        // declare no remote exceptions.
        try {
            return component.isIdentical(obj);
        } catch(RemoteException ex) {
            throw new EJBException(ex);
        }
    }

    protected Object writeReplace()
    {
        return new SerialEJBLocalObject(component);
    }

    private static class SerialEJBLocalObject implements Serializable {
        private String name;
        private Object key;

        SerialEJBLocalObject(Component component) {
            name = component.getContainer().getName();
            key = component.getKey();
        }

        /**
         * Resolves to whatever local object the component returns now, not a copy of the written
         * object.
         */
        private Object readResolve() {
            Container container = EJBService.getInstance().getContainer(name);
            Component component = container.getComponent(key);
            return component.getEJBLocalObject();
        }
    }
}
