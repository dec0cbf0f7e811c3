package com.fensalor.ejb;

import com.fensalor.ejb.beans.Counter;
import com.fensalor.ejb.beans.GreetException;
import com.fensalor.ejb.beans.Greeter;
import com.fensalor.ejb.beans.GreeterHome;
import com.fensalor.ejb.beans.GreeterObject;
import com.fensalor.ejb.beans.Ledger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.ejb.EJBAccessException;
import javax.ejb.Handle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;

/**
 * The client JVM of EJBDeploymentTest.i_remoteClient: calls the beans of the server at
 * iiop://127.0.0.1:args[0] and exits 0 when each answer is right, else prints the first wrong one.
 */
public class RemoteClient {

    /**
     * The parent test reads this JVM's exit code: 0 after every check passes, 1 from the first
     * failing check.
     */
    public static void main(String[] args) throws Exception {
        // one security controller for all ORBs of this JVM (SecurityInitializer), so the JNDI login
        // also covers the business views, whose stubs are rebuilt on the default ORB
        System.setProperty("com.fensalor.security.authHost", "127.0.0.1");
        // The login service is reached on the same port as the naming and bean calls.
        System.setProperty("com.fensalor.security.authPort", args[0]);
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + args[0]);
        Context ctx = new InitialContext(env);

        // Over IIOP the lookup returns a CORBA reference, so it must be narrowed; a plain cast can
        // fail.
        GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(ctx.lookup("GreeterBean"), GreeterHome.class);
        GreeterObject greeter = home.create();
        check("remote home", "Hello Ann", greeter.greet("Ann"));
        try {
            // An empty name makes GreeterBean throw GreetException. Reaching the next line means
            // it did not, and that check always fails.
            greeter.greet("");
            check("application exception", "GreetException", "none");
        } catch (GreetException expected) {
        }

        // The handle is written to bytes and read back, as a stored handle would be. The restored
        // handle must still reach the bean.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(greeter.getHandle());
        out.close();
        Handle handle = (Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        GreeterObject again = (GreeterObject) PortableRemoteObject.narrow(handle.getEJBObject(), GreeterObject.class);
        check("handle", "Hello Bo", again.greet("Bo"));

        Greeter business = (Greeter) ctx.lookup("GreeterBean.business");
        check("business interface", "Hello Cy", business.greet("Cy"));
        try {
            business.secret();
            check("anonymous caller", "EJBAccessException", "secret");
        } catch (EJBAccessException expected) {
        }

        // Each lookup of a stateful bean gets its own instance. "one" counts 1 then 2 and "two"
        // counts 1, giving "2 1".
        Counter one = (Counter) ctx.lookup("CounterBean");
        Counter two = (Counter) ctx.lookup("CounterBean");
        one.increment();
        check("stateful", "2 1", one.increment() + " " + two.increment());

        // the client's transaction goes with the call, so the bean's insert into an XA data source
        // is rolled back or committed with it
        env.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        // The URL prefixes let the java: name resolve. env is reused below, so later contexts
        // carry them too.
        UserTransaction ut = (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");
        Ledger ledger = (Ledger) ctx.lookup("LedgerBean");
        ut.begin();
        ledger.add("dropped");
        ut.rollback();
        ut.begin();
        ledger.add("kept");
        ut.commit();
        // Expects 0 for the rolled-back entry and 1 for the committed one. This holds only if
        // LEDGER starts without these entries.
        check("client transaction", "0 1", ledger.count("dropped") + " " + ledger.count("kept"));

        // the identity of a JNDI login goes with the calls (CSIv2)
        env.put(Context.SECURITY_PRINCIPAL, "admin");
        env.put(Context.SECURITY_CREDENTIALS, "admin");
        Greeter admin = (Greeter) new InitialContext(env).lookup("GreeterBean.business");
        check("role check after JNDI login", "secret", admin.secret());
        System.exit(0);
    }

    /**
     * Exits at the first mismatch, so later checks do not run. expected is never null here.
     */
    private static void check(String what, String expected, String actual) {
        if (!expected.equals(actual)) {
            System.err.println(what + ": expected " + expected + " but was " + actual);
            System.exit(1);
        }
    }
}
