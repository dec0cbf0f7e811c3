/*
 * Abstract base for local home objects, given their container through setContainer. The container
 * field is transient, so writeReplace writes only the container name, and readResolve returns that
 * container's current local home from EJBService. Removing by primary key is always refused.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

public abstract class EJBLocalHomeImpl
    implements EJBLocalHome, Serializable
{
    /**
     * Not serialized; writeReplace substitutes the container name instead.
     */
    private transient Container container;

    protected EJBLocalHomeImpl() {}

    final void setContainer(Container c)
    {
        container = c;
    }

    protected final Container getContainer()
    {
        assert container != null;
        return container;
    }

    public void remove(Object primaryKey) throws RemoveException, EJBException
    {
        throw new RemoveException("Operation not allowed");
    }

    protected Object writeReplace()
    {
        return new SerialEJBLocalHome(container.getName());
    }

    private static class SerialEJBLocalHome implements Serializable {
        private String name;

        SerialEJBLocalHome(String name) {
            this.name = name;
        }

        private Object readResolve()
        {
            Container container = EJBService.getInstance().getContainer(name);
            return container.getEJBLocalHome();
        }
    }
}
