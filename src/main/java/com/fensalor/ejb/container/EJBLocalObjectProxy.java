/*
 * Abstract base for business-local proxies, bound to a component through setComponent. Two proxies
 * are equal when the component reports them identical, and the hash comes from the component key.
 * Serializing writes the container name and key; deserializing needs an EJBService instance, finds
 * the component again and returns its business local object.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;

import java.io.Serializable;

public abstract class EJBLocalObjectProxy
    implements Serializable
{
    private Component component;

    private static StringManager sm = StringManager.getManager();

    protected EJBLocalObjectProxy() {}

    final void setComponent(Component c)
    {
        component = c;
    }

    public final Component getComponent()
    {
        assert component != null;
        return component;
    }

    public boolean equals(Object obj) {
        if(obj instanceof EJBLocalObjectProxy) {
            try {
                // Any exception from isIdentical makes the objects unequal rather than
                // propagating.
                return component.isIdentical(obj);
            } catch(Exception ex) {}
        }
        return false;
    }

    public int hashCode()
    {
        Object key = component.getKey();
        // A null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }

    protected Object writeReplace()
    {
        return new SerialEJBLocalObjectProxy(component);
    }

    private static class SerialEJBLocalObjectProxy
        implements Serializable {
        private String name;
        private Object key;

        SerialEJBLocalObjectProxy(Component component) {
            name = component.getContainer().getName();
            key = component.getKey();
        }

        private Object readResolve() {
            EJBService ejbServ = EJBService.getInstance();
            // Without an EJBService instance the proxy cannot be rebuilt, so deserialization
            // throws.
            if(ejbServ == null) {
                throw new RuntimeException(sm.get(
                    "LOCAL_OBJECT_IS_ONLY_FOR_LOCAL_CLIENT"));
            }
            Container container = ejbServ.getContainer(name);
            Component component = container.getComponent(key);
            return component.getBusinessLocalObject();
        }
    }
}
