/*
 * Builds and caches, once per MBean class, the reflective metadata for a standard-style MBean: it
 * finds the class's Name plus "MBean" interface, sorts that interface's methods into attributes
 * (get, is, set) and operations, and then serves getAttribute, setAttribute, invoke and
 * getMBeanInfo by looking up the matching Method and calling it on the instance passed in. Since
 * forClass is the only way to obtain a descriptor, all instances of a class share one, and the
 * target object is always an argument. For DynamicMBeanSupport instances, attribute names not
 * found on the interface fall through to the instance's dynamic hooks, and failures inside bean
 * methods are rewrapped into JMX exception types.
 */
package com.fensalor.jmx;

import com.fensalor.util.Utils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * MBeanDescriptor contains meta resources of MBeans.  MBeanDescriptor
 * is constructed from a concrete MBean implementation class using
 * Java reflection on its MBean interface.
 *
 */
public class MBeanDescriptor {
    /**
     * Keyed weakly by class so an unloaded class can drop its entry; every access is guarded by
     * synchronizing on the map itself in forClass.
     */
    private static Map<Class,MBeanDescriptor> metaDataCache =
        new WeakHashMap<Class,MBeanDescriptor>();

    /**
     * Held weakly so the cached value does not keep its own WeakHashMap key strongly reachable,
     * which would keep the entry from ever being removed.
     */
    private Reference<Class> mbeanClassRef;
    private Reference<Class> mbeanInterfaceRef;
    /**
     * Built lazily by getMBeanInfo and held weakly, so it can be cleared by the collector and
     * rebuilt on the next call.
     */
    private Reference<MBeanInfo> mbeanInfoRef;
    private Map<String,MBeanAttributeDescriptor> attributes = Utils.newMap();
    /**
     * Keyed by method name; each list holds all overloads, e.g. reset() and reset(int) both sit
     * under "reset".
     */
    private Map<String,List<MBeanOperationDescriptor>> operations = Utils.newMap();
    /**
     * Sum of all list sizes in operations, incremented once per add in introspect, so
     * getOperations can size its array exactly.
     */
    private int operationCount;

    private MBeanDescriptor(Class mbeanClass, Class mbeanInterface) {
        mbeanClassRef = MBeanDescriptor.createReference(mbeanClass);
        mbeanInterfaceRef = MBeanDescriptor.createReference(mbeanInterface);
    }
	
    public static final MBeanDescriptor forClass(Class<?> c) throws IntrospectionException {
        // Lookup, build and insert happen under one lock, so two threads never build the same
        // class twice; if building throws, nothing is stored and the next call tries again.
        synchronized (metaDataCache) {
            MBeanDescriptor meta = metaDataCache.get(c);
            if (meta == null) {
                meta = buildMetaData(c);
                metaDataCache.put(c, meta);
            }
            return meta;
        }
    }

    private static MBeanDescriptor buildMetaData(Class c) throws IntrospectionException {
        if (c.isInterface())
            throw new IntrospectionException(c.getName()+
                                             " must be a concrete class");
        // Checks run in order: c must not be an interface, a matching interface must exist, and it
        // must be public; each failure is an IntrospectionException, which DynamicMBeanSupport's
        // constructor turns into an InstantiationError.
        Class mbeanInterface = getMBeanInterface(c);
        if (mbeanInterface == null) {
            throw new IntrospectionException(c.getName()+" does not implement the "+
                                             c.getName()+"MBean interface.");
        }
        if (!Modifier.isPublic(mbeanInterface.getModifiers())) {
            throw new IntrospectionException(mbeanInterface.getName()+" implemented"+
                                             " by "+c.getName()+" must be public.");
        }
        MBeanDescriptor meta = new MBeanDescriptor(c, mbeanInterface);
        meta.introspect();
        return meta;
    }

    private void introspect() throws IntrospectionException {
        Class mbeanInterface = getMBeanInterface();
        // getMethods also returns methods inherited from superinterfaces, so those are classified
        // as attributes or operations too.
        Method[] methods = mbeanInterface.getMethods();
        for (Method method : methods) {
            String name = method.getName();
            Class[] argTypes = method.getParameterTypes();
            Class returnType = method.getReturnType();
            int nargs = argTypes.length;
            // A getter needs no arguments and a non-void result: getCount() returning int becomes
            // attribute "Count". A bare get(), getX(int) or void getX() fails this test and every
            // later one, so each ends up as an operation.
            if (name.startsWith("get") && name.length() > 3 &&
                nargs == 0 && returnType != void.class) {
                String attname = name.substring(3);
                MBeanAttributeDescriptor attr = attributes.get(attname);
                if (attr == null) {
                    attr = new MBeanAttributeDescriptor(attname);
                    attributes.put(attname, attr);
                }
                attr.setReadMethod(method);
            } else if (name.startsWith("is") && name.length() > 2 &&
                       nargs == 0 &&
                       (returnType == boolean.class || returnType == Boolean.class)) {
                // An is-getter counts only with a boolean or Boolean result; isReady() returning
                // String falls through to the operation branch.
                String attname = name.substring(2);
                MBeanAttributeDescriptor attr = attributes.get(attname);
                if (attr == null) {
                    attr = new MBeanAttributeDescriptor(attname);
                    attributes.put(attname, attr);
                }
                // If the interface has both getActive() and isActive(), whichever comes second
                // makes setReadMethod throw and the whole build fails.
                attr.setReadMethod(method);
            } else if (name.startsWith("set") && name.length() > 3 &&
                       nargs == 1 && returnType == void.class) {
                // A setter must return void, so int setCount(int) does not match and becomes an
                // operation instead.
                String attname = name.substring(3);
                MBeanAttributeDescriptor attr = attributes.get(attname);
                if (attr == null) {
                    attr = new MBeanAttributeDescriptor(attname);
                    attributes.put(attname, attr);
                }
                attr.setWriteMethod(method);
            } else {
                // Every method not taken as a getter or setter lands here, so accessor-shaped
                // methods can never be reached through invoke.
                MBeanOperationDescriptor oper = new MBeanOperationDescriptor(method);
                List<MBeanOperationDescriptor> opList = operations.get(name);
                if (opList == null) {
                    opList = Utils.newList();
                    operations.put(name, opList);
                }
                opList.add(oper);
                operationCount++;
            }
        }
    }

    private static Class getMBeanInterface(Class beanClass) {
        Class mbeanInterface = null;
        Class current;
        for (current = beanClass; current != null; current = current.getSuperclass()) {
            // Each level searches with its own class name: for com.x.Bar extends com.x.Foo where
            // only Foo implements com.x.FooMBean, the Bar pass looks for com.x.BarMBean and finds
            // nothing, then the Foo pass finds FooMBean, which Bar then uses.
            mbeanInterface = findMBeanInterface(current, current.getName());
            if (mbeanInterface != null) {
                break;
            }
        }
        return mbeanInterface;
    }

    /**
     * Walks c and its superclasses, checking the interfaces each one declares directly; the first
     * match found wins.
     */
    private static Class findMBeanInterface(Class c, String name) {
        Class current;
        for (current = c; current != null; current = current.getSuperclass()) {
            Class[] interfaces = current.getInterfaces();
            int len = interfaces.length;
            for (int i = 0; i < len; i++) {
                Class inter = implementsMBean(interfaces[i], name);
                if (inter != null) {
                    return inter;
                }
            }
        }
        return null;
    }

    private static Class implementsMBean(Class c, String name) {
        // Names are full binary names, so com.x.Foo matches only com.x.FooMBean; only the
        // interface itself and its direct superinterfaces are checked, not deeper ones.
        if (c.getName().equals(name+"MBean")) {
            return c;
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals(name+"MBean")) {
                return interfaces[i];
            }
        }
        return null;
    }

    public Class getMBeanClass() {
        return getObject(mbeanClassRef);
    }

    public Class getMBeanInterface() {
        return getObject(mbeanInterfaceRef);
    }

    public MBeanAttributeDescriptor[] getAttributes() {
        // Order follows the iteration order of the attributes map, not the order of methods in the
        // interface.
        return attributes.values().toArray
            (new MBeanAttributeDescriptor[attributes.size()]);
    }

    public MBeanOperationDescriptor[] getOperations() {
        // operationCount equals the total of all list sizes, so the nested loop fills the array
        // exactly with no gaps.
        MBeanOperationDescriptor[] result = new MBeanOperationDescriptor[operationCount];
        int next = 0;
        for (List<MBeanOperationDescriptor> opList : operations.values()) {
            for (int i = 0; i < opList.size(); i++) {
                result[next++] = opList.get(i);
            }
        }
        return result;
    }

    public synchronized MBeanInfo getMBeanInfo(Object instance) {
        // Synchronized so two threads do not build the info at the same time; on the first call,
        // or after the weak reference has been cleared, the code falls through to a full rebuild.
        MBeanInfo mbeanInfo = getObject(mbeanInfoRef);

        // If we already have a reference to mbeanInfo, return it
        if (mbeanInfo != null) {
            return mbeanInfo;
        }

        Class mbeanClass = getMBeanClass();

        // Attributes    
        List<MBeanAttributeInfo> attributeList = Utils.newList();
        // Interface-derived entries go first; any dynamic entries are appended after them.
        for (MBeanAttributeDescriptor attr : attributes.values()) {
            attributeList.add(attr.getMBeanAttributeInfo());
        }

        // Operations
        List<MBeanOperationInfo> operationList = Utils.newList();
        for (List<MBeanOperationDescriptor> opList : operations.values()) {
            for (int i = 0; i < opList.size(); i++) {
                operationList.add(opList.get(i).getMBeanOperationInfo());
            }
        }
		   
        // If this is a dynamic bean add the additional attributes and operations.
        if (instance instanceof DynamicMBeanSupport) {
            DynamicMBeanSupport dynaMBean = (DynamicMBeanSupport) instance;
            // DynamicMBeanSupport's defaults return null, which adds nothing. Because the result
            // is cached on the per-class descriptor, the dynamic entries included are those of the
            // instance that triggers the build, and later callers get that same info until the
            // reference is cleared.
            MBeanAttributeInfo[] dynaAttributes = dynaMBean.getDynamicAttributeInfo();
            MBeanOperationInfo[] dynaOperations = dynaMBean.getDynamicOperationInfo();

            // Add each dynamic attribute to the list of attributes
            if (dynaAttributes != null) {
                for (int i = 0; i < dynaAttributes.length; i++) {
                    attributeList.add(dynaAttributes[i]);
                }
            }

            // Add each dynamic operation to the list of operations
            if (dynaOperations != null) {
                for (int i = 0; i < dynaOperations.length; i++) {
                    operationList.add(dynaOperations[i]);
                }
            }
        }

        // Get constructors
        List<MBeanConstructorInfo> constructorList = Utils.newList();
        // getConstructors lists only public constructors; one that MBeanConstructorInfo rejects is
        // left out instead of failing the whole info.
        for (Constructor con : mbeanClass.getConstructors()) {
            MBeanConstructorInfo mc;
            try {
                mc = new MBeanConstructorInfo("constructor", con);
            } catch (Exception ex) {
                mc = null;
            }
            if (mc != null) {
                constructorList.add(mc);
            }
        }

        // Construct the MBeanInfo object
        MBeanAttributeInfo[] finalAttributeList =
            new MBeanAttributeInfo[attributeList.size()];
        attributeList.toArray(finalAttributeList);
        MBeanOperationInfo[] finalOperationList =
            new MBeanOperationInfo[operationList.size()];
        operationList.toArray(finalOperationList);
        MBeanConstructorInfo[] finalConstructorList =
            new MBeanConstructorInfo[constructorList.size()];
        constructorList.toArray(finalConstructorList);
        // The class name serves as both class name and description, and MBeanInfo treats the null
        // notification array as an empty one.
        mbeanInfo = new MBeanInfo(mbeanClass.getName(), mbeanClass.getName(),
                                  finalAttributeList, finalConstructorList,
                                  finalOperationList, null);

        // Cache the MBeanInfo through a weak reference
        mbeanInfoRef = MBeanDescriptor.createReference(mbeanInfo);
        return mbeanInfo;
    }

    /**
     * Lookup order is the interface getter first, then, only for DynamicMBeanSupport instances,
     * getDynamicAttribute; a write-only attribute has no getter, so it takes the same fallback
     * path as an unknown name.
     */
    public Object getAttribute(Object instance, String attribute)
        throws MBeanException, AttributeNotFoundException, ReflectionException {

        // If attribute is null, throw an exception
        if ( attribute == null ) {
            RuntimeException r =
                new IllegalArgumentException("Attribute name cannot be null");
            throw new RuntimeOperationsException(r,
                                                 "Exception occured trying to invoke the getter on the MBean");
        }

        // Look for a getter
        Method meth = findGetter(attribute);
        if (meth == null) {
            if (instance instanceof DynamicMBeanSupport) {
                DynamicMBeanSupport dynaMBean = (DynamicMBeanSupport) instance;
                return dynaMBean.getDynamicAttribute(attribute);
            } else {
                throw new AttributeNotFoundException(attribute+" not found");
            }
        }

        try {
            // A failure inside the getter arrives as InvocationTargetException and is rewrapped by
            // its cause's kind, while a RuntimeException from the reflective call itself, such as
            // IllegalArgumentException when instance is not of the interface type, becomes
            // RuntimeOperationsException.
            return meth.invoke(instance);
        } catch (InvocationTargetException ex) {
            // The target method threw an exception; wrap it
            // according to its kind
            Throwable t = ex.getTargetException();
            if (t instanceof RuntimeException) {
                throw new RuntimeMBeanException((RuntimeException)t,
                                                "RuntimeException thrown in the getter for the attribute "+attribute);
            } else if (t instanceof Error) {
                throw new RuntimeErrorException((Error)t,
                                                "Error thrown in the getter for the attribute "+attribute);
            } else {
                throw new MBeanException((Exception)t,
                                         "Exception thrown in the getter for the attribute "+attribute);
            }
        } catch (RuntimeException ex) {
            throw new RuntimeOperationsException(ex,
                                                 "RuntimeException thrown trying to invoke the getter for the attribute "+attribute);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex,
                                          "Exception thrown trying to invoke the getter for the attribute "+attribute);
        } catch (Error ex) {
            throw new RuntimeErrorException(ex,
                                            "Error thrown trying to invoke the getter for the attribute "+attribute);
        }
    }

    /**
     * Any name whose read fails, including unknown names and null entries, is left out of the
     * result, so the list can be shorter than the input; asking for Count and Missing returns just
     * Count.
     */
    public AttributeList getAttributes(Object instance, String[] attributes) {
        if (attributes == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("Attributes cannot be null"),
                                                 "Exception occurred trying to invoke the getter on the MBean");
        }
        AttributeList result = new AttributeList(attributes.length);
        for (String attr : attributes) {
            try {
                Object value = getAttribute(instance, attr);
                result.add(new Attribute(attr, value));
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns the value it was given, not one read back from the bean; unknown or read-only names
     * go to setDynamicAttribute for DynamicMBeanSupport instances and to
     * AttributeNotFoundException otherwise.
     */
    public Object setAttribute(Object instance, Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, 
               MBeanException, ReflectionException {
        if (attribute == null) {
            RuntimeException r =
                new IllegalArgumentException("Attribute name cannot be null");
            throw new RuntimeOperationsException(r, 
						 "Exception occured trying to invoke the setter on the MBean");
        }

        String attname = attribute.getName();
        Object value = attribute.getValue();

        // Look for a setter
        Method meth = findSetter(attname);
        if (meth == null) {
            if (instance instanceof DynamicMBeanSupport) {
                DynamicMBeanSupport dynaMBean = (DynamicMBeanSupport) instance;
                dynaMBean.setDynamicAttribute(attribute);
                return value;
            } else {
                throw new AttributeNotFoundException(attname+" not found");
            }
        }

        try {
            meth.invoke(instance, value);
            return value;
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex,
                                          "IllegalAccessException occured trying to invoke the setter on the MBean");
        } catch (InvocationTargetException ex) {
            // The setter threw an exception; wrap it
            // according to its kind
            Throwable t = ex.getTargetException();
            if (t instanceof RuntimeException) {
                throw new RuntimeMBeanException((RuntimeException)t,
                                                "RuntimeException thrown in the MBean's setter");
            } else if (t instanceof Error) {
                throw new RuntimeErrorException((Error)t,
                                                "Error thrown in the MBean's setter");
            } else {
                throw new MBeanException((Exception)t,
                                         "Exception thrown in the MBean's setter");
            }
        }
    }

    /**
     * A null list yields an empty result instead of an exception. Entries are set in list order,
     * and failures are dropped, so the result lists only the attributes actually set, each paired
     * with the value passed in.
     */
    public AttributeList setAttributes(Object instance, AttributeList attributes) {
        if (attributes == null) {
            // If attributes is null, return an empty AttributeList
            return new AttributeList();
        }
        AttributeList result = new AttributeList(attributes.size());
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute attr = (Attribute) i.next();
            try {
                Object newValue = setAttribute(instance, attr);
                result.add(new Attribute(attr.getName(), newValue));
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Only the operations map is searched, so getters and setters cannot be called this way; an
     * unmatched name or signature gives a ReflectionException wrapping NoSuchMethodException.
     */
    public Object invoke(Object instance, String operationName, Object[] params,
                         String[] signature)
        throws MBeanException, ReflectionException {

        // If operationName is null, throw an exception
        if (operationName == null) {
            RuntimeException r =
                new IllegalArgumentException("Operation name cannot be null");
            throw new RuntimeOperationsException(r, 
						 "Exception occurred trying to invoke the operation on the MBean");
        }

        // Look for the method
        Method method = findOperation(operationName, signature);
        if (method == null) {
            throw new ReflectionException
                (new NoSuchMethodException(operationName),
                 "The operation with name "+operationName+" could not be found");
        }

        try {
            // A wrong argument count or wrong argument types make Method.invoke throw
            // IllegalArgumentException, which the RuntimeException clause wraps as
            // RuntimeOperationsException; InvocationTargetException is checked, so that clause
            // never catches it.
            return method.invoke(instance, params);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex,
                                          "IllegalAccessExcetpion occured trying to invoke operation "+operationName);
        } catch (RuntimeException ex) {
            throw new RuntimeOperationsException(ex,
                                                 "RuntimeException occured trying to invoke operation "+operationName);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            if (t instanceof RuntimeException) {
                throw new RuntimeMBeanException((RuntimeException)t,
                                                "RuntimeException thrown in operation "+operationName);
            } else if (t instanceof Error) {
                throw new RuntimeErrorException((Error)t,
                                                "Error thrown in operatin "+operationName);
            } else {
                throw new MBeanException((Exception)t,
                                         "Exception thrown in operation "+operationName);
            }
        }
    }

    /**
     * A write-only attribute has a descriptor whose read method is null, which callers treat the
     * same as an unknown name.
     */
    private Method findGetter(String attribute) {
        MBeanAttributeDescriptor attr = attributes.get(attribute);
        return attr != null ? attr.getReadMethod() : null;
    }

    /**
     * Likewise, a read-only attribute yields null here and is handled by the caller as if the name
     * were unknown.
     */
    private Method findSetter(String attribute) {
        MBeanAttributeDescriptor attr = attributes.get(attribute);
        return attr != null ? attr.getWriteMethod() : null;
    }

    /**
     * Signatures are compared element by element as Class.getName strings, e.g. {"int",
     * "java.lang.String"} for m(int, String). The stored array is never null, so a null signature
     * matches nothing, and a no-argument operation needs an empty array.
     */
    private Method findOperation(String operationName, String[] signature) {
        List<MBeanOperationDescriptor> opList = operations.get(operationName);
        if (opList != null) {
            for (int i = 0; i < opList.size(); i++) {
                MBeanOperationDescriptor oper = opList.get(i);
                if (Arrays.equals(signature, oper.getSignature())) {
                    return oper.getMethod();
                }
            }
        }
        return null;
    }

    /**
     * A null object gives a null reference, which getObject maps back to null; the one-argument
     * overload passes false, so every reference this class creates is weak.
     */
    static <T> Reference<T> createReference(T obj, boolean soft) {
        Reference<T> ref = null;
        if (obj != null) {
            if (soft) {
                ref = new SoftReference<T>(obj);
            } else {
                ref = new WeakReference<T>(obj);
            }
        }
        return ref;
    }

    static <T> Reference<T> createReference(T obj) {
        return createReference(obj, false);
    }

    static <T> T getObject(Reference<T> ref) {
        return (ref == null) ? null : ref.get();
    }
}
