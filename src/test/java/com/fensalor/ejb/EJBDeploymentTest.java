/*
 * Builds a throwaway server home whose domain has config copied from the template. It writes a
 * fensalor.conf on a free port and an H2 XA data source, packs the compiled beans package into a
 * jar, starts an embedded J2EEServer and deploys the jar through J2EEDeployer. The tests run in
 * name order and look beans up by their global JNDI names. The static home, domain, server and
 * port are shared by deploy(), the tests, runJava and main. z_persistentTimerSurvivesRestart shuts
 * the server down and checks a persistent timer in a second JVM that runs main with the same home
 * and domain.
 */
package com.fensalor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.ejb.beans.Calc;
import com.fensalor.ejb.beans.CalcBean;
import com.fensalor.ejb.beans.CalcLocal;
import com.fensalor.ejb.beans.CalcLocalHome;
import com.fensalor.ejb.beans.Cart;
import com.fensalor.ejb.beans.CartBean;
import com.fensalor.ejb.beans.CounterBean;
import com.fensalor.ejb.beans.GreeterBean;
import com.fensalor.ejb.beans.LedgerBean;
import com.fensalor.ejb.beans.StartupBean;
import com.fensalor.ejb.beans.TimerBean;
import com.fensalor.ejb.beans.TraceInterceptor;
import com.fensalor.ejb.beans.TxInitBean;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.EJBAccessException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.NoSuchEJBException;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Deploys an EJB jar (the beans of com.fensalor.ejb.beans) through J2EEDeployer in an embedded
 * server and calls its beans. The last test restarts the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EJBDeploymentTest {

    /**
     * The global names have the form prefix, bean name, "!" and interface name; "ejbtest" is also
     * the deployment name passed to the deployer.
     */
    private static final String GLOBAL = "java:global/ejbtest/";
    private static File home;
    private static File domain;
    private static J2EEServer server;
    /**
     * Chosen in writeConf for the Muxer and passed to RemoteClient as its only argument.
     */
    private static int port;

    @BeforeClass
    public static void deploy() throws Exception {
        home = Files.createTempDirectory("ejbtest").toFile();
        domain = new File(home, "domains/testdomain");
        File config = new File(domain, "config");
        copyDir(templateConfig(), config);
        copyDir(new File(templateConfig().getParentFile(), "store"), new File(domain, "store"));   // users.db
        writeConf(new File(config, "fensalor.conf"));
        File jar = buildJar(new File(home, "ejbtest.jar"));

        startServer();
        // The deployer is available only after startServer has run.
        J2EEDeployer deployer = (J2EEDeployer) Config.getService(J2EEDeployer.OBJECT_NAME);
        deployer.deploy("ejbtest", jar.getPath(), null, null, null, "auto", null, null, null, null);
        // Maps the admin role of the deployed application, which is taken as the first user
        // application.
        deployer.getUserApplications().get(0).assignRole("admin", new String[] {"admin"}, null);
    }

    @AfterClass
    public static void shutdown() {
        // server is null once z_persistentTimerSurvivesRestart has shut it down.
        if (server != null)
            server.shutdown(false);
    }

    private static void startServer() {
        // what the domain's start script passes to the server's JVM
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.fensalor.naming.jndi.CNContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "com.fensalor.naming.jndi.url");
        server = new J2EEServer(Collections.emptyMap());
        assertTrue(server.startEmbedded(home.getPath(), domain.getPath()));
    }

    private static File templateConfig() {
        // Tried relative to the working directory and to its parent.
        for (String p : new String[] {"src/main/home/domains/mydomain/config", "../src/main/home/domains/mydomain/config"}) {
            if (new File(p).isDirectory())
                return new File(p);
        }
        throw new IllegalStateException("domain template not found");
    }

    private static void copyDir(File from, File to) throws Exception {
        to.mkdirs();
        // Copies only plain files and does not descend into subdirectories. Files.copy fails if a
        // target already exists, so to must be fresh.
        for (File f : from.listFiles()) {
            if (f.isFile())
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    private static void writeConf(File file) throws Exception {
        // Binding port 0 picks a free port, which is closed again so that the Muxer can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        String[] pools = {"default", "ORBWorker", "MuxHandler"};
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n");
        for (String p : pools)
            b.append("<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=")
             .append(p).append("\"></SERVICE>\n");
        b.append("<SERVICE CLASS=\"com.fensalor.net.Muxer\"><ATTRIBUTE NAME=\"Port\" VALUE=\"").append(port)
         .append("\"/></SERVICE>\n");
        for (String c : new String[] {"com.fensalor.corba.ORBService", "com.fensalor.naming.NameService",
                                      "com.fensalor.transaction.TransactionService", "com.fensalor.security.SecurityService",
                                      "com.fensalor.jdbc.JDBCService"})
            b.append("<SERVICE CLASS=\"").append(c).append("\"></SERVICE>\n");
        // A session cache of 2 beans is what makes f_statefulBeansArePassivatedAndActivated
        // passivate.
        b.append("<SERVICE CLASS=\"com.fensalor.ejb.EJBService\"><ATTRIBUTE NAME=\"SessionCacheSize\" VALUE=\"2\"/></SERVICE>\n")
         .append("<SERVICE CLASS=\"com.fensalor.ejb.timer.EJBTimerService\"></SERVICE>\n")
         .append("<SERVICE CLASS=\"com.fensalor.deploy.runtime.J2EEDeployer\"></SERVICE>\n</CONFIG>\n");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(b.toString());
        out.close();
        // the XA data source LedgerBean writes to
        out = new OutputStreamWriter(new FileOutputStream(new File(file.getParentFile(), "datasources.xml")), "UTF-8");
        // INIT runs on each connection, and IF NOT EXISTS makes repeating it harmless;
        // DB_CLOSE_DELAY=-1 keeps the data across connections.
        out.write("<datasources><datasource name=\"ledger\" jndi-name=\"jdbc/ledger\" driver-class=\"org.h2.jdbcx.JdbcDataSource\""
                  + " url=\"jdbc:h2:mem:ledger;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS LEDGER(ENTRY VARCHAR(20))\""
                  + " encrypt=\"false\"/></datasources>\n");
        out.close();
    }

    /** The jar holds the compiled classes of the beans package. */
    private static File buildJar(File jar) throws Exception {
        // the beans are named so that they are compiled even where only the classes this test uses are
        Class<?>[] beans = {CalcBean.class, GreeterBean.class, CounterBean.class, LedgerBean.class};
        // The directory that holds CalcBean.class; this needs the classes as files on disk.
        File dir = new File(beans[0].getResource("CalcBean.class").toURI()).getParentFile();
        // Each entry is named with the package path, since the directory's files are added flat.
        String prefix = Calc.class.getPackage().getName().replace('.', '/') + "/";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (File f : dir.listFiles()) {
            out.putNextEntry(new JarEntry(prefix + f.getName()));
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            out.closeEntry();
        }
        out.close();
        return jar;
    }

    @SuppressWarnings("unchecked")
    private static <T> T lookup(String name) throws Exception {
        return (T) new InitialContext().lookup(name);
    }

    private static Calc calc() throws Exception {
        return lookup(GLOBAL + "CalcBean!" + Calc.class.getName());
    }

    private static TimerBean timerBean() throws Exception {
        return lookup(GLOBAL + "TimerBean!" + TimerBean.class.getName());
    }

    /**
     * Polls every 50 ms until the condition is true, failing once the deadline has passed.
     */
    private static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting: " + what);
            Thread.sleep(50);
        }
    }

    @Test
    public void a_singletonStartsWithTheModule() throws Exception {
        // The flag shows the singleton was created during deployment, before any lookup.
        assertTrue(StartupBean.started);
        StartupBean bean = lookup(GLOBAL + "StartupBean!" + StartupBean.class.getName());
        int first = bean.hit();
        StartupBean again = lookup(GLOBAL + "StartupBean!" + StartupBean.class.getName());
        // The second lookup reaches the same instance, so its counter is one higher.
        assertEquals(first + 1, again.hit());   // one instance for all callers
    }

    @Test
    public void a_singletonPostConstructRequiresNewRunsInTransaction() throws Exception {
        TxInitBean bean = lookup(GLOBAL + "TxInitBean!" + TxInitBean.class.getName());
        assertTrue(bean.initInTx());
    }

    @Test
    public void b_statelessThroughBusinessAndLocalViews() throws Exception {
        Calc calc = calc();
        assertEquals(5, calc.add(2, 3));
        assertEquals("<hi>", calc.echo("hi"));
        // The interceptor recorded both business method names.
        assertTrue(TraceInterceptor.CALLS.containsAll(Arrays.asList("add", "echo")));

        CalcLocalHome home = lookup("local/CalcBean");
        CalcLocal local = home.create();
        assertEquals(7, local.add(3, 4));
        local.remove();   // no ejbRemove: the pooled instance serves the next calls
        // A new create() is served after the remove.
        assertEquals(2, home.create().add(1, 1));
        assertTrue(calc().inTransaction());
    }

    @Test
    public void c_transactionAttributes() throws Exception {
        Calc calc = calc();
        assertTrue(calc.inTransaction());
        try {
            // This runs without a client transaction, so a MANDATORY method must refuse the call.
            calc.mandatory();
            fail("MANDATORY method ran without a transaction");
        } catch (EJBTransactionRequiredException expected) {
        }
    }

    @Test
    public void d_statefulKeepsStatePerInstance() throws Exception {
        Cart one = lookup(GLOBAL + "CartBean!" + Cart.class.getName());
        // Each lookup of the stateful bean yields its own instance.
        Cart two = lookup(GLOBAL + "CartBean!" + Cart.class.getName());
        one.add("apple");
        two.add("pear");
        two.add("plum");
        assertEquals(Arrays.asList("apple"), one.items());
        assertEquals(Arrays.asList("pear", "plum"), two.items());

        // The bean's own class as view is another new instance, with only its own item.
        CartBean view = lookup(GLOBAL + "CartBean!" + CartBean.class.getName());
        view.add("nut");
        assertEquals(Arrays.asList("nut"), view.items());

        // After checkout the instance is gone, so any later call throws NoSuchEJBException.
        one.checkout();
        try {
            one.items();
            fail("removed stateful bean still answers");
        } catch (NoSuchEJBException expected) {
        }
    }

    @Test
    public void e_asynchronousMethodReturnsFuture() throws Exception {
        Future<String> f = calc().upperLater("abc");
        // The result is the value and the thread name joined by "@". The name must differ from the
        // caller's, proving the method ran on another thread.
        String[] r = f.get(10, TimeUnit.SECONDS).split("@");
        assertEquals("ABC", r[0]);
        assertNotEquals(Thread.currentThread().getName(), r[1]);
        assertTrue(f.isDone());
    }

    @Test
    public void f_statefulBeansArePassivatedAndActivated() throws Exception {
        // the session cache holds 2 beans: the others are written to the session store
        final List<Cart> carts = new ArrayList<Cart>();
        // Five carts against a cache of two leave at least three for the session store.
        for (int i = 0; i < 5; i++) {
            Cart c = lookup(GLOBAL + "CartBean!" + Cart.class.getName());
            c.add("item" + i);
            carts.add(c);
        }
        await("passivation", 15000, () -> CartBean.PASSIVATED.get() > 0);
        // Each cart still holds its own item after passivation, so passivated carts were activated
        // again; ACTIVATED confirms this.
        for (int i = 0; i < 5; i++)
            assertEquals(Arrays.asList("item" + i), carts.get(i).items());
        assertTrue(CartBean.ACTIVATED.get() > 0);
    }

    @Test
    public void g_roleCheckRefusesAnonymousCaller() throws Exception {
        try {
            // No caller has logged in, so the role check sees an anonymous caller.
            calc().adminOnly();
            fail("anonymous caller ran an admin method");
        } catch (EJBAccessException expected) {
        }
    }

    @Test
    public void h_timersFire() throws Exception {
        // A @Schedule timer has to tick on its own, without any call.
        await("@Schedule timer", 5000, () -> TimerBean.TICKS.get() > 0);
        // A 100 ms timer; the third argument is false here and true for "durable" in
        // z_persistentTimerSurvivesRestart.
        timerBean().start("quick", 100, false);
        await("programmatic timer", 5000, () -> TimerBean.FIRED.contains("quick"));
    }

    /** A client in its own JVM calls remote views through JNDI over IIOP: RemoteClient. */
    @Test
    public void i_remoteClient() throws Exception {
        // The child JVM must exit with 0.
        assertEquals("remote client", 0, runJava(RemoteClient.class, String.valueOf(port)));
    }

    /**
     * A server can start only once in a JVM (its ORB, thread pools and MBeans stay), so the restart
     * runs in a new JVM: main below.
     */
    @Test
    public void z_persistentTimerSurvivesRestart() throws Exception {
        // The 3000 ms timer cannot fire before the shutdown just below, which the next assertion
        // checks.
        timerBean().start("durable", 3000, true);
        server.shutdown(false);
        // Nulled so that shutdown() does not stop the server a second time.
        server = null;
        assertFalse(TimerBean.FIRED.contains("durable"));
        assertEquals("persistent timer after restart", 0,
                     runJava(EJBDeploymentTest.class, home.getPath(), domain.getPath()));
    }

    /** Runs main of the class in a JVM like this one; returns its exit value. */
    private static int runJava(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Uses the same java executable, the JVM arguments of this process and its class path.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Fails after 60 seconds; only then is exitValue read, since it needs an ended process.
        assertTrue(main.getSimpleName() + " did not end in time", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** Starts the server on home and domain; exits 0 once the timer "durable" fired. */
    public static void main(String[] args) throws Exception {
        home = new File(args[0]);
        domain = new File(args[1]);
        // The server deploys the application again from the domain, so the persistent timer can
        // fire in this JVM.
        startServer();   // the deployer starts the application again
        // Waits up to 300 × 100 ms, that is 30 seconds.
        for (int i = 0; i < 300 && !TimerBean.FIRED.contains("durable"); i++)
            Thread.sleep(100);
        boolean fired = TimerBean.FIRED.contains("durable");
        server.shutdown(false);
        // Exit value 0 or 1 is what runJava returns to z_persistentTimerSurvivesRestart.
        System.exit(fired ? 0 : 1);
    }
}
