/*
 * Classifies Java classes into the value categories the query code checks, treating each primitive
 * and its wrapper as the same type. Each predicate compares by identity against the class
 * constants, while isNumericType checks membership in a fixed list built once when the class
 * loads.
 */
package com.fensalor.ejb.ejbql;

import java.util.Vector;

final class Types
{
    static final Class STRING_OBJECT_TYPE   = String.class;
    static final Class INTEGER_PRIMITIVE_TYPE = int.class;
    static final Class INTEGER_OBJECT_TYPE  = Integer.class;
    static final Class LONG_PRIMITIVE_TYPE  = long.class;
    static final Class LONG_OBJECT_TYPE     = Long.class;
    static final Class FLOAT_PRIMITIVE_TYPE = float.class;
    static final Class FLOAT_OBJECT_TYPE    = Float.class;
    static final Class DOUBLE_PRIMITIVE_TYPE = double.class;
    static final Class DOUBLE_OBJECT_TYPE   = Double.class;
    static final Class BOOLEAN_PRIMITIVE_TYPE = boolean.class;
    static final Class BOOLEAN_OBJECT_TYPE  = Boolean.class;

    /**
     * Holds byte, short, int, long, float and double plus their wrappers; boolean, char and String
     * are not counted as numeric.
     */
    private static Vector numericTypes = new Vector();

    static {
        numericTypes.add(INTEGER_PRIMITIVE_TYPE);
        numericTypes.add(INTEGER_OBJECT_TYPE); 
        numericTypes.add(LONG_PRIMITIVE_TYPE);
        numericTypes.add(LONG_OBJECT_TYPE);
        numericTypes.add(FLOAT_PRIMITIVE_TYPE);
        numericTypes.add(FLOAT_OBJECT_TYPE);
        numericTypes.add(DOUBLE_PRIMITIVE_TYPE);
        numericTypes.add(DOUBLE_OBJECT_TYPE);
        numericTypes.add(byte.class);
        numericTypes.add(java.lang.Byte.class);
        numericTypes.add(short.class);
        numericTypes.add(java.lang.Short.class);
    }

    /**
     * Only String itself matches; other CharSequence types such as StringBuilder return false.
     */
    public static boolean isStringType(Class type) {
        return (type == STRING_OBJECT_TYPE);
    }

    public static boolean isIntegerType(Class type) {
        return (type == INTEGER_PRIMITIVE_TYPE || type == INTEGER_OBJECT_TYPE);
    }

    public static boolean isLongType(Class type) {
        return (type == LONG_PRIMITIVE_TYPE || type == LONG_OBJECT_TYPE);
    }

    public static boolean isFloatType(Class type) {
        return (type == FLOAT_PRIMITIVE_TYPE || type == FLOAT_OBJECT_TYPE);
    }

    public static boolean isDoubleType(Class type) {
        return (type == DOUBLE_PRIMITIVE_TYPE || type == DOUBLE_OBJECT_TYPE);
    }

    public static boolean isBooleanType(Class type) {
        return (type == BOOLEAN_PRIMITIVE_TYPE || type == BOOLEAN_OBJECT_TYPE);
    }

    /**
     * Vector.contains uses equals, which for Class objects is identity, so short.class yields
     * true, char.class false, and null false.
     */
    public static boolean isNumericType(Class type) {
        return numericTypes.contains(type);
    }
}
