package com.fensalor.corba.rmi.generator;

import java.lang.reflect.Method;

/**
 * A conforming remote method: the Java method, the types of its arguments, result and declared
 * exceptions, and its IDL operation name, which IDLNames.setMethodNames gives it. Two
 * RemoteMethods are equal when their names and parameter types are.
 */
public class RemoteMethod {

    private Method methodDef;
    private Type returnType;
    private Type[] arguments;
    private CompoundType[] exceptions;
    private CompoundType[] implExceptions;

    /** The operation name on the wire, with its _get_/_set_ prefix; set by IDLNames. */
    String idlName;

    public RemoteMethod(CompoundType enclosing, Method methodDef) {
        this.methodDef = methodDef;
        returnType = Type.makeType(methodDef.getReturnType());
        Class[] params = methodDef.getParameterTypes();
        // arguments[i] is the Type of the i-th Java parameter, in declaration order.
        arguments = new Type[params.length];
        for (int i = 0; i < params.length; i++) {
            arguments[i] = Type.makeType(params[i]);
        }
        exceptions = CompoundType.getMethodExceptions(methodDef);
    }

    public Method getMethodDef() {
        return methodDef;
    }

    public String getName() {
        return methodDef.getName();
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getArguments() {
        return arguments;
    }

    /** The exceptions the interface method declares. */
    public CompoundType[] getExceptions() {
        return exceptions;
    }

    /** Records the exceptions the implementing class declares for this method. */
    public void setImplExceptions(CompoundType[] implExceptions) {
        this.implExceptions = implExceptions;
    }

    public String getIDLName() {
        return idlName;
    }

    public boolean equals(Object obj) {
        // Equality comes from CompoundType.isIdentical on the Java methods, not from the Type
        // objects held here.
        return obj instanceof RemoteMethod
            && CompoundType.isIdentical(methodDef, ((RemoteMethod)obj).methodDef);
    }

    public int hashCode() {
        // The hash uses only the name, which equal methods share. Overloads land in the same
        // bucket but stay unequal.
        return methodDef.getName().hashCode();
    }

    /**
     * Drops the references to the types. The types themselves are left alone: they are shared
     * with other methods, and the primitive ones with every thread.
     */
    protected void destroy() {
        methodDef = null;
        returnType = null;
        arguments = null;
        exceptions = null;
        implExceptions = null;
    }
}
