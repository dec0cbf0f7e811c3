package com.fensalor.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * JavaBeans property lookup by name.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /** A property of a bean class. */
    public static final class BeanProperty {
        private final PropertyDescriptor descriptor;

        BeanProperty(PropertyDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        public String getName() {
            return descriptor.getName();
        }

        public Class getType() {
            return descriptor.getPropertyType();
        }

        public Method getWriteMethod() {
            return descriptor.getWriteMethod();
        }

        public PropertyDescriptor getDescriptor() {
            return descriptor;
        }
    }

    /** Returns the named property of type, or null when it has none. */
    public static BeanProperty getProperty(Class type, String name) throws IntrospectionException {
        // Names follow the Introspector's rules: getName gives "name", while getURL keeps "URL".
        // The match is case-sensitive.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
            if (pd.getName().equals(name))
                return new BeanProperty(pd);
        }
        return null;
    }

    /** The getter of the named property, or null. */
    public static Method getReadMethod(Class type, String name) throws IntrospectionException {
        BeanProperty p = getProperty(type, name);
        // Also null when the property has no getter.
        return p == null ? null : p.getDescriptor().getReadMethod();
    }

    /** The setter of the named property, or null. */
    public static Method getWriteMethod(Class type, String name) throws IntrospectionException {
        BeanProperty p = getProperty(type, name);
        // Also null when the property has no setter.
        return p == null ? null : p.getWriteMethod();
    }
}
