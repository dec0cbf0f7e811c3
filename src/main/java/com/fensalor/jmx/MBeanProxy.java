package com.fensalor.jmx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.j2ee.Management;

/**
 * Makes a proxy of an MBean interface whose calls go to one MBean: getX() and isX() read
 * attribute X, setX(v) writes it, any other method is invoked as an operation. Exceptions thrown
 * by the MBean reach the caller unwrapped.
 */
public final class MBeanProxy implements InvocationHandler {

    /** The three calls a proxy needs; both MBeanServerConnection and Management offer them. */
    private interface Target {
        Object getAttribute(ObjectName name, String attribute) throws Exception;
        void setAttribute(ObjectName name, Attribute attribute) throws Exception;
        Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception;
    }

    private final Target target;
    private final ObjectName name;

    private MBeanProxy(Target target, ObjectName name) {
        this.target = target;
        this.name = name;
    }

    public static Object create(Class<?> itf, final MBeanServerConnection conn, ObjectName name) {
        return create(itf, new Target() {
            public Object getAttribute(ObjectName name, String attribute) throws Exception {
                return conn.getAttribute(name, attribute);
            }
            public void setAttribute(ObjectName name, Attribute attribute) throws Exception {
                conn.setAttribute(name, attribute);
            }
            public Object invoke(ObjectName name, String op, Object[] params, String[] sig) throws Exception {
                return conn.invoke(name, op, params, sig);
            }
        }, name);
    }

    public static Object create(Class<?> itf, final Management mejb, ObjectName name) {
        return create(itf, new Target() {
            public Object getAttribute(ObjectName name, String attribute) throws Exception {
                return mejb.getAttribute(name, attribute);
            }
            public void setAttribute(ObjectName name, Attribute attribute) throws Exception {
                mejb.setAttribute(name, attribute);
            }
            public Object invoke(ObjectName name, String op, Object[] params, String[] sig) throws Exception {
                return mejb.invoke(name, op, params, sig);
            }
        }, name);
    }

    /**
     * The proxy is defined in the interface's own class loader and implements only that interface,
     * so every call on it lands in invoke below.
     */
    private static Object create(Class<?> itf, Target target, ObjectName name) {
        return Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] { itf },
            new MBeanProxy(target, name));
    }

    /**
     * The rules are tried in this order: a getter, an is-getter, a setter, and anything else is an
     * operation with the method's own name. For example, getHeapSize() reads attribute HeapSize
     * and setHeapSize(long) writes it.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String mname = method.getName();
        Class<?>[] types = method.getParameterTypes();
        Class<?> rtype = method.getReturnType();
        // equals, hashCode and toString are answered here and never reach the MBean. Two proxies
        // are equal only when they are the same object, even if they point at the same ObjectName.
        if (method.getDeclaringClass() == Object.class) {
            if (mname.equals("equals"))
                return proxy == args[0];
            if (mname.equals("hashCode"))
                return System.identityHashCode(proxy);
            return "MBeanProxy[" + name + "]";
        }
        try {
            // A method named just get, or one that takes arguments or returns void, is not a
            // getter and falls through to an operation.
            if (mname.startsWith("get") && mname.length() > 3 && types.length == 0 && rtype != void.class) {
                return target.getAttribute(name, mname.substring(3));
            }
            // isX counts as a getter only with a boolean or Boolean result; isReady() returning
            // int is invoked as an operation named isReady.
            if (mname.startsWith("is") && mname.length() > 2 && types.length == 0
                    && (rtype == boolean.class || rtype == Boolean.class)) {
                return target.getAttribute(name, mname.substring(2));
            }
            // setX must take exactly one argument and return void; otherwise it too is sent as an
            // operation.
            if (mname.startsWith("set") && mname.length() > 3 && types.length == 1 && rtype == void.class) {
                target.setAttribute(name, new Attribute(mname.substring(3), args[0]));
                return null;
            }
            // The signature uses Class.getName, so an int parameter gives "int" and a String[]
            // gives "[Ljava.lang.String;".
            String[] sig = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                sig[i] = types[i].getName();
            }
            // For a method with no parameters, the proxy passes args as null, and it goes on as
            // null params with an empty signature.
            return target.invoke(name, mname, args, sig);
        } catch (MBeanException ex) {
            // The MBean's own exception replaces the JMX wrapper. If it is a checked exception the
            // interface method does not declare, the proxy turns it into an
            // UndeclaredThrowableException. Any other exception, such as InstanceNotFoundException
            // or an IOException from the connection, passes as it is.
            throw ex.getTargetException();
        } catch (RuntimeMBeanException ex) {
            throw ex.getTargetException();
        } catch (RuntimeErrorException ex) {
            throw ex.getTargetError();
        } catch (RuntimeOperationsException ex) {
            throw ex.getTargetException();
        }
    }
}
