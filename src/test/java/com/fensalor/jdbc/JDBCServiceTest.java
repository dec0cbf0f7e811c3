/*
 * Boots one embedded server per test class from a temporary domain. Its fensalor.conf starts
 * thread pools, the muxer, the ORB, the transaction service, the JDBC tracer and the JDBC service,
 * and its datasources.xml defines four H2 in-memory data sources. The tests look these up through
 * JNDI under jdbc/<name> and check connection pooling, statement caching, isolation levels,
 * tracing, idle reaping, sources added through the MBean server, and transactions spanning two XA
 * sources. All tests share the server and its pools, so each one closes the connections it opens
 * and restores any setting it changes.
 */
package com.fensalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fensalor.jdbc.adapter.ConnectionHandle;
import com.fensalor.jdbc.trace.JDBCEventType;
import com.fensalor.jdbc.trace.JDBCNotificationInfo;
import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.jdbc.trace.JDBCTracerService;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots a domain with the transaction service, the JDBC tracer and the JDBC service (config/
 * datasources.xml) as the server does, and uses the bound data sources.
 */
public class JDBCServiceTest {
    /**
     * As a class rule, the folder is created before boot runs and deleted after shutdown.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static J2EEServer server;

    /**
     * Written as UTF-8 to match the encoding in the XML declarations.
     */
    static void write(File file, String text) throws Exception {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(text);
        out.close();
    }

    /**
     * The name also yields the jndi-name jdbc/<name> used by lookup; atts is inserted verbatim, so
     * callers pass ready attribute text or an empty string.
     */
    static String datasource(String name, String driver, String url, String atts) {
        return "<datasource name=\"" + name + "\" jndi-name=\"jdbc/" + name + "\" driver-class=\"" + driver
                + "\" url=\"" + url + "\" encrypt=\"false\" " + atts + "/>\n";
    }

    @BeforeClass
    public static void boot() throws Exception {
        // Binding port 0 makes the OS pick a free port, which is released so the Muxer can listen
        // on it.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        File domain = new File(tmp.getRoot(), "domains/test");
        File config = new File(domain, "config");
        // mkdirs returns true only when it creates the directory, which holds for a fresh
        // temporary folder.
        assertTrue(config.mkdirs());
        // TraceAllow switches on the tracing that timestampWithoutCalendarIsTraced checks, and
        // tracerReportsALongQuery relies on its 300 ms call exceeding LongQueryTime.
        write(new File(config, "fensalor.conf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=MuxHandler\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=ORBWorker\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.net.Muxer\">\n"
                + "  <ATTRIBUTE NAME=\"Address\" VALUE=\"127.0.0.1\"/>\n"
                + "  <ATTRIBUTE NAME=\"Port\" VALUE=\"" + port + "\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.corba.ORBService\"/>\n"
                + "<SERVICE CLASS=\"com.fensalor.transaction.TransactionService\">\n"
                + "  <ATTRIBUTE NAME=\"EnableTxLog\" VALUE=\"false\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.jdbc.trace.JDBCTracerService\">\n"
                + "  <ATTRIBUTE NAME=\"TraceAllow\" VALUE=\"true\"/>\n"
                + "  <ATTRIBUTE NAME=\"LongQueryTime\" VALUE=\"200\"/>\n"
                + "</SERVICE>\n"
                + "<SERVICE CLASS=\"com.fensalor.jdbc.JDBCService\"/>\n"
                + "</CONFIG>\n");
        String h2 = "org.h2.Driver", h2xa = "org.h2.jdbcx.JdbcDataSource";
        // DB_CLOSE_DELAY=-1 keeps each H2 in-memory database alive after its last connection
        // closes, so tables survive pooling. test caps cached statements at 5, and reap sets an
        // idle timeout with one spare connection kept.
        write(new File(config, "datasources.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN\""
                + " \"http://vendor.example/dtds/datasources_1_0.dtd\">\n<datasources>\n"
                + datasource("test", h2, "jdbc:h2:mem:jdbc1;DB_CLOSE_DELAY=-1", "max-statements=\"5\"")
                + datasource("reap", h2, "jdbc:h2:mem:jdbc2;DB_CLOSE_DELAY=-1", "idle-timeout=\"1\" min-spare-connections=\"1\"")
                + datasource("xa1", h2xa, "jdbc:h2:mem:xa1;DB_CLOSE_DELAY=-1", "")
                + datasource("xa2", h2xa, "jdbc:h2:mem:xa2;DB_CLOSE_DELAY=-1", "")
                + "</datasources>\n");
        // Every InitialContext created later, including the one in lookup, uses this factory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestJndi.class.getName());
        server = new J2EEServer(Collections.emptyMap());
        assertTrue(server.startEmbedded(tmp.getRoot().getPath(), domain.getPath()));
    }

    @AfterClass
    public static void shutdown() {
        // Null when boot failed before the server was created.
        if (server != null)
            server.shutdown(false);
    }

    static DataSource lookup(String name) throws Exception {
        return (DataSource) new InitialContext().lookup("jdbc/" + name);
    }

    /**
     * The trailing * matches any further key properties; iterator().next() throws if no resource
     * is registered under that name.
     */
    static ObjectName resource(String name) throws Exception {
        return Config.getMBeanServer().queryNames(
                new ObjectName("j2ee:j2eeType=JDBCResource,name=" + name + ",*"), null).iterator().next();
    }

    @Test
    public void secondLookupReusesThePooledConnection() throws Exception {
        // Closing the handle returns its physical connection to the pool, and the next
        // getConnection hands out that same one.
        Connection c1 = lookup("test").getConnection();
        assertTrue(c1 instanceof ConnectionHandle);
        Connection physical = ((ConnectionHandle) c1).getActualConnection();
        c1.close();
        Connection c2 = lookup("test").getConnection();
        assertSame(physical, ((ConnectionHandle) c2).getActualConnection());
        c2.close();
    }

    @Test
    public void preparedStatementsAreCached() throws Exception {
        Connection con = lookup("test").getConnection();
        // Closing a prepared statement keeps it in the cache under its SQL text, so preparing the
        // same text again returns the same object and a different text gets a new one.
        PreparedStatement ps = con.prepareStatement("SELECT ?");
        ps.setInt(1, 7);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        ps.close();
        PreparedStatement again = con.prepareStatement("SELECT ?");
        assertSame(ps, again);
        again.setInt(1, 8);
        rs = again.executeQuery();
        assertTrue(rs.next());
        assertEquals(8, rs.getInt(1));
        assertNotSame(again, con.prepareStatement("SELECT 2"));
        con.close();
        // The cache belongs to the pooled connection, so it outlives the handle.
        con = lookup("test").getConnection();
        assertSame(ps, con.prepareStatement("SELECT ?"));
        con.close();
    }

    @Test
    public void isolationLevelSetOnTheHandleIsReadBack() throws Exception {
        Connection con = lookup("test").getConnection();
        int old = con.getTransactionIsolation();
        // Choosing a level that differs from the current one makes the read-back prove that the
        // set took effect.
        int level = old == Connection.TRANSACTION_SERIALIZABLE
                ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_SERIALIZABLE;
        con.setTransactionIsolation(level);
        assertEquals(level, con.getTransactionIsolation());
        // The pooled connection is reused by other tests, so its original level is restored.
        con.setTransactionIsolation(old);
        con.close();
    }

    /** A null Calendar is legal JDBC and means the default time zone, also while tracing. */
    @Test
    public void timestampWithoutCalendarIsTraced() throws Exception {
        assertTrue(JDBCTracer.tracing);
        Connection con = lookup("test").getConnection();
        PreparedStatement ps = con.prepareStatement("SELECT ?");
        // The null passed as the Calendar must pass through the tracing layer without failing.
        ps.setTimestamp(1, new Timestamp(0), null);
        assertTrue(ps.executeQuery().next());
        ps.close();
        con.close();
    }

    /** Idle connections above min-spare-connections are closed after idle-timeout. */
    @Test
    public void idleConnectionsAreReaped() throws Exception {
        DataSource ds = lookup("reap");
        // Holding three at once forces the pool to open three physical connections; closing them
        // leaves all three idle.
        Connection[] cons = { ds.getConnection(), ds.getConnection(), ds.getConnection() };
        for (Connection con : cons)
            con.close();
        MBeanServer mbs = Config.getMBeanServer();
        ObjectName name = resource("reap");
        assertEquals(3, mbs.getAttribute(name, "CurrentConnectionCount"));
        // Polls every 100 ms for up to 10 s until the pool shrinks to min-spare-connections.
        long deadline = System.currentTimeMillis() + 10000;
        while ((Integer) mbs.getAttribute(name, "CurrentConnectionCount") > 1 && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(1, mbs.getAttribute(name, "CurrentConnectionCount"));
        // The one connection kept is idle, not in use.
        assertEquals(1, mbs.getAttribute(name, "CurrentAvailableConnectionCount"));
    }

    @Test
    public void dataSourceAddedThroughTheMBeanIsSaved() throws Exception {
        MBeanServer mbs = Config.getMBeanServer();
        // addJdbcResource returns the ObjectName of the new resource; the driver and URL are set
        // before start, after which the source is bound at jdbc/added.
        ObjectName name = (ObjectName) mbs.invoke(JDBCService.OBJECT_NAME, "addJdbcResource",
                new Object[] { "added" }, new String[] { String.class.getName() });
        mbs.setAttribute(name, new Attribute("DriverClassName", "org.h2.Driver"));
        mbs.setAttribute(name, new Attribute("ConnectionURL", "jdbc:h2:mem:added"));
        mbs.invoke(name, "start", new Object[0], new String[0]);
        Connection con = lookup("added").getConnection();
        assertTrue(con.createStatement().execute("SELECT 1"));
        con.close();

        // Reading datasources.xml back shows the new source was written out with its jndi-name
        // derived from the name, and that the configured sources were kept.
        JDBCConfig saved = new JDBCConfig(Config.getFile("config/datasources.xml"));
        DataSourceConfig added = saved.getDataSource("added");
        assertEquals("jdbc/added", added.getJndiName());
        assertEquals("jdbc:h2:mem:added", added.getConnectionURL());
        assertNotNull(saved.getDataSource("test"));
    }

    @Test
    public void tracerReportsALongQuery() throws Exception {
        final BlockingQueue<JDBCNotificationInfo> infos = new LinkedBlockingQueue<JDBCNotificationInfo>();
        // Notifications from other statements and tests arrive too, so the listener only queues
        // JDBCNotificationInfo sources and the loop below filters by SQL.
        Config.getMBeanServer().addNotificationListener(JDBCTracerService.OBJECT_NAME, (n, h) -> {
            if (n.getSource() instanceof JDBCNotificationInfo)
                infos.add((JDBCNotificationInfo) n.getSource());
        }, null, null);
        Connection con = lookup("test").getConnection();
        Statement st = con.createStatement();
        // The alias maps SLEEP to Thread.sleep, so the CALL takes 300 ms; IF NOT EXISTS keeps a
        // repeated run from failing on the existing alias.
        st.execute("CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep(long)'");
        st.execute("CALL SLEEP(300)");
        con.close();
        JDBCNotificationInfo info;
        // Each poll waits up to 10 s, and a null result fails the test instead of looping forever.
        do {
            info = infos.poll(10, TimeUnit.SECONDS);
            assertNotNull("no trace of the long query", info);
        } while (!"CALL SLEEP(300)".equals(info.getSQL()));
        assertTrue(info.getEventType(), info.getEventType().contains(JDBCEventType.STATEMENT_SLOW_EXECUTE));
        assertEquals("test", info.getDSName());
    }

    static int count(String ds) throws Exception {
        Connection con = lookup(ds).getConnection();
        try {
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM T");
            rs.next();
            return rs.getInt(1);
        } finally {
            con.close();
        }
    }

    /**
     * Each call opens and closes its own connection; inside ut.begin those connections take part
     * in the running transaction, as the counts below show.
     */
    static void insert(String ds, int id) throws Exception {
        Connection con = lookup(ds).getConnection();
        con.createStatement().executeUpdate("INSERT INTO T VALUES(" + id + ")");
        con.close();
    }

    @Test
    public void xaDataSourcesCommitAndRollBackTogether() throws Exception {
        for (String ds : new String[] { "xa1", "xa2" }) {
            Connection con = lookup(ds).getConnection();
            // Both databases need the table before any transaction touches them.
            con.createStatement().execute("CREATE TABLE T(ID INT PRIMARY KEY)");
            con.close();
        }
        UserTransaction ut = Config.getUserTransaction();
        ut.begin();
        insert("xa1", 1);
        insert("xa2", 1);
        // Commit makes the rows in both databases visible: one row each.
        ut.commit();
        assertEquals(1, count("xa1"));
        assertEquals(1, count("xa2"));

        ut.begin();
        insert("xa1", 2);
        insert("xa2", 2);
        // Rollback undoes the inserts in both sources, so the counts stay at 1.
        ut.rollback();
        assertEquals(1, count("xa1"));
        assertEquals(1, count("xa2"));

        // A failing branch rolls the other one back.
        ut.begin();
        insert("xa1", 3);
        try {
            // Id 1 already exists in xa2, so the primary key rejects it with SQLException, and the
            // transaction is marked rollback-only.
            insert("xa2", 1);
        } catch (SQLException duplicate) {
            ut.setRollbackOnly();
        }
        ut.rollback();
        // Rolling back undoes xa1's row 3 as well, leaving the single committed row.
        assertEquals(1, count("xa1"));
    }
}
