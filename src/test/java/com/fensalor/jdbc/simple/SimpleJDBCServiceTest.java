package com.fensalor.jdbc.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.jdbc.TestJndi;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleJDBCServiceTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static J2EEServer server;

    static void write(File file, String text) throws Exception {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(text);
        out.close();
    }

    static String pool(String name, String url, String atts) {
        return "<datasource name=\"" + name + "\" jndi-name=\"jdbc/" + name + "\" driver-class=\"org.h2.Driver\" url=\""
                + url + "\" " + atts + "/>\n";
    }

    static String multi(String name, String algorithm, String... refs) {
        StringBuilder sb = new StringBuilder("<multi-datasource name=\"" + name + "\" jndi-name=\"jdbc/" + name
                + "\" datasources-select-algorithm=\"" + algorithm + "\">");
        for (String ref : refs)
            sb.append("<datasource-ref>").append(ref).append("</datasource-ref>");
        return sb.append("</multi-datasource>\n").toString();
    }

    /** Boots a domain whose fensalor.conf names the simple JDBC service, as the server does. */
    @BeforeClass
    public static void boot() throws Exception {
        File domain = new File(tmp.getRoot(), "domains/test");
        File config = new File(domain, "config");
        assertTrue(config.mkdirs());
        write(new File(config, "fensalor.conf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
                + "<SERVICE CLASS=\"com.fensalor.jdbc.simple.JDBCService\" NAME=\"fensalor:j2eeType=Service,name=SimpleJDBC\"/>\n"
                + "</CONFIG>\n");
        write(new File(config, "simpledatasource.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE datasources PUBLIC \"-//Fensalor//DTD Fensalor Simple Data Source Configuration 1.0//EN\""
                + " \"http://www.vendor.example/dtds/simpledatasources_1_0.dtd\">\n<datasources>\n"
                + pool("one", "jdbc:h2:mem:simple1;DB_CLOSE_DELAY=-1", "initial-connections=\"1\" min-spare-connections=\"1\"")
                + pool("solo", "jdbc:h2:mem:simple0", "initial-connections=\"0\" min-spare-connections=\"1\"")
                + pool("two", "jdbc:h2:mem:simple2;DB_CLOSE_DELAY=-1", "initial-connections=\"0\"")
                + pool("down", "jdbc:h2:mem:nothere;IFEXISTS=TRUE", "initial-connections=\"0\"")
                + pool("reap", "jdbc:h2:mem:simple3", "initial-connections=\"2\" min-spare-connections=\"0\" reaper-interval=\"1\"")
                + pool("users", "jdbc:h2:mem:simple4", "initial-connections=\"1\" min-spare-connections=\"1\"")
                + pool("back", "jdbc:h2:mem:back;IFEXISTS=TRUE", "initial-connections=\"0\"")
                + pool("edit", "jdbc:h2:mem:edit", "initial-connections=\"0\"")
                + multi("failover", "failover", "down", "one")
                + multi("rr", "round-robin", "one", "two")
                + multi("dead", "failover", "down")
                + multi("rr3", "round-robin", "down", "one", "two")
                + multi("gone", "failover", "two")
                + multi("rescue", "failover", "back", "one").replaceFirst(">", " connection-check-interval=\"1\">")
                + "</datasources>\n");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestJndi.class.getName());
        server = new J2EEServer(Collections.emptyMap());
        assertTrue(server.startEmbedded(tmp.getRoot().getPath(), domain.getPath()));
    }

    @AfterClass
    public static void shutdown() {
        if (server != null)
            server.shutdown(false);
    }

    static DataSource lookup(String name) throws Exception {
        return (DataSource) new InitialContext().lookup("jdbc/" + name);
    }

    static JDBCService service() throws Exception {
        return (JDBCService) Config.getService(new ObjectName("fensalor:j2eeType=Service,name=SimpleJDBC"));
    }

    static Map<String, Object> values(String name, String url) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("name", name);
        values.put("jndi-name", "jdbc/" + name);
        values.put("driver-class", "org.h2.Driver");
        values.put("url", url);
        return values;
    }

    static String saved() throws Exception {
        return new String(Files.readAllBytes(Config.getFile(JDBCService.JDBC_CONNECTIONPOOL_CONFIG_FILE).toPath()), "UTF-8");
    }

    static String url(Connection con) throws SQLException {
        return con.getMetaData().getURL();
    }

    @Test
    public void poolHandsBackTheReturnedConnection() throws Exception {
        DataSource ds = lookup("solo");
        Connection c1 = ds.getConnection();
        ConnectionPool pool = ((CPDataSource) ds).getConnectionPool();
        assertEquals(1, pool.getActiveSize());
        c1.close();
        assertEquals(0, pool.getActiveSize());
        Connection c2 = ds.getConnection();
        assertSame(c1, c2);
        assertTrue(c2.createStatement().execute("SELECT 1"));
        c2.close();
    }

    /** A caller's own user gets a connection of its own, and the pool's other callers keep theirs. */
    @Test
    public void ownCredentialsStayWithTheirCaller() throws Exception {
        DataSource ds = lookup("users");
        Connection con = ds.getConnection();
        con.createStatement().execute("CREATE USER GUEST PASSWORD 'guest'");
        con.close();
        Connection guest = ds.getConnection("GUEST", "guest");
        assertEquals("GUEST", guest.getMetaData().getUserName());
        guest.close();
        con = ds.getConnection();
        assertNotEquals("GUEST", con.getMetaData().getUserName());
        con.close();
    }

    @Test
    public void idleConnectionsAreReaped() throws Exception {
        ConnectionPool pool = ((CPDataSource) lookup("reap")).getConnectionPool();
        long deadline = System.currentTimeMillis() + 10000;
        while (pool.getIdleSize() > 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(0, pool.getTotalSize());
    }

    @Test
    public void failoverSkipsThePoolThatFails() throws Exception {
        Connection con = lookup("failover").getConnection();
        assertEquals("jdbc:h2:mem:simple1", url(con));
        con.close();
    }

    @Test
    public void roundRobinTakesEachPoolInTurn() throws Exception {
        DataSource ds = lookup("rr");
        Connection c1 = ds.getConnection();
        Connection c2 = ds.getConnection();
        Connection c3 = ds.getConnection();
        assertNotEquals(url(c1), url(c2));
        assertEquals(url(c1), url(c3));
        c1.close();
        c2.close();
        c3.close();
    }

    @Test
    public void roundRobinGoesOnAfterAPoolFails() throws Exception {
        DataSource ds = lookup("rr3");
        Connection c1 = ds.getConnection();
        Connection c2 = ds.getConnection();
        assertEquals("jdbc:h2:mem:simple1", url(c1));
        assertEquals("jdbc:h2:mem:simple2", url(c2));
        c1.close();
        c2.close();
    }

    @Test
    public void removedMultiDataSourceIsSaved() throws Exception {
        assertTrue((Boolean) Config.getMBeanServer().invoke(new ObjectName("fensalor:j2eeType=Service,name=SimpleJDBC"),
                "removeMultiJdbcResource", new Object[] { "gone" }, new String[] { String.class.getName() }));
        String saved = new String(Files.readAllBytes(Config.getFile(JDBCService.JDBC_CONNECTIONPOOL_CONFIG_FILE).toPath()), "UTF-8");
        assertFalse(saved, saved.contains("\"gone\""));
        assertTrue(saved, saved.contains("\"rr3\""));
    }

    /** A pool that fails to start leaves its JNDI name free for the corrected add. */
    @Test
    public void failedAddLeavesTheNameFree() throws Exception {
        try {
            service().addJdbcResource(values("late", "jdbc:h2:mem:late;IFEXISTS=TRUE"));
            fail("a pool of a missing database started");
        } catch (SQLException ex) {
        }
        service().addJdbcResource(values("late", "jdbc:h2:mem:late"));
        lookup("late").getConnection().close();
    }

    @Test
    public void addedDataSourceIsSaved() throws Exception {
        service().addJdbcResource(values("added", "jdbc:h2:mem:added"));
        String saved = saved();
        assertTrue(saved, saved.contains("jdbc:h2:mem:added"));
    }

    @Test
    public void editedDataSourceIsSaved() throws Exception {
        service().editJdbcResource(values("edit", "jdbc:h2:mem:edited"));
        String saved = saved();
        assertTrue(saved, saved.contains("jdbc:h2:mem:edited"));
    }

    /** The rescue task's probe of a pool that is back goes back to that pool's idle connections. */
    @Test
    public void rescueProbeIsReturned() throws Exception {
        lookup("rescue").getConnection().close();
        Connection keep = DriverManager.getConnection("jdbc:h2:mem:back");
        ConnectionPool pool = ((CPDataSource) lookup("back")).getConnectionPool();
        long deadline = System.currentTimeMillis() + 10000;
        while (pool.getIdleSize() == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertEquals(0, pool.getActiveSize());
        assertEquals(1, pool.getIdleSize());
        keep.close();
    }

    @Test
    public void noWorkingPoolFails() throws Exception {
        try {
            lookup("dead").getConnection();
            fail("got a connection from a failed pool");
        } catch (SQLException ex) {
            assertTrue(ex.getCause() instanceof SQLException);
        }
    }
}
