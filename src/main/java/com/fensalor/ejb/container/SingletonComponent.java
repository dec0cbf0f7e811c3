package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

public class SingletonComponent extends Component {

    /**
     * Every instance returns this same fixed ID, so all objects of this component share one object
     * ID.
     */
    private static final byte[] SGSB_OID = {'s', 'g', 's', 'b'};

    /**
     * This is null until initialization finishes; while null, isExists reports true and isRemoved
     * reports false.
     */
    private volatile Boolean initFailed = null;

    private boolean initInProcess = false;

    SingletonComponent(Container c)
    {
        super(c);
    }

    public boolean isExists(){
        if (initFailed == null){
            return true;
        }

        return !initFailed;
    }

    public boolean isRemoved() {
        return initFailed != null && initFailed.booleanValue();
    }

    public Boolean isInitFailed() {
        return initFailed;
    }

    public void setInitFailed(boolean initFailed) {
        this.initFailed = initFailed;
    }

    public boolean isInitInProcess() {
        return this.initInProcess;
    }

    public void setInitInProcess(boolean initInProcess) {
        this.initInProcess = initInProcess;
    }

    /*
     * Returns the object ID in byte form.
     */
    protected byte[] getObjectId()
    {
        return SGSB_OID;
    }

    /*
     * Implementation of the method from the Component class, used to
     * determine if two objects represent the same bean.
     *
     * @param o The object to test for identity.
     *
     * @return True if the given object represents the same EJBObject
     * 		as this one.
     *
     * @exception RemoteException If unable to determine identify.
     */
    public boolean isIdentical(Object o)
        throws RemoteException
    {
        if (o instanceof EJBObjectAdapter) {
            Stub ejb1 = (Stub)getBusinessObject();
            Stub ejb2 = (Stub)o;

            // Remote references are compared through CORBA stub equivalence, so two different
            // stubs for the same object are still identical.
            return ejb1 == ejb2 ||
                (ejb1 != null && ejb1._is_equivalent(ejb2));
        }
        else if (o instanceof EJBLocalObjectProxy) {
            return o == getBusinessLocalObject();
        }
        else {
            return false;
        }
    }
}
