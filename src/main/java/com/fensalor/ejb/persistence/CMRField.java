/*
 * Represents a container-managed relationship field of an entity bean, bound to one
 * ejb-relation-role. The role's source bean owns the field, and cardinality, target schema and the
 * opposite field are all read from the sink role. Values are read and written directly on the
 * given bean object through the inherited reflected field, or through getter and setter, with
 * InvocationTargetException wrapped as EJBException.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelationRole;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;

/**
 * A <code>CMRField</code> represents the container managed relationship field of an entity bean
 * class.
 */
public class CMRField extends BaseField {

    /** The ejb-relation-role of this CMR-field */
    public EJBRelationRole role;
    /** The foreign key used to implement this CMR-field; <code>null</code> for M:N CMR-fields */
    public ForeignKey fkey;

    public CMRField(EJBRelationRole role) {
        this.role = role;
        // The model is the bean on the source side of the role, the one that declares this field.
        this.model = role.getSourceEJB();
    }

    public boolean isSingleValued() {
        // Single-valued when the opposite end of the relation is "one".
        return role.getSink().isOne();
    }

    public boolean isCollectionValued() {
        return role.getSink().isMany();
    }

    public AbstractSchema getSchemaType() {
        return role.getSink().getSourceEJB().getAbstractSchema();
    }

    public CMRField getSinkField() {
        // The cmr-field that the sink role defines on the other bean, the reverse side of this
        // relation.
        return role.getSink().getCMRField();
    }

    public Object get(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (field != null) {
            return field.get(obj);
        } else {
            try {
                return getter.invoke(obj);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void set(Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
        if (field != null) {
            field.set(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }
}
