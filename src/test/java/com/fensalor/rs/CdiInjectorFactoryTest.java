/*
 * Tests CdiInjectorFactory against the Weld container that ResteasyCdiExtensionTest boots, with a
 * proxy-based JNDI initial context that returns that container's bean manager. setUp boots Weld,
 * then installs the JNDI factory through the system property, and only then builds the factory, so
 * the manager and the property are in place before CdiInjectorFactory exists. tearDown undoes both
 * steps in reverse order.
 */
package com.fensalor.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources and providers that are CDI beans come from the bean manager bound under
 * java:comp/BeanManager; other classes are made by RESTEasy.
 */
public class CdiInjectorFactoryTest {
    /**
     * Created by JNDI from the class name set in the system property; its proxy Context answers a
     * lookup of java:comp/BeanManager with the shared static manager, and every other call with
     * null.
     */
    public static class Jndi implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (p, m, args) -> m.getName().equals("lookup") && "java:comp/BeanManager".equals(args[0])
                    ? ResteasyCdiExtensionTest.manager : null);
        }
    }

    public static class NotABean {
    }

    private static CdiInjectorFactory factory;

    @BeforeClass
    public static void setUp() {
        ResteasyCdiExtensionTest.boot();
        // Must follow boot(), because the lookup answer is read from
        // ResteasyCdiExtensionTest.manager, which boot assigns.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        factory = new CdiInjectorFactory();
    }

    @AfterClass
    public static void tearDown() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        ResteasyCdiExtensionTest.shutdown();
    }

    @Test
    public void providerIsTheContextualInstance() throws Exception {
        // SomeProvider is among the archive's bean classes, so both constructions go through the
        // bean manager; the provider factory argument can be null on this path.
        Object a = factory.createConstructor(ResteasyCdiExtensionTest.SomeProvider.class.getConstructor(), null).construct();
        Object b = factory.createConstructor(ResteasyCdiExtensionTest.SomeProvider.class.getConstructor(), null).construct();
        assertEquals(ResteasyCdiExtensionTest.SomeProvider.class, a.getClass());
        // Both calls return one object, because the extension gives providers application scope.
        assertSame(a, b);
    }

    @Test
    public void otherClassesAreLeftToResteasy() throws Exception {
        // NotABean is not among the archive's bean classes, so construction falls to RESTEasy,
        // which needs a real provider factory here.
        Object o = factory.createConstructor(NotABean.class.getConstructor(), new ResteasyProviderFactory()).construct();
        assertEquals(NotABean.class, o.getClass());
    }
}
