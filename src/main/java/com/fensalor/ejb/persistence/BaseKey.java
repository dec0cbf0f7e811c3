package com.fensalor.ejb.persistence;

import javax.ejb.EntityBean;

/**
 * Represent primary key or foreign key.
 */
public abstract class BaseKey {

    /** The (compound) key type */
    public Class type;

    /** Indicate whether the field is compound field */
    public boolean isCompound;

    /**
     * The fields to represent the key in the database table. Each field
     * is a copy of a CMPField, with its column set to the
     * corresponding table column, and its type set to the
     * corresponding simple primary field.
     */
    public CMPField keyFields[];

    /** The CMP fields correlated with the key fields */
    public CMPField cmpFields[];

    /**
     * keyFields and cmpFields are kept the same length, paired by index.
     */
    protected BaseKey() {
    }

    /**
     * Return the key field with the specified name
     */
    public CMPField getKeyField(String name) {
        // Linear search, returning null when absent; name must be non-null.
        for(CMPField keyField : keyFields) {
            if(name.equals(keyField.name)) {
                return keyField;
            }
        }
        return null;
    }

    /**
     * Return the key object built from CMP fields of the specified EJS.
     */
    public abstract Object getKeyObject(EntityBean ejb);

    /**
     * Set the compound key object to the specified CMP fields of the
     * associated EJS.
     */
    public abstract void setKeyObject(EntityBean ejb, Object key);
}
