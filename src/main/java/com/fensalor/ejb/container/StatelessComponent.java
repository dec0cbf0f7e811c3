/*
 * Component for stateless session beans: it always reports that it exists, and every instance
 * shares the fixed object id SLSB_OID. isIdentical compares remote views by stub equivalence and
 * local views by reference identity.
 */
package com.fensalor.ejb.container;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;

public class StatelessComponent extends Component {

    /**
     * One constant array serves as the object id of every stateless component.
     */
    private static final byte[] SLSB_OID = {'s', 'l', 's', 'b'};

    StatelessComponent(Container c) {
        super(c);
    }

    public boolean isExists() {
        return true;
    }

    protected byte[] getObjectId() {
        return SLSB_OID;
    }

    /**
     * Remote objects and business adapters compare stubs through _is_equivalent after a
     * same-reference check. Local objects and local proxies must be the exact instance this
     * component holds, and any other type is never identical.
     */
    public boolean isIdentical(Object obj) 
        throws RemoteException
    {
        if (obj instanceof EJBObject) {
            Stub stub1 = (Stub) getEJBObject();
            Stub stub2 = (Stub) obj;
            return stub1 == stub2 || (stub1 != null && stub1._is_equivalent(stub2));
        } else if (obj instanceof EJBObjectAdapter) {
            Stub stub1 = (Stub) getBusinessObject();
            Stub stub2 = (Stub) obj;
            return stub1 == stub2 || (stub1 != null && stub1._is_equivalent(stub2));
        } else if (obj instanceof EJBLocalObjectImpl) {
            return obj == getEJBLocalObject();
        } else if (obj instanceof EJBLocalObjectProxy) {
            return obj == getBusinessLocalObject();
        } else {
            return false;
        }
    }
}
