package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.rmi.PortableRemoteObject;

/**
 * The client side of a JDBC object that stays on the server: a proxy of its interface whose
 * calls go through a RemoteInvoker. A result that stays on the server too (a statement, a result
 * set) comes back as a remote reference and gets a proxy of its own.
 */
class SQLRemoteProxy implements InvocationHandler {

    private final Class<?> type;
    private final RemoteInvoker invoker;

    private SQLRemoteProxy(Class<?> type, RemoteInvoker invoker) {
        this.type = type;
        this.invoker = invoker;
    }

    static <T> T create(Class<T> type, RemoteInvoker invoker) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                                                new SQLRemoteProxy(type, invoker)));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            String name = method.getName();
            if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return "Remote " + type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        Object result;
        try {
            result = invoker.invoke(method.getName(), method.getParameterTypes(), args);
        } catch (RemoteException ex) {
            throw new SQLException(ex.toString());
        }
        if (result instanceof org.omg.CORBA.Object || result instanceof Remote) {
            RemoteInvoker ri = (RemoteInvoker)PortableRemoteObject.narrow(result, RemoteInvoker.class);
            return create(method.getReturnType(), ri);
        }
        return result;
    }
}
