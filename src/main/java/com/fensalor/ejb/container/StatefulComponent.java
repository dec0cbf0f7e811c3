/*
 * Represents one stateful session bean instance, identified by an ObjectKey that is either built
 * from a fresh Uuid or supplied by the caller. An exists flag is set on construction and cleared
 * by destroy. isIdentical compares another reference with this instance according to the kind of
 * reference: remote ones by stub identity or CORBA equivalence, local ones by identity or key
 * equality.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Uuid;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.rmi.CORBA.Stub;

/**
 * The class represents a bean instance in the Stateful EJB container.
 *
 */
public class StatefulComponent extends Component {
    /** The key of this component. */
    ObjectKey key;
    /** Whether the component exists. */
    boolean exists;

    /*package*/
    StatefulComponent(Container c) {
        super(c);

        Uuid id = Uuid.create();
        key = new ObjectKey(id.toByteArray());
        exists = true;
    }

    /*package*/
    StatefulComponent(Container c, ObjectKey key) {
        super(c);
        this.key = key;
        exists = true;
    }

    protected void destroy() {
        // The flag is cleared before the superclass teardown, so isRemoved reports true from then
        // on.
        exists = false;
        super.destroy();
    }

    public final Object getKey() {
        return key;
    }

    protected byte[] getObjectId() {
        return key.getBytes();
    }

    public boolean isExists() {
        return exists;
    }

    public final boolean isRemoved() {
        return !exists;
    }

    public boolean isIdentical(Object obj) throws RemoteException {
        if (obj instanceof EJBObject) {
            // Each kind of reference reports a removed instance its own way:
            // NoSuchObjectException, NoSuchEJBException or NoSuchObjectLocalException, while the
            // business local proxy simply returns false.
            if (!exists) {
                throw new NoSuchObjectException(sm.get("SESSION_REMOVED"));
            }

            Stub stub1 = (Stub) getEJBObject();
            Stub stub2 = (Stub) obj;
            return stub1 == stub2 ||
                    stub1 != null && stub1._is_equivalent(stub2);
        } else if (obj instanceof EJBObjectAdapter) {
            if (!exists) {
                throw new NoSuchEJBException(sm.get("SESSION_REMOVED"));
            }

            Stub stub1 = (Stub) getBusinessObject();
            Stub stub2 = (Stub) obj;
            return stub1 == stub2 ||
                    stub1 != null && stub1._is_equivalent(stub2);
        } else if (obj instanceof EJBLocalObjectImpl) {
            if (!exists) {
                throw new NoSuchObjectLocalException(
                        sm.get("SESSION_REMOVED"));
            }
            if (obj == getEJBLocalObject()) {
                return true;
            }
            // The fallback to key equality lets two distinct local objects for the same instance
            // count as identical; a null key on the other side gives false.
            Object key = ((EJBLocalObjectImpl) obj).getComponent().getKey();
            return key != null &&
                    key.equals(this.key);
        } else if (obj instanceof EJBLocalObjectProxy) {
            if (!exists) {
                return false;
            }
            if (obj == getBusinessLocalObject()) {
                return true;
            }
            Object key = ((EJBLocalObjectProxy) obj).getComponent().getKey();
            return key != null &&
                    key.equals(this.key);
        }

        return false;
    }
}
