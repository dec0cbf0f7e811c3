// Stand-in: the server was written against an EL library that is not available; this class keeps
// only the members the server calls and hands the coercions on to the javax.el 3.0 implementation
// (com.sun.el.lang.ELSupport).
package org.operamasks.el.eval;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.el.ELException;

import com.sun.el.lang.ELSupport;

/**
 * EL type coercions. Failures are ELExceptions.
 */
public final class Coercion {
    private Coercion() {
    }

    private static final Class<?>[] TYPES = {
        boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
        short.class, Short.class, int.class, Integer.class, long.class, Long.class,
        float.class, Float.class, double.class, Double.class, String.class,
        BigInteger.class, BigDecimal.class
    };

    /**
     * Type code: 1/2 boolean/Boolean, 3/4 byte/Byte, 5/6 char/Character, 7/8 short/Short,
     * 9/10 int/Integer, 11/12 long/Long, 13/14 float/Float, 15/16 double/Double, 17 String,
     * 18 BigInteger, 19 BigDecimal, 20 enum, 21 Object, 0 anything else.
     */
    public static int typeof(Class<?> type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type)
                return i + 1;
        }
        if (type.isEnum())
            return 20;
        if (type == Object.class)
            return 21;
        return 0;
    }

    public static Object coerce(Object v, Class<?> type) throws ELException {
        try {
            return ELSupport.coerceToType(v, type);
        } catch (IllegalArgumentException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }

    public static Object coerceToAny(Object v, Class<?> type) throws ELException {
        return coerce(v, type);
    }

    public static String coerceToString(Object v) {
        return ELSupport.coerceToString(v);
    }

    public static BigDecimal coerceToBigDecimal(Object v) throws ELException {
        return (BigDecimal) coerce(v, BigDecimal.class);
    }

    public static BigInteger coerceToBigInteger(Object v) throws ELException {
        return (BigInteger) coerce(v, BigInteger.class);
    }

    public static Double coerceToDouble(Object v) throws ELException {
        return (Double) coerce(v, Double.class);
    }

    public static Float coerceToFloat(Object v) throws ELException {
        return (Float) coerce(v, Float.class);
    }

    public static Long coerceToLong(Object v) throws ELException {
        return (Long) coerce(v, Long.class);
    }

    public static int coerceToInt(Object v) throws ELException {
        return coerceToInteger(v).intValue();
    }

    public static Integer coerceToInteger(Object v) throws ELException {
        return (Integer) coerce(v, Integer.class);
    }

    public static Short coerceToShort(Object v) throws ELException {
        return (Short) coerce(v, Short.class);
    }

    public static Byte coerceToByte(Object v) throws ELException {
        return (Byte) coerce(v, Byte.class);
    }

    public static Character coerceToCharacter(Object v) throws ELException {
        return (Character) coerce(v, Character.class);
    }

    public static Boolean coerceToBoolean(Object v) throws ELException {
        return (Boolean) coerce(v, Boolean.class);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> Enum<E> coerceToEnum(Object v, Class<E> type) throws ELException {
        return (Enum<E>) coerce(v, type);
    }
}
