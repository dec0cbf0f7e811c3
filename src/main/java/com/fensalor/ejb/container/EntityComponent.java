/*
 * Represents an entity bean identity: the primary key and an ObjectKey built from the container's
 * serialized form of that key. A null key means the entity is removed or destroyed, which
 * isExists, isRemoved and isIdentical test. isIdentical compares remote references by home stub
 * equivalence and local ones by home identity, then by primary key equality.
 */
package com.fensalor.ejb.container;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.rmi.CORBA.Stub;

/**
 * The component for entity beans.
 */
public class EntityComponent extends Component {
    /**
     * Null before setKey and after destroy; EntityCache.getComponent treats a null key as a
     * removed entity.
     */
    Object key;
    private ObjectKey objectKey;

    /**
     * Creates an entity component.
     */
    EntityComponent(Container c) {
        super(c);
    }

    EntityComponent(Container c, Object key, ObjectKey objectKey) {
        super(c);
        this.key = key;
        this.objectKey = objectKey;
    }

    protected void destroy() {
        key = null;
        objectKey = null;
        super.destroy();
    }

    final void setKey(Object key) {
        assert key != null;

        this.key = key;
        try {
            // The ObjectKey bytes come from the container's serialization of the key, and an
            // IOException is rethrown as an EJBException.
            byte[] oid = container.serializeObject(key);
            objectKey = new ObjectKey(oid, container);
        } catch (IOException ex) {
            throw new EJBException("Cannot initialize object key", ex);
        }
    }

    public final Object getKey() {
        return key;
    }
    
    protected ObjectKey getObjectKey() {
        return objectKey;
    }

    protected byte[] getObjectId() {
        return objectKey.getBytes();
    }

    public boolean isExists() {
        return key != null;
    }

    // 检查实体是否已被删除或正在被容器删除
    public final boolean isRemoved() {
        if (key == null) // Entity removed
            return true;

        // A non-null key still counts as removed while the container reports its removal in
        // progress.
        return ((EntityContainer)container).isEJBBeingRemoved(key);
    }

    public boolean isIdentical(Object obj) throws RemoteException {
        if (obj instanceof EJBObject) {
            if (key == null) { // Entity removed
                throw new NoSuchObjectException(sm.get("ENTITY_REMOVED"));
            }

            if (obj == getEJBObject()) {
                return true;
            }

            // Both homes are cast to CORBA stubs; _is_equivalent compares the object references
            // they denote.
            Stub home1 = (Stub)container.getEJBHome();
            Stub home2 = (Stub)((EJBObject)obj).getEJBHome();
            if (!home1._is_equivalent(home2)) {
                return false;
            }

            Object key = ((EJBObject)obj).getPrimaryKey();
            // Keys compare with equals, so a null foreign primary key is never identical.
            if (key != null && key.equals(this.key)) {
                return true;
            }
        } else if (obj instanceof EJBLocalObjectImpl) {
            if (key == null) { // Entity removed
                throw new NoSuchObjectLocalException(sm.get("ENTITY_REMOVED"));
            }

            if (obj == getEJBLocalObject()) {
                return true;
            }

            // Local homes are compared by identity, not equality.
            if (container.getEJBLocalHome() !=
                    ((EJBLocalObject)obj).getEJBLocalHome()) {
                return false;
            }

            Object key = ((EJBLocalObject)obj).getPrimaryKey();
            if (key != null && key.equals(this.key)) {
                return true;
            }
        }

        // Any other object type is never identical.
        return false;
    }
}
