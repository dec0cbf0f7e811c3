package com.fensalor.cluster.impl;

import java.lang.reflect.Method;

/**
 * A decoded cluster call: the handler it is meant for and the method to run on it.
 */
class MethodCall {
    private String objectName;
    private String methodName;
    private Object[] args;
    private Class[] types;

    MethodCall(String objectName, String methodName, Object[] args, Class[] types) {
        this.objectName = objectName;
        this.methodName = methodName;
        this.args = args;
        this.types = types;
    }

    String getObjectName() {
        return objectName;
    }

    /**
     * Runs the public method named by this call on the target; a failure inside the method comes
     * out as InvocationTargetException.
     */
    Object invoke(Object target) throws Exception {
        // Only public methods are found, including inherited ones. The types must match the
        // declared parameters exactly, and null types or args mean no arguments.
        Method method = target.getClass().getMethod(methodName, types == null ? new Class[0] : types);
        return method.invoke(target, args == null ? new Object[0] : args);
    }
}
