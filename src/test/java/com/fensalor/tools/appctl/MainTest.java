/*
 * Runs the appctl command line against a server started embedded in this JVM on a TestDomain. It
 * installs the jar built from the beans package and checks each command through what list,
 * list-module and list-role print. The tests share the server, the jar and the installed
 * application shop, so they rely on the name order fixed below: a installs shop, b and c work on
 * it, d uninstalls it, and later tests use their own application names. Each in-process run leaves
 * its printed text in output for the assertions. Tests b and g also run appctl in a separate JVM
 * to check its exit status.
 */
package com.fensalor.tools.appctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.J2EEServer;
import com.fensalor.tools.appctl.beans.BrokenGreeterBean;
import com.fensalor.tools.appctl.beans.CounterBean;
import com.fensalor.tools.appctl.beans.CounterLocal;
import com.fensalor.tools.appctl.beans.CounterLocalHome;
import com.fensalor.tools.appctl.beans.Greeter;
import com.fensalor.tools.appctl.beans.GreeterHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * appctl against a running server: installs, lists, controls and uninstalls an EJB jar through
 * the management EJB the domain ships.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    /**
     * A stateless session bean named Counter with local interfaces and container transactions,
     * plus one security role, clerk, which test a lists and test c assigns.
     */
    private static final String SHOP = "<ejb-jar version=\"2.1\"><enterprise-beans><session>"
        + "<ejb-name>Counter</ejb-name><local-home>" + CounterLocalHome.class.getName() + "</local-home>"
        + "<local>" + CounterLocal.class.getName() + "</local><ejb-class>" + CounterBean.class.getName()
        + "</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
        + "</session></enterprise-beans><assembly-descriptor><security-role><role-name>clerk</role-name>"
        + "</security-role></assembly-descriptor></ejb-jar>";
    /**
     * Names the remote Greeter interfaces with BrokenGreeterBean, which lacks greet(), so
     * verification at install refuses the archive.
     */
    private static final String BROKEN = "<ejb-jar version=\"2.1\"><enterprise-beans><session>"
        + "<ejb-name>Greeter</ejb-name><home>" + GreeterHome.class.getName() + "</home><remote>"
        + Greeter.class.getName() + "</remote><ejb-class>" + BrokenGreeterBean.class.getName()
        + "</ejb-class><session-type>Stateless</session-type></session></enterprise-beans></ejb-jar>";

    /**
     * Set once in startServer and shared by every test; output is overwritten by each appctlAs
     * call and read by the assertions after it.
     */
    private static TestDomain domain;
    private static J2EEServer server;
    private static File jar;
    private static String output;

    @BeforeClass
    public static void startServer() throws Exception {
        // The TestDomain constructor sets the JNDI system properties for this JVM, so the
        // InitialContext lookup in a later test resolves against this server.
        domain = new TestDomain("appctl");
        // CounterBean only locates the beans package directory; every class there goes into the
        // jar, with SHOP as its descriptor.
        jar = domain.jar("shop.jar", CounterBean.class, SHOP);
        server = new J2EEServer(Collections.emptyMap());
        assertTrue(server.startEmbedded(domain.home.getPath(), domain.domain.getPath()));
    }

    @AfterClass
    public static void stopServer() {
        // server stays null if startServer failed before creating it.
        if (server != null)
            server.shutdown(false);
    }

    /** Runs appctl as admin; its output, and what it prints on System.err, go to output. */
    private static boolean appctlAs(String password, String... command) {
        // Four leading arguments select the server and password; for example appctl("list") gives
        // -s localhost:<port> -p admin list.
        String[] args = new String[command.length + 4];
        args[0] = "-s";
        args[1] = "localhost:" + domain.port;
        args[2] = "-p";
        args[3] = password;
        System.arraycopy(command, 0, args, 4, command.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped for the run and restored in finally, even if run throws, so error
        // text lands in output and later tests print normally again.
        System.setErr(new PrintStream(bytes, true));
        try {
            return new Main(new PrintStream(bytes, true)).run(args);
        } finally {
            System.setErr(err);
            // output is set in finally so that a failing run still leaves its text for the
            // assertion message.
            output = bytes.toString();
        }
    }

    /** Runs appctl as admin in a JVM like this one, which must end with the status; returns what it printed. */
    private static String appctlInItsOwnJvm(int status, String... command) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The child gets this JVM's launch options and class path, so it loads the same classes;
        // properties set at run time, such as the JNDI ones, are not among the launch options.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Main.class.getName(),
                                 "-s", "localhost:" + domain.port, "-p", "admin"));
        cmd.addAll(Arrays.asList(command));
        // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The printed text becomes the failure message when the exit status differs from the
        // expected one.
        assertEquals(printed, status, p.waitFor());
        return printed;
    }

    private static boolean appctl(String... command) {
        return appctlAs("admin", command);
    }

    private static void ok(String... command) {
        boolean done = appctl(command);
        assertTrue(output, done);
    }

    /** The state the list shows for the application, null if it is not listed. */
    private static String listed(String app) {
        ok("list");
        for (String line : output.split("\n")) {
            // The trailing space keeps shop from matching shop2 or shop3; the state is taken from
            // column 68 on and trimmed, so this depends on the list layout.
            if (line.startsWith(app + " "))
                return line.substring(68).trim();
        }
        return null;
    }

    private static void assertListed(String app, String state) {
        String listed = listed(app);
        assertEquals(output, state, listed);
    }

    @Test
    public void a_installListsTheApplicationItsModulesAndRoles() {
        ok("install", "shop", jar.getPath());
        assertListed("shop", "Running");
        assertListed("mejb", "Running");   // the system application

        ok("list-module", "shop");
        // The module list must show the jar as an ejb module.
        assertTrue(output, output.contains(" ejb "));
        ok("list-role", "shop");
        assertTrue(output, output.contains("Role: clerk"));
    }

    @Test
    public void b_stopStartRestart() throws Exception {
        // as a user runs it, in a JVM of its own that ends with the command
        String printed = appctlInItsOwnJvm(0, "stop", "shop");
        // The child must print the success line for the stop command; the state is then checked
        // from this JVM.
        assertTrue(printed, printed.contains("deploy.stop shop: succeeded"));
        assertListed("shop", "Stopped");
        ok("start", "shop");
        assertListed("shop", "Running");
        ok("restart", "shop");
        assertListed("shop", "Running");
    }

    @Test
    public void c_assignAndUnassignRole() {
        // Assigns user bob and group everyone to the clerk role declared in SHOP; the next
        // list-role must show both.
        ok("assign-role", "shop", "clerk", "-u", "bob", "-g", "everyone");
        ok("list-role", "shop");
        assertTrue(output, output.contains("users:  bob") && output.contains("groups: everyone"));
        // unassign-role with no -u or -g must drop bob from the role, as the next list-role shows.
        ok("unassign-role", "shop", "clerk");
        ok("list-role", "shop");
        assertFalse(output, output.contains("bob"));
    }

    @Test
    public void d_uninstall() {
        ok("uninstall", "shop");
        // listed returns null once shop no longer appears in the list.
        assertListed("shop", null);
    }

    @Test
    public void e_installWithoutVerifying() {
        // -noverify installs without the verification step that test f shows refusing a broken
        // archive.
        ok("install", "shop2", jar.getPath(), "-noverify");
        assertListed("shop2", "Running");
        ok("uninstall", "shop2");
    }

    @Test
    public void e_changedArchiveAtTheSamePathIsInstalledWithItsNewContent() throws Exception {
        File path = domain.jar("same.jar", CounterBean.class, SHOP);
        ok("install", "same", path.getPath(), "-noverify");
        ok("uninstall", "same");
        // Rewrites the jar at the same path with the bean renamed to TallyOfTheShop; the lookup
        // below only succeeds if the reinstall read this new descriptor.
        domain.jar("same.jar", CounterBean.class, SHOP.replace("<ejb-name>Counter<", "<ejb-name>TallyOfTheShop<"));
        ok("install", "same", path.getPath(), "-noverify");
        assertTrue(new InitialContext().lookup("local/TallyOfTheShop") instanceof CounterLocalHome);
        ok("uninstall", "same");
    }

    @Test
    public void f_archiveFailingVerificationIsNotInstalled() throws Exception {
        File broken = domain.jar("broken.jar", CounterBean.class, BROKEN);
        // Without -noverify the install must fail and print ERROR:, and the application must not
        // be listed afterwards.
        assertFalse(appctl("install", "broken", broken.getPath()));
        assertTrue(output, output.contains("ERROR:"));
        assertListed("broken", null);
    }

    @Test
    public void g_wrongPasswordFails() {
        // A wrong password makes run return false and print something.
        assertFalse(appctlAs("wrong", "list"));
        assertTrue(output.length() > 0);
    }

    @Test
    public void g_failedRemoteInstallLeavesNoListenerOnTheServer() throws Exception {
        // Collects formatted messages containing this code from the CORBA logger of the embedded
        // server in this JVM; the test expects none to be collected.
        List<String> warnings = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (getFormatter().formatMessage(record).contains("IOP00710817"))
                    warnings.add(getFormatter().formatMessage(record));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        Logger corba = Logger.getLogger("javax.enterprise.resource.corba");
        corba.addHandler(handler);
        try {
            // The remote install in a child JVM must exit with 1 and report the missing file; the
            // local install and uninstall of shop3 then run on the same server while the handler
            // is still attached.
            String printed = appctlInItsOwnJvm(1, "install", "gone", "no-such.jar", "-remote", "-noverify");
            assertTrue(printed, printed.contains("FileNotFoundException"));
            ok("install", "shop3", jar.getPath(), "-noverify");
            ok("uninstall", "shop3");
        } finally {
            // Removed in finally so the handler does not stay on the shared logger for later
            // tests.
            corba.removeHandler(handler);
        }
        assertEquals(warnings.toString(), Collections.emptyList(), warnings);
    }

    @Test
    public void h_unknownApplicationFails() {
        assertFalse(appctl("start", "nosuchapp"));
        assertTrue(output, output.contains("No such application"));
    }
}
