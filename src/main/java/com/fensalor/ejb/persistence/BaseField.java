package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EntityBeanModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Represent CMP field or CMR field.
 */
public abstract class BaseField {

    /** The entity bean model */
    public EntityBeanModel model;

    /** The name of the field (for CMP, the name of compound field) */
    public String name;

    /** The type of the field */
    public Class type;

    /** Indicate whether the field is explicitly specified by the bean. */
    public boolean specified;

    /** The access for the field */
    public Field field;

    /** The field indicating whether the CMP field is updated */
    public Field flagField;

    /** The getter method if the field is mapped by methods */
    public Method getter;

    /** The setter method if the field is mapped by methods */
    public Method setter;

    /** The load unit associated with the field */
    public String loadUnit;

    /**
     * Return the EJB model
     */
    public EntityBeanModel getEJBModel() {
        return model;
    }

    /**
     * Return the name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * Return the type of the field
     */
    public Class getType() {
        return type;
    }

    /**
     * Return the name of auxiliary field storing the CMP value.
     */
    public String getStateFieldName() {
        // Dots become underscores; a name a.b gives "__CMP_state_a_b".
        return "__CMP_state_" + name.replace('.', '_');
    }

    /**
     * Return the name of auxiliary field flagging whether the CMP value is
     * updated.
     */
    public String getFlagFieldName() {
        return "__CMP_flag_" + name.replace('.', '_');
    }

    /**
     * Get the flag indicate whether the CMP value associated with the
     * specified object is updated.
     *
     * @return -1 if the flag field does not exist; otherwise returns the
     * value flagged whether the field is updated in the specified object.
     */
    public byte getFlag(Object ejb)
        throws IllegalArgumentException, IllegalAccessException {

        if(flagField == null) {
            // -1 means no flag field, as opposed to a stored flag value.
            return -1;
        }
        return flagField.getByte(ejb);
    }

    /**
     * Set the specified value to the flag indicate whether the CMP value
     * associated with the specified object is updated.
     */
    public final void setFlag(Object ejb, byte flag)
        throws IllegalArgumentException, IllegalAccessException {

        if(flagField == null) {
            return;
        }
        flagField.setByte(ejb, flag);
    }

    /**
     * Return a string can be used to access the field.
     */
    public String getAccessorString() {
        if(getter != null) {
            // The getter is preferred; without one, field must be set or this throws.
            return getter.getName() + "()";
        } else {
            return field.getName();
        }
    }

    /**
     * Compares this field with the specified object by model, name and type.
     */
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof BaseField)) {
            return false;
        }
        BaseField other = (BaseField) obj;
        // Model and type compare by identity. hashCode uses the name alone, which stays consistent
        // because equal fields have equal names.
        return model == other.model &&
            name.equals(other.name) &&
            type == other.type;
    }

    /**
     * Returns a hash code for this CMP field.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Returns a string representation of this CMP field.
     */
    public String toString() {
        return name;
    }
}
