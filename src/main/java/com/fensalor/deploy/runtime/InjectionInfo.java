package com.fensalor.deploy.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * One injection target of an environment entry: a field or a setter of a class. Targets named in
 * a descriptor hold only the class and property names until initialize() finds the member.
 */
public class InjectionInfo implements Cloneable {
    private Class<?> targetClass;
    private Field field;
    private Method setter;
    private String targetClassName;
    private String targetName;

    public InjectionInfo(Class<?> targetClass, Field field, Method setter) {
        this.targetClass = targetClass;
        this.field = field;
        this.setter = setter;
        this.targetClassName = targetClass.getName();
        // A setter target is named by its property: setFooBar gives fooBar.
        this.targetName = (field != null) ? field.getName() : propertyName(setter.getName());
    }

    /**
     * Only the names are known; targetClass, field and setter stay null until initialize.
     */
    public InjectionInfo(String targetClassName, String targetName) {
        this.targetClassName = targetClassName;
        this.targetName = targetName;
    }

    private static String propertyName(String setterName) {
        // A name without the set prefix is used as it is, and "set" alone gives an empty name.
        String s = setterName.startsWith("set") ? setterName.substring(3) : setterName;
        return s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public String getTargetName() {
        return targetName;
    }

    /**
     * Loads the target class and finds the field of the target name, or else the one-argument
     * setter of that property. The type, when known, picks among overloaded setters. Members
     * already known are kept unless the loader gives another class.
     */
    public void initialize(ClassLoader loader, String type) throws ClassNotFoundException {
        Class<?> loaded;
        try {
            loaded = Class.forName(targetClassName, false, loader);
        } catch (ClassNotFoundException ex) {
            // When the class cannot be loaded but members are already known, those members are
            // kept.
            if (field != null || setter != null)
                return;
            throw ex;
        }
        // Found again only when the class comes from another loader, e.g. after a reload.
        if (loaded == targetClass && (field != null || setter != null))
            return;
        targetClass = loaded;
        field = null;
        setter = null;
        // Superclasses are searched as well, so an inherited private field is found. The match
        // nearest the subclass wins.
        for (Class<?> c = targetClass; c != null && field == null; c = c.getSuperclass()) {
            try {
                field = c.getDeclaredField(targetName);
            } catch (NoSuchFieldException ex) {
                // try the superclass
            }
        }
        if (field == null) {
            // Needs a non-empty target name, or charAt(0) throws. The property count gives
            // setCount.
            String setterName = "set" + Character.toUpperCase(targetName.charAt(0)) + targetName.substring(1);
            for (Class<?> c = targetClass; c != null && setter == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    // The first one-argument setter is taken; a later one replaces it only if its
                    // parameter type name equals type. The search stops at the first class that
                    // has one.
                    if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                        && (setter == null || (type != null && m.getParameterTypes()[0].getName().equals(type))))
                        setter = m;
                }
            }
        }
        if (field == null && setter == null)
            throw new IllegalArgumentException("Injection target not found: " + targetClassName + "." + targetName);
    }

    public boolean isStatic() {
        if (field != null)
            return Modifier.isStatic(field.getModifiers());
        return setter != null && Modifier.isStatic(setter.getModifiers());
    }

    /**
     * Sets the injected object of the entry into the target; a null target is allowed for static
     * members only.
     */
    public void inject(Object target, NamedObject ref, Object context) throws Exception {
        // Nothing is injected while no member has been found.
        if (field == null && setter == null)
            return;
        Object value = ref.getInjectedObject(context);
        if (field != null) {
            // Done under doPrivileged so that private members can be set even when a security
            // manager is installed.
            makeAccessible(field);
            field.set(target, value);
        } else {
            makeAccessible(setter);
            setter.invoke(target, value);
        }
    }

    private static void makeAccessible(final java.lang.reflect.AccessibleObject member) {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                member.setAccessible(true);
                return null;
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InjectionInfo))
            return false;
        InjectionInfo i = (InjectionInfo)o;
        // Only the names count, so a resolved and an unresolved target for the same member are
        // equal.
        return targetClassName.equals(i.targetClassName) && targetName.equals(i.targetName);
    }

    @Override
    public int hashCode() {
        return targetClassName.hashCode() * 31 + targetName.hashCode();
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the Class, Field and Method objects are shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }
}
