package com.fensalor.ejb.container;

import java.rmi.RemoteException;

/**
 * This class implements fuctionality of <code>EJBObjectAdapter</code>.
 * 
 * @see EJBObjectAdapter
 */
public abstract class EJBObjectAdapterImpl
    implements EJBObjectAdapter
{
    /**
     * Set after construction; getComponent asserts it is set, but _isIdentical uses it directly.
     */
    private Component component;

    protected EJBObjectAdapterImpl() {}

    /**
     * Sets the component associated with this adapter.
     *
     * @param comp
     *      the component to be associated with this.
     */
    final void setComponent(Component comp) {
        component = comp;
    }

    /**
     * Gets the associated component.
     *
     * @return
     *      the associated component.
     */
    protected final Component getComponent() {
        assert component != null;
        return component;
    }

    /**
     * Identity is decided by the component, not by comparing stubs.
     */
    public final boolean _isIdentical(EJBObjectAdapter obj)
        throws RemoteException
    {
        return component.isIdentical(obj);
    }
}
