/*
 * Describes a Java class for the RMI-to-IDL generator as a type with a bit-packed type code, a
 * signature, an IDL name and a lazily built repository ID. The code packs a base type, read
 * through TYPE_MASK, with modifier flags, read through TM_MASK and tested by the is* methods.
 * makeType is the entry point: it looks the class up in a per-thread cache and otherwise hands
 * primitive, array and other classes to the matching subclass factory. Subclasses fill in state
 * through the protected setters, and putType is the only way entries enter the cache.
 */
package com.fensalor.corba.rmi.generator;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class Type implements Cloneable {
    protected int fullTypeCode;

    protected Class classDef;

    protected String signature;

    protected String idlName;

    protected String repositoryID;

    private Type() {
    };

    protected boolean destroyed = false;

    public String getName() {
        return classDef.getName();
    }
    
    public String getSignature() {
        return signature;
    }

    public String getIDLName() {
        return idlName;
    }

    public String getIDLTypeName() {
        return IDLNames.getIDLTypeName(idlName);
    }

    public String getIDLModuleName() {
        return IDLNames.getIDLModuleName(idlName);
    }

    public String getRepositoryID() {
        // Built from classDef on the first call and kept, so later calls return the same string.
        if (repositoryID == null) {
            repositoryID = RepositoryId.createForAnyType(classDef);
        }
        return repositoryID;
    }

    public Class getClassDef() {
        return classDef;
    }

    public int getTypeCode() {
        // Strips the modifier bits, leaving only the base type part of the packed code.
        return fullTypeCode & Constants.TYPE_MASK;
    }

    /** Return full type code, in case it's interesting for some reason. */
    public int getFullTypeCode() {
        return fullTypeCode;
    }

    public int getTypeCodeModifiers() {
        return fullTypeCode & Constants.TM_MASK;
    }

    public boolean isType(int typeCodeMask) {
        // True only when every bit of the mask is set; a two-bit mask against a code holding one
        // of those bits gives false here but true from typeMatches.
        return (fullTypeCode & typeCodeMask) == typeCodeMask;
    }

    public boolean typeMatches(int typeCodeMask) {
        // True when any bit of the mask is set in the code.
        return (fullTypeCode & typeCodeMask) != 0;
    }
    
    public int getRootTypeCode() {
        return fullTypeCode;
    }

    public int getSize() {
        // Counts by base type: void is 0, long and double are 2, every other base type is 1.
        switch (getTypeCode()) {
            case Constants.TYPE_VOID:
                return 0;
            case Constants.TYPE_LONG:
            case Constants.TYPE_DOUBLE:
                return 2;
            default:
                return 1;
        }
    }
	
    public boolean isInterface() {
        return (fullTypeCode & Constants.TM_INTERFACE) == Constants.TM_INTERFACE;
    }

    public boolean isClass() {
        return (fullTypeCode & Constants.TM_CLASS) == Constants.TM_CLASS;
    }

    public boolean isInner() {
        return (fullTypeCode & Constants.TM_INNER) == Constants.TM_INNER;
    }

    public boolean isSpecialInterface() {
        return (fullTypeCode & Constants.TM_SPECIAL_INTERFACE) == Constants.TM_SPECIAL_INTERFACE;
    }

    public boolean isSpecialClass() {
        return (fullTypeCode & Constants.TM_SPECIAL_CLASS) == Constants.TM_SPECIAL_CLASS;
    }

    public boolean isCompound() {
        return (fullTypeCode & Constants.TM_COMPOUND) == Constants.TM_COMPOUND;
    }

    public boolean isPrimitive() {
        return (fullTypeCode & Constants.TM_PRIMITIVE) == Constants.TM_PRIMITIVE;
    }

    public boolean isArray() {
        return (fullTypeCode & Constants.TYPE_ARRAY) == Constants.TYPE_ARRAY;
    }

    public boolean isConforming() {
        return (fullTypeCode & Constants.TM_NON_CONFORMING) == Constants.TM_NON_CONFORMING;
    }

    public String toString() {
        return getName();
    }
    
    public Type getElementType() {
        return null; // assume not an array by default
    }
    
    public int getArrayDimension() {
        return 0; // assume not an array by default
    }
    
    /**
     * Equality rests on the class definition alone, so two Type objects for the same Class compare
     * equal whatever their codes or names.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Type))
            return false;
        Class<?> us = getClassDef();
        Class<?> them = ((Type)obj).getClassDef();
        return us.equals(them);
    }
    
    protected void destroy() {
        // The flag makes repeated calls a no-op; signature and type code are left in place.
        if (!destroyed) {
            classDef = null;
            idlName = null;
            repositoryID = null;
            destroyed = true;
        }
    }
    
    /**
     * Each thread gets its own IdentityHashMap, so Class keys match by reference and types built
     * on one thread are not seen by another.
     */
    private static ThreadLocal<Map<Class, Type>> allTypes;
    
    static {
        allTypes = new ThreadLocal<Map<Class, Type>>() {
            protected synchronized Map<Class, Type> initialValue()  {
                return new IdentityHashMap<Class, Type>();
            }
        };
    }
    
    public static Type makeType(Class classDef) {
        // A cache hit returns the existing instance; otherwise primitive is checked first, then
        // array, else compound, and makeType itself does not store the result.
        Type result = getType(classDef);
        if (result != null)
            return result;

        if (classDef.isPrimitive())
            result = PrimitiveType.forPrimitive(classDef);
        else if (classDef.isArray())
            result = ArrayType.forArray(classDef);
        else
            result = CompoundType.forCompound(classDef);
        
        return result;
    }
    
    public static String getMethodSignature(Type returnType, Type[] args) {
        StringBuffer buf = new StringBuffer("(");
        // A null argument array is handled like an empty one, giving "()" followed by the return
        // signature.
        int length = args == null ? 0 : args.length;
        for (int i=0; i < length; i++)
            buf.append(args[i].getSignature());
        buf.append(")");
        buf.append(returnType.getSignature());
        return buf.toString();
    }
    
    public static String getMethodSignature(Type returnType) {
        return "()" + returnType.getSignature();
    }
    
    public static String getMethodSignature(Type returnType, Type arg) {
        return "(" + arg.getSignature() + ")" + returnType.getSignature();
    }
    
    public static String getMethodSignature(Type returnType, Type arg1, Type arg2) {
        return "(" + arg1.getSignature() + arg2.getSignature() + ")" + returnType.getSignature();
    }

    protected static Type getType(Class cdef) {
        return allTypes.get().get(cdef);
    }
    
    protected static void putType(Class cdef, Type type) {
        allTypes.get().put(cdef, type);
    }
    
    public static void removeTypes() {
        // Clears only the calling thread's cache; other threads keep theirs.
        allTypes.get().clear();
    }

    protected Type(Class classDef, int fullTypeCode) {
        this.classDef = classDef;
        this.fullTypeCode = fullTypeCode;
    }

    protected void setTypeCode(int fullTypeCode) {
        this.fullTypeCode = fullTypeCode;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    protected void setIDLName(String idlName) {
        this.idlName = idlName;
    }

    protected Object clone() {
        try {
            // Shallow copy from Object.clone; since the class implements Cloneable, the catch
            // turns an unexpected failure into an Error.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("clone failed");
        }
    }
}
