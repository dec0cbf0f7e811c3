/*
 * Collects the getter and setter that the interface scan finds for one attribute name, checks that
 * they agree on a type and that neither slot is filled twice, then turns the result into JMX
 * attribute info. The type field follows whichever method was set last, so once both methods pass
 * the checks it holds their common type.
 */
package com.fensalor.jmx;

import java.lang.reflect.Method;

import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;

/**
 * A descriptor of MBean attributes.
 *
 */

public class MBeanAttributeDescriptor {
    private String name;
    /**
     * Null until the first read or write method is set; in the interface scan every descriptor
     * gets one of the two setters called right after it is created, so getMBeanAttributeInfo finds
     * it filled.
     */
    private Class type;
    private Method readMethod;
    private Method writeMethod;

    MBeanAttributeDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public boolean isReadable() {
        return readMethod != null;
    }

    public boolean isWritable() {
        return writeMethod != null;
    }

    /**
     * Determine if the attribute getter starts with "is" instead of "get".
     */
    public boolean isIs() {
        // Only a getter picked up through the is-prefix branch of the scan starts with "is", so
        // this is true for isActive() and false for getActive().
        return readMethod != null && readMethod.getName().startsWith("is");
    }

    public Method getReadMethod() {
        return readMethod;
    }

    public Method getWriteMethod() {
        return writeMethod;
    }
	
    void setReadMethod(Method method) throws IntrospectionException {
        Class type = method.getReturnType();
        // Both orders of discovery are checked, since getMethods gives no fixed order; classes are
        // compared by identity, so a getter returning Integer and a setter taking int count as a
        // mismatch.
        if (readMethod != null) {
            throw new IntrospectionException("Getter "+readMethod.getName()+
                                             " cannot co-exist with "+
                                             "getter "+method.getName());
        } else if (writeMethod != null && this.type != type) {
            throw new IntrospectionException("Type mismatch ("+this.type.getName()+
                                             " vs "+type.getName()+") between getter "+
                                             "and setter methods "+method.getName());
        }
        this.readMethod = method;
        this.type = type;
    }

    void setWriteMethod(Method method) throws IntrospectionException {
        // The scan passes only one-argument methods here, so index 0 always exists.
        Class type = method.getParameterTypes()[0];
        if (readMethod != null && this.type != type) {
            throw new IntrospectionException("Type mismatch ("+this.type.getName()+
                                             " vs "+type.getName()+") between getter "+
                                             "and setter methods "+method.getName());
        } else if (writeMethod != null) {
            throw new IntrospectionException("Type mismatch ("+this.type.getName()+
                                             " vs "+type.getName()+") between two setter "+
                                             "method "+method.getName());
        }
        this.writeMethod = method;
        this.type = type;
    }

    public MBeanAttributeInfo getMBeanAttributeInfo() {
        return new MBeanAttributeInfo(name, type.getName(), name, isReadable(),
                                      isWritable(), isIs());
    }
}
