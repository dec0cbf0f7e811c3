/*
 * Tests JNDI over the name service through a client context that reaches a loopback server by its
 * iiop provider URL. The server starts once for the class, and every test shares both the client
 * context and the server's name space, so each test unbinds what it bound. One test also opens a
 * context without a provider URL, which works in the same name space inside this JVM, to show that
 * values that cannot be sent stay on the server side. Another test resolves a full iiop URL
 * through the URL context package instead of the factory.
 */
package com.fensalor.naming.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.rmi.LoopbackServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JNDI over IIOP: a server of ThreadPool, Muxer, ORBService and NameService
 * on loopback, used by a client initial context through its provider URL.
 */
public class CNContextTest {
    /**
     * One server for all tests; started in startServer and stopped in stopServer.
     */
    private static LoopbackServer server = new LoopbackServer();
    /**
     * The port the server picked; the URL test builds its address from it.
     */
    private static int port;
    /**
     * The remote client context that all tests use.
     */
    private static Context ctx;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port must be known before the provider URL can be built.
        port = server.start();

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        // The provider URL makes the factory connect over IIOP instead of using the local name
        // space.
        env.put(Context.PROVIDER_URL, "iiop://localhost:" + port);
        ctx = new InitialContext(env);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void bindLookupListUnbind() throws Exception {
        ctx.bind("greeting", "hello");
        // Binding a compound name creates the intermediate "jdbc" context.
        ctx.bind("jdbc/sample.ds", new ArrayList<String>(Arrays.asList("a", "b")));
        assertEquals("hello", ctx.lookup("greeting"));
        assertEquals(Arrays.asList("a", "b"), ctx.lookup("jdbc/sample.ds"));

        List<String> names = new ArrayList<String>();
        NamingEnumeration<NameClassPair> e = ctx.list("");
        while (e.hasMore()) {
            NameClassPair p = e.next();
            // Plain values are listed with class java.lang.Object and subcontexts with
            // javax.naming.Context, as the next two checks expect.
            names.add(p.getName() + "=" + p.getClassName());
        }
        assertTrue(names.toString(), names.contains("greeting=java.lang.Object"));
        assertTrue(names.toString(), names.contains("jdbc=javax.naming.Context"));
        // the intermediate context made by the bind is a context of its own
        Context jdbc = (Context) ctx.lookup("jdbc");
        assertEquals("jdbc", jdbc.getNameInNamespace());
        assertEquals(Arrays.asList("a", "b"), jdbc.lookup("sample.ds"));
        NamingEnumeration<Binding> bindings = ctx.listBindings("jdbc");
        // "sample.ds" is the only binding under jdbc, so the first one returned is it.
        Binding b = bindings.next();
        assertEquals("sample.ds", b.getName());
        assertEquals(Arrays.asList("a", "b"), b.getObject());

        try {
            ctx.bind("greeting", "again");
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }
        // rebind replaces an existing binding where bind refused.
        ctx.rebind("greeting", "again");
        assertEquals("again", ctx.lookup("greeting"));

        ctx.unbind("greeting");
        ctx.unbind("greeting"); // unbinding an unbound name succeeds
        try {
            ctx.lookup("greeting");
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void serverNameSpaceKeepsLocalValues() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        // Without a provider URL the factory works in the name space of the server in this JVM.
        Context local = new InitialContext(env);
        Object unsendable = new Object();
        local.bind("local/object", unsendable);
        local.bind("local/text", "shared");
        // assertSame: the local context hands back the same instance, not a copy.
        assertSame(unsendable, local.lookup("local/object"));
        // The remote client sees a value bound through the local context.
        assertEquals("shared", ctx.lookup("local/text"));
        // a value that cannot be serialized stays in the server
        try {
            // For the remote client, the value is reported as not found rather than failing in
            // transfer.
            ctx.lookup("local/object");
            fail("sent");
        } catch (NameNotFoundException expected) {
        }
        try {
            // A subcontext that still holds bindings cannot be destroyed.
            local.destroySubcontext("local");
            fail("destroyed");
        } catch (ContextNotEmptyException expected) {
        }
        local.unbind("local/object");
        ctx.unbind("local/text");
        // Once both bindings are gone, the now empty subcontext can be destroyed from the remote
        // side.
        ctx.destroySubcontext("local");
        try {
            local.lookup("local");
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void ejbGlobalNamesKeepTheirDots() throws Exception {
        // The name after '!' contains dots, yet lookup and list keep "Foo!com.x.Iface" whole as
        // one name.
        ctx.bind("ejb/Foo!com.x.Iface", "bean");
        assertEquals("bean", ctx.lookup("ejb/Foo!com.x.Iface"));
        assertEquals("Foo!com.x.Iface", ctx.list("ejb").next().getName());
        ctx.unbind("ejb/Foo!com.x.Iface");
    }

    @Test
    public void renamedSubcontextStaysUsable() throws Exception {
        ctx.bind("ren/sub/x", "value");
        // Renaming moves the subcontext together with its binding "x".
        ctx.rename("ren/sub", "ren/sub2");
        assertEquals("sub2", ctx.listBindings("ren").next().getName());
        ctx.unbind("ren/sub2/x");
        ctx.destroySubcontext("ren/sub2");
        // After destroying sub2, "ren" itself is still bound and is now empty.
        assertFalse(ctx.list("ren").hasMore());
    }

    @Test(expected = NameNotFoundException.class)
    public void wrongNameIsNotFound() throws Exception {
        // A path whose first component is missing already fails the lookup.
        ctx.lookup("no/such/name");
    }

    @Test
    public void iiopURLResolvesInTheNamingService() throws Exception {
        ctx.bind("url/target", "by url");
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // Only the URL package prefix is set: the iiop URL is resolved by that package, and the
        // path after the port is looked up in the name service on that port.
        env.put(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        Context urlCtx = new InitialContext(env);
        assertEquals("by url", urlCtx.lookup("iiop://127.0.0.1:" + port + "/url/target"));
        ctx.unbind("url/target");
    }
}
