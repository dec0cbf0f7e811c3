/*
 * Gives each Java primitive class, void included, a single shared PrimitiveType holding its JVM
 * descriptor letter, its IDL name and a type code that combines TM_PRIMITIVE with its TYPE_ flag.
 * forPrimitive builds each instance on the first request for it and caches it, so later calls for
 * the same class return the same object.
 */
package com.fensalor.corba.rmi.generator;

import java.util.Hashtable;

public class PrimitiveType extends Type {

    private static Hashtable primitiveTypes = new Hashtable();

    /**
     * Returns the cached instance when there is one; otherwise the if-chain picks the three
     * values. For example, int.class gets code TM_PRIMITIVE | TYPE_INT = 16777248, signature "I"
     * and IDL name "long". The assert runs only when assertions are enabled; without them, a
     * non-primitive class falls through to the final else and throws InternalError.
     */
    public static PrimitiveType forPrimitive(Class cdef) {
        assert cdef.isPrimitive();

        PrimitiveType type = (PrimitiveType)primitiveTypes.get(cdef);
        if (type != null)
            return type;

        int typeCode;
        String signature;
        String idlName;
        if (cdef == void.class) {
            typeCode = Constants.TYPE_VOID;
            signature = Constants.SIG_VOID;
            idlName = Constants.IDL_VOID;
        } else if (cdef == boolean.class) {
            typeCode = Constants.TYPE_BOOLEAN;
            signature = Constants.SIG_BOOLEAN;
            idlName = Constants.IDL_BOOLEAN;
        } else if (cdef == byte.class) {
            typeCode = Constants.TYPE_BYTE;
            signature = Constants.SIG_BYTE;
            idlName = Constants.IDL_BYTE;
        } else if (cdef == char.class) {
            typeCode = Constants.TYPE_CHAR;
            signature = Constants.SIG_CHAR;
            idlName = Constants.IDL_CHAR;
        } else if (cdef == short.class) {
            typeCode = Constants.TYPE_SHORT;
            signature = Constants.SIG_SHORT;
            idlName = Constants.IDL_SHORT;
        } else if (cdef == int.class) {
            typeCode = Constants.TYPE_INT;
            signature = Constants.SIG_INT;
            idlName = Constants.IDL_INT;
        } else if (cdef == long.class) {
            typeCode = Constants.TYPE_LONG;
            signature = Constants.SIG_LONG;
            idlName = Constants.IDL_LONG;
        } else if (cdef == float.class) {
            typeCode = Constants.TYPE_FLOAT;
            signature = Constants.SIG_FLOAT;
            idlName = Constants.IDL_FLOAT;
        } else if (cdef == double.class) {
            typeCode = Constants.TYPE_DOUBLE;
            signature = Constants.SIG_DOUBLE;
            idlName = Constants.IDL_DOUBLE;
        } else {
            // programming error
            throw new InternalError("not a primitive type");
        }

        type = new PrimitiveType(cdef, typeCode, signature, idlName);
        primitiveTypes.put(cdef, type);
        return type;
    }

    private PrimitiveType(Class cdef,
                          int typeCode,
                          String signature,
                          String idlName)
    {
        // TM_PRIMITIVE sits in the high byte and the TYPE_ flag in the low bits, so TM_MASK and
        // TYPE_MASK can take the code apart again.
        super(cdef, Constants.TM_PRIMITIVE | typeCode);
        setSignature(signature);
        setIDLName(idlName);
    }

}
