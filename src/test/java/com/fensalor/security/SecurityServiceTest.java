/*
 * Starts the thread pool, Muxer, ORB, naming and security services from a fensalor.conf written
 * into a temporary domain. The domain has empty user and group stores and the shipped
 * security.xml, and the lockout threshold is set to 2 by a system property. Logins go over a
 * MuxSocket tagged "auth" through two client authenticators, one sending a PasswordCredential and
 * the other a PasswordCredential2. The returned access tokens are checked against the controller's
 * verify key. The static port, controller and key are shared; tests that add users or fail logins
 * change the realm, so each uses a user name of its own. Further tests cover Security's per-thread
 * current user and realm, and the controller and JNDI login paths.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.corba.ORBManager;
import com.fensalor.net.MuxSocket;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.PasswordCredential2;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security service started from fensalor.conf as the server starts it, with the shipped
 * file realm: logins over the Muxer "auth" protocol, the lockout, and the controller login that
 * JNDI (CNContextFactory) makes.
 */
public class SecurityServiceTest {
    /**
     * Free port the Muxer is configured with; the auth and IIOP clients dial it.
     */
    private static int port;
    /**
     * The running security controller, cast to the implementation so its signing factory is
     * reachable.
     */
    private static SecurityControllerImpl controller;
    /**
     * Key that every token issued in these tests must verify against.
     */
    private static PublicKey verifyKey;

    /** Makes the domain directory with empty user and group stores and the shipped security.xml. */
    public static File newDomain(File domain) throws IOException {
        new File(domain, "config").mkdirs();
        new File(domain, "store").mkdir();
        new File(domain, "store/users.db").createNewFile();
        new File(domain, "store/groups.db").createNewFile();
        // the shipped config (the tests run in the repository root or in server/)
        File shipped = new File("src/main/home/domains/mydomain/config/security.xml");
        // If the path does not resolve from the current directory, it is tried one level up. If
        // neither exists, Files.copy throws NoSuchFileException.
        if (!shipped.exists()) {
            shipped = new File("../" + shipped.getPath());
        }
        Files.copy(shipped.toPath(), new File(domain, "config/security.xml").toPath());
        return domain;
    }

    @BeforeClass
    public static void startServices() throws Exception {
        File domain = newDomain(Files.createTempDirectory("domain").toFile());
        // Points Config at the temporary domain before any service is loaded.
        Config.setServerRoot(domain.getPath());
        // Threshold of 2: the first two wrong passwords report fail counts 1 and 2 without
        // locking. The next attempt, even with the right password, is refused with isLocking true.
        System.setProperty("fensalor.security.LockoutThreshold", "2");
        // Standard PortableInterceptor convention: a property named with this prefix plus a class
        // name registers that class as an ORB initializer, and the value is ignored.
        System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
            + "com.fensalor.security.SecurityInitializer", "");

        // Binding port 0 lets the system pick a free port; the socket is closed so the Muxer can
        // bind the number.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        ss.close();
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        ServiceManager sm = new ServiceManager();
        mbs.registerMBean(sm, null);
        Config.setServiceManager(sm);
        File conf = new File(domain, "config/fensalor.conf");
        FileWriter w = new FileWriter(conf);
        w.write("<CONFIG>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=ORBWorker\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
            + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
            + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
            + "</SERVICE>\n"
            + "<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.naming.NameService\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.security.SecurityService\"/>\n"
            + "</CONFIG>\n");
        w.close();
        // The list mixes ServiceInstance entries with Throwables for services that failed to load.
        // The first Throwable aborts setup; otherwise each service is started in list order.
        List<Object> services = sm.loadServicesFromURL(conf.toURI().toURL());
        for (Object o : services) {
            if (o instanceof Throwable) {
                throw new Exception((Throwable) o);
            }
            ((Service) ((ServiceInstance) o).getInstance()).start();
        }
        // Exactly one SecurityRealm named default must be registered once the services run.
        assertEquals(1, mbs.queryNames(new ObjectName("j2ee:j2eeType=SecurityRealm,name=default,*"), null).size());
        controller = (SecurityControllerImpl) Security.getSecurityController();
        verifyKey = controller.factory().getVerifyKey();
    }

    /**
     * Authenticates with a PasswordCredential over a fresh "auth" stream. The socket is closed in
     * finally, so a FailedAuthenticationException does not leak it.
     */
    private static AccessToken digestLogin(String user, String password) throws Exception {
        Socket s = new MuxSocket("127.0.0.1", port, "auth");
        try {
            return (AccessToken) new ClientAuthenticator(s).authenticate(user,
                new PasswordCredential(user, password.toCharArray()));
        } finally {
            s.close();
        }
    }

    /**
     * Same flow as digestLogin, but through ClientAuthenticator2 with a PasswordCredential2.
     */
    private static AccessToken clearTextLogin(String user, String password) throws Exception {
        Socket s = new MuxSocket("127.0.0.1", port, "auth");
        try {
            return (AccessToken) new ClientAuthenticator2(s).authenticate(user,
                new PasswordCredential2(user, password.toCharArray()));
        } finally {
            s.close();
        }
    }

    @Test
    public void loginsGetSignedTokens() throws Exception {
        // the store starts with the admin user, password = name
        AccessToken token = digestLogin("admin", "admin");
        assertEquals("admin", token.getPrincipalName());
        assertTrue(token.verify(verifyKey));
        // A user name of the form name@realm selects the realm, which then appears in the
        // principal.
        token = digestLogin("admin@default", "admin");
        assertEquals("default", ((PrincipalImpl) token.getPrincipal()).getRealmName());
        token = clearTextLogin("admin", "admin");
        assertEquals("admin", token.getPrincipal().getName());
        assertTrue(token.verify(verifyKey));
        // the embedded server's login
        SecurityContext sc = (SecurityContext) ((SecurityService) Config.getService(SecurityService.OBJECT_NAME))
            .localLogin(null, "admin", "admin");
        assertEquals("admin", ((AccessToken) sc.getAccessToken()).getPrincipalName());
    }

    @Test
    public void wrongPasswordIsRefusedAndLocksOut() throws Exception {
        // Adding a user needs admin rights, so the thread impersonates admin with its token. It
        // reverts in finally so later tests do not run as admin.
        controller.impersonate(digestLogin("admin", "admin"));
        try {
            controller.addUser("bob", "Bob12345");
        } finally {
            controller.revertToSelf();
        }
        assertEquals("bob", digestLogin("bob", "Bob12345").getPrincipalName());
        // Each wrong password raises the fail count by one, and neither failure locks yet.
        for (int i = 1; i <= 2; i++) {
            try {
                digestLogin("bob", "wrong");
                fail("wrong password accepted");
            } catch (FailedAuthenticationException ex) {
                assertEquals(i, ex.getFailCount());
                assertFalse(ex.isLocking());
            }
        }
        // An unknown user is refused in the same way. The wrong clear-text attempt for the
        // existing user adds a failure beyond the threshold.
        for (String user : new String[] { "nobody", "bob" }) {
            try {
                clearTextLogin(user, "wrong");
                fail(user);
            } catch (FailedAuthenticationException expected) {
            }
        }
        // the threshold is reached: even the right password is refused now
        try {
            digestLogin("bob", "Bob12345");
            fail("locked account logged in");
        } catch (FailedAuthenticationException ex) {
            assertTrue(ex.isLocking());
        }
    }

    @Test
    public void clearTextLoginsCountTowardTheLockout() throws Exception {
        controller.impersonate(digestLogin("admin", "admin"));
        try {
            controller.addUser("carol", "Carol123");
        } finally {
            controller.revertToSelf();
        }
        // Failures through ClientAuthenticator2 raise the same count: 1, then 2.
        for (int i = 1; i <= 2; i++) {
            try {
                clearTextLogin("carol", "wrong");
                fail("wrong password accepted");
            } catch (FailedAuthenticationException ex) {
                assertEquals(i, ex.getFailCount());
            }
        }
        // After two clear-text failures the right password is refused with isLocking true.
        try {
            clearTextLogin("carol", "Carol123");
            fail("locked account logged in");
        } catch (FailedAuthenticationException ex) {
            assertTrue(ex.isLocking());
        }
    }

    @Test
    public void currentUserSetOnOneThreadStaysOnIt() throws Exception {
        // Security keeps the current user per thread, so the name set on the other thread must not
        // show up here. The finally resets this thread's user.
        Thread other = new Thread() {
            public void run() {
                Security.setCurrentUser(new PrincipalImpl("carol"));
            }
        };
        other.start();
        other.join();
        try {
            assertFalse("carol".equals(Security.getCurrentUser().getName()));
        } finally {
            Security.setCurrentUser(null);
        }
    }

    @Test
    public void anonymousUserKeepsItsThreadsRealm() throws Exception {
        // Each fresh thread sets only a realm and reads the current user without setting one. The
        // principal returned carries that thread's realm, realm0 or realm1.
        final Principal[] users = new Principal[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            Thread t = new Thread() {
                public void run() {
                    Security.setCurrentRealm("realm" + n);
                    users[n] = Security.getCurrentUser();
                }
            };
            t.start();
            t.join();
        }
        assertEquals("realm0", ((PrincipalImpl) users[0]).getRealmName());
        assertEquals("realm1", ((PrincipalImpl) users[1]).getRealmName());
    }

    @Test
    public void controllerLoginAsJndiDoes() throws Exception {
        // CNContextFactory: logonUser(principal, credentials), then act as that user
        for (boolean digest : new boolean[] { true, false }) {
            // Runs logonUser once with the password flag true and once false. Each pass checks
            // that impersonating with the returned token and credential makes admin current, and
            // that a wrong password throws this package's AuthenticationException.
            Security.setPwdTransEncrypted(digest);
            SecurityContext context = controller.logonUser("admin", "admin");
            assertNotNull(context.getAccessToken());
            controller.impersonate(context.getAccessToken(), context.getCredential());
            try {
                assertEquals("admin", controller.getCurrentUser().getName());
            } finally {
                controller.revertToSelf();
            }
            try {
                controller.logonUser("admin", "wrong");
                fail("wrong password accepted");
            } catch (AuthenticationException expected) {
            }
        }
        // Resets the flag to true so later tests do not run with the false left by the loop's last
        // pass.
        Security.setPwdTransEncrypted(true);
    }

    @Test
    public void jndiLoginOverIIOP() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        env.put(Context.PROVIDER_URL, "iiop://127.0.0.1:" + port);
        env.put(Context.SECURITY_PRINCIPAL, "admin");
        env.put(Context.SECURITY_CREDENTIALS, "admin");
        // With a principal and credentials in the environment, constructing the context performs
        // the login.
        new InitialContext(env);
        // the client ORB's own controller logged in through the server and acts as admin
        SecurityController client = (SecurityController) ORBManager.getORB("127.0.0.1", port)
            .resolve_initial_references("SecurityController");
        // The client ORB for this host and port has its own controller, distinct from the
        // server's, and that controller now acts as admin.
        assertNotSame(controller, client);
        assertEquals("admin", client.getCurrentUser().getName());
        // Drops the admin identity before the wrong-password attempt.
        client.revertToSelf();
        env.put(Context.SECURITY_CREDENTIALS, "wrong");
        try {
            // A bad credential makes construction fail with JNDI's AuthenticationException; the
            // name is fully qualified because this package has its own class of that name.
            new InitialContext(env);
            fail("wrong password accepted");
        } catch (javax.naming.AuthenticationException expected) {
        }
    }
}
