/*
 * Feeds small ejb-jar descriptors to the class generator and checks the classes it produces.
 * generate reads the XML into an EJBModule and passes it to Environment.generate. The anonymous
 * Environment defines each class it receives in a private loader, records it in the generated map,
 * and appends reported errors to a list. load only initializes a class that generation recorded,
 * and find reads the public static __method_table of such a class. JUnit creates a new test
 * instance per test method, so each test starts with its own loader, map and error list.
 */
package com.fensalor.ejb.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.EJBHomeImpl;
import com.fensalor.ejb.container.EJBLocalObjectProxy;
import com.fensalor.ejb.container.EJBObjectImpl;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.xml.reader.XmlReader;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Generates the classes of a module read from a descriptor, loads and initializes them (which
 * verifies their bytecode and builds their method tables) and checks what they are made of.
 * Calls through them are covered by the deployment tests in com.fensalor.ejb.
 */
public class ClientDrivenGeneratorTest {

    /**
     * The business interface of the Calc session; the descriptor marks later as an async method.
     */
    public interface Calc {
        int add(int a, int b);
        Future<String> later(String s);
    }

    /**
     * Serves both the business-local view and the no-interface view; fixed is final, which the
     * no-interface test relies on.
     */
    public static class CalcBean implements Calc {
        public int add(int a, int b) { return a + b; }
        public Future<String> later(String s) { return null; }
        public final String fixed() { return "fixed"; }
    }

    /**
     * BrokenBean does not implement missing, so generating this view has to report an error.
     */
    public interface Broken {
        void missing();
    }

    public static class BrokenBean {
    }

    /**
     * Old-style home; create(String) pairs with OldBean.ejbCreate(String).
     */
    public interface OldHome extends EJBHome {
        Old create(String name) throws CreateException, RemoteException;
    }

    public interface Old extends EJBObject {
        String hello() throws RemoteException;
    }

    public static class OldBean implements SessionBean {
        public void ejbCreate(String name) {}
        public String hello() { return "hello"; }
        public void setSessionContext(SessionContext ctx) {}
        public void ejbRemove() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
    }

    /**
     * Nested classes have binary names of the form Outer$Inner, so T plus a simple name gives a
     * name that Class.forName and the descriptor accept.
     */
    private static final String T = ClientDrivenGeneratorTest.class.getName() + "$";

    /**
     * Keyed by the name handed to addClass; missingBusinessMethodIsRefused expects it to stay
     * empty when generation fails.
     */
    private final Map<String, Class<?>> generated = new HashMap<String, Class<?>>();
    private final List<String> errors = new ArrayList<String>();

    /**
     * Opens the protected defineClass; delegating to the test's own loader lets generated classes
     * resolve the container types and the nested test types.
     */
    private final class TestLoader extends ClassLoader {
        TestLoader() { super(ClientDrivenGeneratorTest.class.getClassLoader()); }
        Class<?> define(String name, byte[] b) { return defineClass(name, b, 0, b.length); }
    }

    private final TestLoader loader = new TestLoader();

    /**
     * Keeps the generator's output in memory instead of writing it anywhere; fromClass and stub
     * are not used here.
     */
    private final Environment env = new Environment() {
        public Class addClass(String name, byte[] bytes, Class fromClass, boolean stub) {
            Class<?> c = loader.define(name, bytes);
            generated.put(name, c);
            return c;
        }
        public void error(String message) { errors.add(message); }
    };

    /**
     * Only the bean elements vary, so each test passes just what goes inside enterprise-beans.
     */
    private EJBModule generate(String beans) throws Exception {
        String xml = "<ejb-jar version=\"3.1\" metadata-complete=\"true\"><enterprise-beans>"
            + beans + "</enterprise-beans></ejb-jar>";
        EJBModule module = new EJBModule();
        module.readXml(XmlReader.open(new InputSource(new StringReader(xml))));
        env.generate(module, Environment.SERVER);
        return module;
    }

    /**
     * Asserting on the map first gives a clear failure message when generation skipped the class,
     * instead of an exception from Class.forName.
     */
    private Class<?> load(String name) throws Exception {
        assertNotNull(name + " generated", generated.get(name));
        return Class.forName(name, true, loader);   // links (verifies) and runs the static initializer
    }

    /** The first entry named method, with as many parameters as arity gives if it does. */
    private static MethodDesc find(Class<?> c, String method, int... arity) throws Exception {
        // Returns the first entry whose name matches; the arity check applies only when a count is
        // passed, which separates overloads such as remove().
        for (MethodDesc md : (MethodDesc[]) c.getField("__method_table").get(null)) {
            if (md.getName().equals(method) && (arity.length == 0 || md.getMethod().getParameterCount() == arity[0]))
                return md;
        }
        // fail always throws, so the return below only satisfies the compiler.
        fail("no " + method + " in the method table of " + c.getName());
        return null;
    }

    @Test
    public void businessLocalAndNoInterfaceViews() throws Exception {
        generate("<session><ejb-name>Calc</ejb-name><business-local>" + T + "Calc</business-local>"
            + "<local-bean/><ejb-class>" + T + "CalcBean</ejb-class><session-type>Stateless</session-type>"
            + "<async-method><method-name>later</method-name></async-method></session>");
        assertTrue(errors.toString(), errors.isEmpty());

        // Generation wrote no errors, so every class the descriptor implies should now be
        // loadable.
        Class<?> biz = load(T + "CalcBean_Calc_BizLocalImpl");
        assertTrue(Calc.class.isAssignableFrom(biz));
        assertTrue(EJBLocalObjectProxy.class.isAssignableFrom(biz));
        MethodDesc add = find(biz, "add");
        // The table links each interface method to the bean method that implements it.
        assertEquals(CalcBean.class.getMethod("add", int.class, int.class), add.getEjbMethod());
        assertTrue(add.isBusinessInterface() && add.isLocal() && add.isBusiness());
        // the table carries the method types only: Container.initMethodTable marks the async methods
        assertTrue(biz.newInstance() instanceof Calc);

        // The no-interface view is generated as a subclass of the bean class itself.
        Class<?> bean = load(T + "CalcBean_Calc_LocalBeanImpl");
        assertEquals(CalcBean.class, bean.getSuperclass());
        assertNotNull(bean.getMethod("setComponent__ejb3_1_localbean", Component.class));
        // getDeclaredMethod finds only methods declared by the class itself, so this proves the
        // subclass overrides add.
        assertEquals(bean, bean.getDeclaredMethod("add", int.class, int.class).getDeclaringClass());
        assertEquals(CalcBean.class, bean.getMethod("fixed").getDeclaringClass());   // final: not overridden
        assertTrue(find(bean, "add").isNoInterfaceView());
    }

    @Test
    public void homeAndComponentViews() throws Exception {
        generate("<session><ejb-name>Old</ejb-name><home>" + T + "OldHome</home><remote>" + T + "Old</remote>"
            + "<ejb-class>" + T + "OldBean</ejb-class><session-type>Stateful</session-type></session>");
        assertTrue(errors.toString(), errors.isEmpty());

        // The remote object's method table also holds the home's methods, which is why create is
        // found here.
        Class<?> object = load(T + "OldBean_Old_RemoteObjectImpl");
        assertTrue(Old.class.isAssignableFrom(object) && EJBObjectImpl.class.isAssignableFrom(object));
        MethodDesc create = find(object, "create");
        assertTrue(create.isHome() && create.isCreate());
        assertEquals(OldBean.class.getMethod("ejbCreate", String.class), create.getEjbMethod());
        assertTrue(find(object, "hello").isBusiness());
        // Both home and component remove methods share the table, so the name alone is ambiguous.
        assertTrue(find(object, "remove", 0).isRemove());   // not the home's remove(Handle)

        Class<?> home = load(T + "OldBean_Old_RemoteHomeImpl");
        assertTrue(OldHome.class.isAssignableFrom(home) && EJBHomeImpl.class.isAssignableFrom(home));
        // The generated home declares create itself instead of inheriting it.
        assertEquals(home, home.getMethod("create", String.class).getDeclaringClass());
    }

    @Test
    public void missingBusinessMethodIsRefused() throws Exception {
        // The generator throws EJBGenException with a count of errors after reporting each one
        // through env.error.
        try {
            generate("<session><ejb-name>Broken</ejb-name><business-local>" + T + "Broken</business-local>"
                + "<ejb-class>" + T + "BrokenBean</ejb-class><session-type>Stateless</session-type></session>");
            fail("generated a bean without its business method");
        } catch (EJBGenException ex) {
            assertEquals("1 error found", ex.getMessage());
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("missing"));
        // No class reached addClass, so a refused module defines nothing in the loader.
        assertTrue(generated.isEmpty());
    }
}
