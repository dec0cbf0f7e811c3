/*
 * Pairs a local Java value with its encoded bytes, and value() returns those bytes as the
 * BoundObject attribute. The first getRef(POA) call activates a tie servant for this object and
 * caches the narrowed reference. The no-argument getRef returns that cached reference, or null
 * before the first getRef(POA) call.
 */
package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.BoundObject;
import com.fensalor.naming.ins.ext.BoundObjectHelper;
import com.fensalor.naming.ins.ext.BoundObjectPOATie;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.POA;

public class BoundObjectImpl extends LocalObject implements BoundObject {
    private Object value;
    private byte[] encoded;
    private org.omg.CORBA.Object thisRef;

    public BoundObjectImpl(Object value, byte[] encoded) {
        this.value = value;
        this.encoded = encoded;
    }

    public byte[] value() {
        return encoded;
    }

    public Object getValueObject() {
        return value;
    }

    public org.omg.CORBA.Object getRef() {
        return thisRef;
    }

    /**
     * The method is synchronized so that concurrent first calls activate only one tie. Any
     * activation or narrowing failure is rethrown as a CORBA INTERNAL.
     */
    public synchronized org.omg.CORBA.Object getRef(POA poa) {
        if (thisRef == null) {
            try {
                BoundObjectPOATie tie = new BoundObjectPOATie(this);
                byte[] id = poa.activate_object(tie);
                thisRef = BoundObjectHelper.narrow(poa.id_to_reference(id));
            } catch (Exception ex) {
                throw new INTERNAL();
            }
        }
        return thisRef;
    }
}
