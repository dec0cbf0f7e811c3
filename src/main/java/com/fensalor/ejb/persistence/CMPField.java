/*
 * Models one container-managed persistent field of an entity bean. A field is either of basic type
 * or of a dependent type whose nested fields form a tree through depFields and the parent link.
 * Every read or write first walks up the parent chain to reach the object that holds the value,
 * then uses the inherited reflected field if it is set, or else the getter and setter. Getters
 * stop with null, false or zero when an enclosing dependent object is null, while setters create
 * missing dependent objects on the way down. Copies can keep the tree or flatten it to its leaf
 * fields.
 */
package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.ejb.EJBException;

public class CMPField extends BaseField {

    /** The dependent fields if this is a <code>CMPField</code> object of dependent type;
     *  <code>null</code> if this is <code>CMPField</code> of basic type */
    public CMPField[] depFields;
    /** The parent dependent field if the <code>CMPField</code> is sub-type */
    public CMPField parent;
    /** The cmp-field that is overlapping this cmp-field; <code>null</code> if not overlap */
    public CMPField overlap;
    /** The column name in the database table to store this cmp-field */
    public String column;
    /** The SQL type in the database system to store this cmp-field */
    public int jdbcType;

    /**
     * Shared empty argument array for every no-arg getter invocation, so no array is allocated per
     * call.
     */
    private static final Object[] NO_ARGS = new Object[0];

    public CMPField() {}

    /**
     * Top-level field of the bean model; parent stays null, so accessors act directly on the bean
     * object.
     */
    public CMPField(EntityBeanModel model, String name) {
        this.model = model;
        this.name = name;
    }

    /**
     * A nested field takes the model of its parent and a dotted path name: parent "address" with
     * name "city" gives "address.city", and a child "code" of that gives "address.city.code".
     */
    public CMPField(CMPField parent, String name) {
        this.model = parent.model;
        this.parent = parent;
        this.name = parent.name + "." + name; // 绝对名称，如field.field2等
    }

    public String getColumnName() {
        // Without an explicit column the dotted path becomes the column name, so "address.city"
        // maps to "address_city".
        return column != null ? column : name.replace('.','_');
    }

    /**
     * Creates and returns a deep copy of the <code>CMPField</code>.
     * The returned <code>CMPField</code> preserves the dependent type structure.
     */
    public CMPField deepClone() {
        // The copy's parent is left null here; only the recursive loop below sets parent links, so
        // a cloned root has no parent.
        CMPField cf = new CMPField();
        cf.model = model; // 复制BaseField属性
        cf.name = name;
        cf.type = type;
        cf.specified = specified;
        // The overlap reference is shared with the original, not cloned.
        cf.overlap = overlap;
        cf.field = field;
        cf.getter = getter;
        cf.setter = setter;
        cf.loadUnit = loadUnit;
        cf.column = column; // 复制CMPField属性
        cf.jdbcType = jdbcType;
        if (depFields != null) {
            cf.depFields = new CMPField[depFields.length];
            for (int i = 0; i < cf.depFields.length; i++) {
                cf.depFields[i] = depFields[i].deepClone();
                // Each cloned child must point at the new copy, not at the original, or accessors
                // on the copy would walk the original tree.
                cf.depFields[i].parent = cf;
            }
        }
        return cf;
    }

    /**
     * Creates and returns a flat copy of the <code>CMPField</code>.
     * The dependent fields of the copy are replaced by their <code>CMPField</code>s of basic type.
     */
    public CMPField flatDeepClone() {
        CMPField cf = deepClone();
        if (cf.depFields != null) {
            for (int i = 0; i < cf.depFields.length; i++) {
                // Only the direct children lose their parent link; leaves deeper down keep their
                // parent pointing at the cloned intermediate field, so their accessors still go
                // through it.
                cf.depFields[i].parent = null;
            }
            // For root R with children A (having leaf A.x) and leaf B, the copy ends with
            // depFields [A.x, B], B without a parent, and A.x still under the cloned A.
            cf.depFields = getFlatFields(cf.depFields);
        }
        return cf;
    }

    /**
     * Returns a list of <code>CMPField</code> of basic type from the specified cmp-field listing.
     *
     * @param fields cmp-field listing which may contain dependent fields
     */
    public static CMPField[] getFlatFields(CMPField[] fields) {
        // The returned array holds the leaf objects themselves in depth-first declaration order;
        // an empty input gives an empty array.
        List<CMPField> flatFields = Utils.newList();
        buildFlatFields(fields, flatFields);
        return flatFields.toArray(new CMPField[flatFields.size()]);
    }

    /**
     * A dependent field is never added itself, only its leaves; one whose depFields array is empty
     * adds nothing.
     */
    private static void buildFlatFields(CMPField[] fields, List<CMPField> flatFields) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].depFields == null) {
                flatFields.add(fields[i]);
            } else {
                buildFlatFields(fields[i].depFields, flatFields);
            }
        }
    }

    public Object get(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            // The holder is found by recursing through parent.get, so a null at any level of
            // "a.b.c" ends the read with null.
            if ((obj = parent.get(obj)) == null) return null;
        }
        // A reflected field takes precedence over the getter when both are present.
        if (field != null) {
            return field.get(obj);
        } else {
            try {
                return getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                // Exceptions thrown inside the getter are wrapped as the unchecked EJBException,
                // while reflection access errors propagate as declared.
                throw new EJBException(ex);
            }
        }
    }

    /**
     * Unlike get, missing dependent objects along the path are created with type.newInstance() and
     * stored back, so setters always find a holder; this needs an accessible no-arg constructor or
     * InstantiationException follows.
     */
    private Object getDependentObject(Object obj) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            Object do_ = field.get(obj);
            if (do_ == null) {
                do_ = type.newInstance();
                field.set(obj, do_);
            }
            return do_;
        } else {
            try {
                Object do_ = getter.invoke(obj, NO_ARGS);
                if (do_ == null) {
                    do_ = type.newInstance();
                    // On the getter path the setter is needed as well, to store the newly created
                    // dependent object.
                    setter.invoke(obj, do_);
                }
                return do_;
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public boolean getBoolean(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            // A null enclosing dependent object reads as false, the same as a stored false.
            if ((obj = parent.get(obj)) == null) return false;
        }
        if (field != null) {
            return field.getBoolean(obj);
        } else {
            try {
                // The getter result is cast and unboxed, so a getter that returns null throws
                // NullPointerException.
                return (Boolean) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }


    public byte getByte(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            // A missing enclosing object reads as 0, indistinguishable from a stored zero.
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getByte(obj);
        } else {
            try {
                // The getter must return exactly a Byte; an Integer result would fail the cast
                // with ClassCastException.
                return (Byte) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public char getChar(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            // A missing enclosing object reads as the zero character.
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getChar(obj);
        } else {
            try {
                return (Character) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public short getShort(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getShort(obj);
        } else {
            try {
                return (Short) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public int getInt(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getInt(obj);
        } else {
            try {
                return (Integer) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }


    public long getLong(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getLong(obj);
        } else {
            try {
                return (Long) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public float getFloat(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getFloat(obj);
        } else {
            try {
                return (Float) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public double getDouble(Object obj) throws IllegalArgumentException, IllegalAccessException {
        if (parent != null) {
            if ((obj = parent.get(obj)) == null) return 0;
        }
        if (field != null) {
            return field.getDouble(obj);
        } else {
            try {
                return (Double) getter.invoke(obj, NO_ARGS);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void set(Object obj, Object val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            // The chain is resolved with getDependentObject, so setting "address.city" on a bean
            // whose address is null first creates and stores a new address object, then writes
            // city into it.
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.set(obj, val);
        } else {
            try {
                // Method.invoke rejects a null value for a primitive setter parameter with
                // IllegalArgumentException.
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setBoolean(Object obj, boolean val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        // Primitive setters share the same path as set; on the setter path the value is boxed for
        // invoke.
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setBoolean(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setByte(Object obj, byte val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setByte(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setChar(Object obj, char val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setChar(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setShort(Object obj, short val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setShort(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setInt(Object obj, int val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            // Field.setInt also accepts a long or double target field through widening, but throws
            // IllegalArgumentException for a narrower one.
            field.setInt(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setLong(Object obj, long val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setLong(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setFloat(Object obj, float val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setFloat(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }

    public void setDouble(Object obj, double val) throws IllegalArgumentException, IllegalAccessException,
    InstantiationException {
        if (parent != null) {
            obj = parent.getDependentObject(obj);
        }
        if (field != null) {
            field.setDouble(obj, val);
        } else {
            try {
                setter.invoke(obj, val);
            } catch (InvocationTargetException ex) {
                throw new EJBException(ex);
            }
        }
    }
}
