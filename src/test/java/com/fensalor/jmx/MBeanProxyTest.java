/*
 * Checks that MBeanProxy turns calls on an MBean interface into attribute reads, writes and
 * operations, once over an MBeanServer and once over a Management bean. Both tests register a new
 * Counter on their own MBean server and run the same sequence through exercise. The two call paths
 * must therefore give the same values and surface the MBean's own checked exception.
 */
package com.fensalor.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.j2ee.Management;

import org.junit.Test;

public class MBeanProxyTest {

    /**
     * By standard MBean naming, getCount and setCount form the Count attribute, isEven is a
     * read-only boolean attribute, and add and check are operations.
     */
    public interface CounterMBean {
        int getCount();
        void setCount(int count);
        boolean isEven();
        int add(int n);
        /**
         * IOException is declared so the proxy can rethrow it to callers unwrapped.
         */
        void check(String what) throws IllegalStateException, java.io.IOException;
    }

    public static class Counter implements CounterMBean {
        private int count;
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public boolean isEven() { return count % 2 == 0; }
        /**
         * Returns the new total, so from 3, add(3) gives 6.
         */
        public int add(int n) { return count += n; }
        public void check(String what) throws java.io.IOException {
            throw new java.io.IOException(what);
        }
    }

    /**
     * The order matters: setCount(3) makes the count odd, then add(3) makes it 6 and even, so
     * isEven must change between the checks.
     */
    private static void exercise(CounterMBean proxy) {
        proxy.setCount(3);
        assertEquals(3, proxy.getCount());
        assertFalse(proxy.isEven());
        assertEquals(6, proxy.add(3));
        assertTrue(proxy.isEven());
        try {
            proxy.check("broken");
            fail();
        } catch (java.io.IOException expected) {
            // the MBean's own exception, unwrapped from MBeanException
            assertEquals("broken", expected.getMessage());
        }
    }

    @Test
    public void overAnMBeanServerConnection() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Counter");
        mbs.registerMBean(new Counter(), name);
        exercise((CounterMBean) MBeanProxy.create(CounterMBean.class, mbs, name));
    }

    @Test
    public void overTheManagementEJB() throws Exception {
        final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Counter");
        mbs.registerMBean(new Counter(), name);
        // a Management bean whose calls go to the MBean server, as MEJB's do
        Management mejb = (Management) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { Management.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    try {
                        // Each Management call is forwarded to the MBeanServer method with the
                        // same name and parameter types. A Management method without such a
                        // counterpart would fail with NoSuchMethodException.
                        return MBeanServer.class.getMethod(m.getName(), m.getParameterTypes()).invoke(mbs, args);
                    } catch (InvocationTargetException ex) {
                        // Rethrowing the cause passes on the MBeanServer's own exception, such as
                        // MBeanException, instead of the reflection wrapper.
                        throw ex.getCause();
                    }
                }
            });
        exercise((CounterMBean) MBeanProxy.create(CounterMBean.class, mejb, name));
    }
}
