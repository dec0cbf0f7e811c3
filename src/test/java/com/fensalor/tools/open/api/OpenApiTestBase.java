package com.fensalor.tools.open.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.security.SecurityService;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.config.SecurityConfig;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Open API tools run as a user runs them (their Main with real arguments) against a server of
 * the test domain "test" (home tmp, domain tmp/domains/test, with the shipped vm.options and
 * logging.xml). Users come from an RDBMS realm: admin/adminpw (administrators), bob/bobpw.
 * Subclasses boot the server and set {@link #server} to its host:port.
 */
public abstract class OpenApiTestBase {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    protected static File domain;
    protected static String server;
    protected String output;

    /** JNDI while the test has no naming service: one map of bound objects. */
    public static class Jndi implements InitialContextFactory {
        /**
         * The map is static so every context, and the setup code binding the realm data source,
         * share one namespace.
         */
        public static final Map<String, Object> bound = new ConcurrentHashMap<String, Object>();

        public Context getInitialContext(Hashtable<?, ?> env) {
            // Names are keyed by toString, so a Name and the equal String are the same key. Any
            // Context method not handled below throws OperationNotSupportedException.
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, m, a) -> {
                    switch (m.getName()) {
                    case "bind":
                        // bind refuses a name that is already bound, while rebind replaces it.
                        if (bound.putIfAbsent(a[0].toString(), a[1]) != null)
                            throw new NameAlreadyBoundException(a[0].toString());
                        return null;
                    case "rebind":
                        bound.put(a[0].toString(), a[1]);
                        return null;
                    case "unbind":
                        // Unbinding a name that is not bound does nothing.
                        bound.remove(a[0].toString());
                        return null;
                    case "lookup":
                        Object o = bound.get(a[0].toString());
                        if (o == null)
                            throw new NameNotFoundException(a[0].toString());
                        return o;
                    case "close":
                        return null;
                    default:
                        throw new OperationNotSupportedException(m.getName());
                    }
                });
        }
    }

    /**
     * This returns whether the tool succeeded and prints only to the given stream.
     */
    protected interface Tool {
        boolean run(PrintStream out, String[] args);
    }

    /**
     * Each run builds a new Main on that run's stream, so no state carries over between runs.
     */
    protected static final Tool DATASOURCE = (o, a) -> new com.fensalor.tools.open.api.datasource.Main(o).run(a);
    protected static final Tool HTTPSERVER = (o, a) -> new com.fensalor.tools.open.api.httpserver.Main(o).run(a);
    protected static final Tool LOGCONFIG = (o, a) -> new com.fensalor.tools.open.api.logconfig.Main(o).run(a);
    protected static final Tool SYSPARAM = (o, a) -> new com.fensalor.tools.open.api.sysparam.Main(o).run(a);
    protected static final Tool THREADPOOL = (o, a) -> new com.fensalor.tools.open.api.threadpool.Main(o).run(a);

    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // This overwrites any existing file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(String configFile) throws IOException {
        return new String(Files.readAllBytes(new File(domain, "config/" + configFile).toPath()), StandardCharsets.UTF_8);
    }

    /** Makes the domain with the shipped vm.options and logging.xml and starts the realm. */
    @BeforeClass
    public static void prepareDomainAndRealm() throws Exception {
        // The domain name "test" must match the -d test that runAs passes.
        domain = new File(tmp.getRoot(), "domains/test");
        for (String f : new String[] { "vm.options", "logging.xml" }) {
            File to = new File(domain, "config/" + f);
            to.getParentFile().mkdirs();
            // The path is relative, so the working directory must be the module directory.
            // Files.copy fails if the target exists, which holds because the temporary folder is
            // new for each class.
            Files.copy(Paths.get("src/main/home/domains/mydomain/config", f), to.toPath());
        }
        // These properties are JVM-wide and must be set before the server or the realm looks up
        // the home or JNDI.
        System.setProperty("com.fensalor.home", tmp.getRoot().getPath());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());

        JdbcDataSource ds = new JdbcDataSource();
        // nanoTime gives each run its own in-memory database. DB_CLOSE_DELAY=-1 keeps it alive
        // after the connection below closes.
        ds.setURL("jdbc:h2:mem:openapi" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        Connection c = ds.getConnection();
        Statement st = c.createStatement();
        st.execute("CREATE TABLE users (id INT PRIMARY KEY, name VARCHAR(32), pwd VARCHAR(64))");
        st.execute("CREATE TABLE groups (id INT PRIMARY KEY, gname VARCHAR(32))");
        st.execute("CREATE TABLE user_groups (uid INT, gid INT)");
        // admin is in administrators and bob is in no group. The refusal test relies on bob being
        // authenticated but not an administrator.
        st.execute("INSERT INTO users VALUES (1, 'admin', 'adminpw'), (2, 'bob', 'bobpw')");
        st.execute("INSERT INTO groups VALUES (1, 'administrators')");
        st.execute("INSERT INTO user_groups VALUES (1, 1)");
        c.close();
        // The realm's datasource-jndi-name reads jdbc/realm from this map.
        Jndi.bound.put("jdbc/realm", ds);

        File security = tmp.newFile("security.xml");
        write(security, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE security-config PUBLIC"
            + " \"-//Fensalor//DTD Fensalor Security Configuration 1.0//EN\""
            + " \"http://www.vendor.example/dtds/security-config_1_0.dtd\">\n"
            + "<security-config><realms><realm><realm-name>db</realm-name><provider-type>RDBMS</provider-type>"
            + attr("datasource-jndi-name", "jdbc/realm") + attr("user-table-name", "users")
            + attr("usernameField", "name") + attr("userIdField", "id") + attr("passwordField", "pwd")
            + attr("group-table-name", "groups") + attr("groupNameField", "gname") + attr("groupIdField", "id")
            + attr("join-table-name", "user_groups") + attr("groupJoinIdField", "gid")
            + attr("userJoinIdField", "uid")
            + "</realm></realms><default-realm>db</default-realm></security-config>\n");
        // Every realm in the file is started, and db is the default realm.
        for (RealmConfig config : new SecurityConfig(security).getRealmConfigs())
            new SecurityRealm(new SecurityService(), config).start();
    }

    private static String attr(String name, String value) {
        return "<attribute name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /** Runs the tool with -s server -u admin -p adminpw -d test before args. */
    protected boolean run(Tool tool, String... args) {
        return runAs("admin", "adminpw", tool, args);
    }

    protected boolean runAs(String user, String password, Tool tool, String... args) {
        // The eight auth arguments come first. For example, {"stop", "-poolName", "X"} becomes an
        // 11-element array.
        String[] all = new String[args.length + 8];
        String[] auth = { "-s", server, "-u", user, "-p", password, "-d", "test" };
        System.arraycopy(auth, 0, all, 0, 8);
        System.arraycopy(args, 0, all, 8, args.length);
        return runPlain(tool, all);
    }

    protected boolean runPlain(Tool tool, String... args) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(buf, true);
        boolean ok = tool.run(out, args);
        // output always holds the last run's text, decoded as UTF-8.
        output = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        return ok;
    }

    /**
     * This reads the MBean straight from the server, so it checks the effect of a tool rather than
     * its report.
     */
    protected static Object attribute(String name, String attr) throws Exception {
        return Config.getMBeanServer().getAttribute(new ObjectName(name), attr);
    }

    @Test
    public void threadPoolIsResizedStoppedAndStarted() throws Exception {
        String pool = "fensalor:service=ThreadPool,name=OpenApiTest";
        assertTrue(output, run(THREADPOOL, "modify", "-threadPoolName", "OpenApiTest", "-maxThreads", "42",
                               "-minSpareThreads", "2"));
        assertEquals(42, attribute(pool, "MaxThreads"));
        assertEquals(2, attribute(pool, "MinSpareThreads"));
        // The new size must also be saved in fensalor.conf, not only applied live.
        assertTrue(read("fensalor.conf").contains("\"42\""));

        assertTrue(output, run(THREADPOOL, "stop", "-poolName", "OpenApiTest"));
        assertEquals(3, attribute(pool, "State"));
        assertTrue(output, run(THREADPOOL, "start", "-poolName", "OpenApiTest"));
        assertEquals(1, attribute(pool, "State"));
        // an unknown pool is an error the tool reports with exit code 1
        assertFalse(run(THREADPOOL, "restart", "-poolName", "NoSuchPool"));
    }

    @Test
    public void vmOptionsGainAndLoseOptions() throws Exception {
        assertTrue(output, run(SYSPARAM, "addops", "-key", "-Dopenapi.test", "-value", "1"));
        assertTrue(read("vm.options").contains("-Dopenapi.test=1\n"));
        assertTrue(output, run(SYSPARAM, "savevm", "-xmx", "2g", "-gc", "G1"));
        String vm = read("vm.options");
        // savevm must replace the existing -Xmx value, not add a second one.
        assertTrue(vm.contains("-Xmx2g\n") && vm.contains("-XX:+UseG1GC\n") && !vm.contains("-Xmx1024m"));

        assertTrue(output, run(SYSPARAM, "delops", "-ids", "-Dopenapi.test"));
        assertFalse(read("vm.options").contains("-Dopenapi.test"));
        assertTrue(output, run(SYSPARAM, "defaultvm"));
        vm = read("vm.options");
        assertTrue(vm.contains("-Xmx1024m\n") && !vm.contains("-Xmx2g") && !vm.contains("G1GC"));
        // defaultvm must keep the shipped auth option while it resets heap and GC.
        assertTrue(vm.contains("openapi.auth.enabled=true"));
    }

    @Test
    public void logLevelChanges() throws Exception {
        Logger logger = Logger.getLogger("openapi.test");
        // -j carries the JSON and goes before the command.
        assertTrue(output, run(LOGCONFIG, "-j", "{\"name\":\"openapi.test\",\"level\":\"FINE\"}",
                               "savelog", "-operateType", "add"));
        assertEquals(Level.FINE, logger.getLevel());
        assertTrue(read("logging.xml").matches("(?s).*<logger[^>]* name=\"openapi.test\".*"));

        assertTrue(output, run(LOGCONFIG, "fastsave", "-checkValues", "openapi.test=WARNING"));
        assertEquals(Level.WARNING, logger.getLevel());
        assertTrue(output, run(LOGCONFIG, "-j", "{\"com.fensalor.logging.ConsoleHandler\":{\"level\":\"FINE\"}}",
                               "saveGlobalLog"));
        assertTrue(read("logging.xml").contains("<property name=\"level\" value=\"FINE\"/>"));
        // a -f file that cannot be read is an error, nothing is sent
        assertFalse(run(LOGCONFIG, "-f", new File(tmp.getRoot(), "none.json").getPath(), "saveGlobalLog"));

        assertTrue(output, run(LOGCONFIG, "dellog", "-logName", "openapi.test"));
        assertNull(logger.getLevel());
        assertFalse(read("logging.xml").contains("openapi.test"));
        // Deleting a logger that is no longer configured must fail.
        assertFalse(run(LOGCONFIG, "dellog", "-logName", "openapi.test"));
    }

    @Test
    public void wrongPasswordAndNonAdministratorAreRefused() throws Exception {
        assertFalse(runAs("admin", "wrong", THREADPOOL, "stop", "-poolName", "OpenApiTest"));
        assertTrue(output, output.contains("Auth failed"));
        assertFalse(runAs("bob", "bobpw", THREADPOOL, "stop", "-poolName", "OpenApiTest"));
        assertTrue(output, output.contains("Auth failed"));
        // The refused calls must have left the pool as it was.
        assertEquals(1, attribute("fensalor:service=ThreadPool,name=OpenApiTest", "State"));
        try {
            // A request with no Authorization header is answered 401 directly.
            HttpClientUtil.doGet("http://" + server + "/admin/open/api/aasconfig/threadpool/stopPool?poolName=OpenApiTest", null);
            fail("no token");
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("HTTP 401"));
        }
    }

    @Test
    public void helpPrintsUsage() {
        Tool[] tools = { DATASOURCE, HTTPSERVER, LOGCONFIG, SYSPARAM, THREADPOOL };
        String[] names = { "datasource", "httpserver", "logconfig", "sysparam", "threadpool" };
        for (int i = 0; i < tools.length; i++) {
            // -h prints usage and still counts as not successful.
            assertFalse(runPlain(tools[i], "-h"));
            assertTrue(output, output.startsWith("Usage: " + names[i] + " "));
        }
    }
}
