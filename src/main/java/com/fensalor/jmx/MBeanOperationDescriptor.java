/*
 * Wraps one interface method that the scan did not take as a getter or setter, keeping its name
 * and parameter type names so that an invoke call can be matched to it.
 */
package com.fensalor.jmx;

import java.lang.reflect.Method;

import javax.management.MBeanOperationInfo;

/**
 * A descriptor of MBean operations.
 */

public class MBeanOperationDescriptor {
    private String name;
    private String[] signature;
    private Method method;

    MBeanOperationDescriptor(Method method) {
        this.name = method.getName();
        this.method = method;
        Class[] params = method.getParameterTypes();
        signature = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            // Class.getName yields "int" for int, "java.lang.String" for String and "[I" for
            // int[], the form callers pass in an invoke signature.
            signature[i] = params[i].getName();
        }
    }

    public String getName() {
        return name;
    }

    public String[] getSignature() {
        return signature;
    }

    public Method getMethod() {
        return method;
    }

    public MBeanOperationInfo getMBeanOperationInfo() {
        return new MBeanOperationInfo(name, method);
    }
}
