/*
 * Copies primary-key values between an entity bean's persistent fields and a key object, which is
 * either the value of a single field or an instance of a compound key class whose fields pair with
 * cmpFields by array index.
 */
package com.fensalor.ejb.persistence;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;

public class PrimaryKey extends BaseKey {

    public boolean autoGenerate;

    public PrimaryKey(Class type) {
        this.type = type;
    }

    /**
     * For a compound key, it instantiates the key class and copies each bean field into the key
     * field at the same index, walking from the last to the first; if any bean field is null, the
     * half-filled key is dropped and null is returned.
     */
    public Object getKeyObject(EntityBean ejb) {
        Object         key = null;
        try {
            if (isCompound) {
                key = type.newInstance();
                int i = cmpFields.length;
                while (--i >= 0) {
                    Object value = cmpFields[i].field.get(ejb);
                    if (value == null) {
                        return null;
                    }
                    keyFields[i].field.set(key, value);
                }
                return key;
            } else {
                if (cmpFields[0].field != null) {
                    key = cmpFields[0].field.get(ejb);
                }
                return key;
            }
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        } catch (InstantiationException ex) {
            throw new EJBException(ex);
        }
    }

    /**
     * A null key clears every bean field that has one; otherwise values flow the reverse way from
     * getKeyObject.
     */
    public void setKeyObject(EntityBean ejb, Object key) {
        try {
            if (key == null) {
                int i = cmpFields.length;
                while (--i >= 0) {
                    if (cmpFields[i].field != null) {
                        cmpFields[i].field.set(ejb, null);
                    }
                }
            } else if (isCompound) {
                int i = cmpFields.length; 
                while (--i >= 0) {
                    Object value = keyFields[i].field.get(key);
                    cmpFields[i].field.set(ejb, value);
                }
            } else {
                if (cmpFields[0].field != null) {
                    cmpFields[0].field.set(ejb, key);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new EJBException(ex);
        }
    }
}
