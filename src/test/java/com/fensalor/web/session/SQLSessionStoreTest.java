/*
 * These tests run SQLSessionStore against an in-memory H2 database. Before each test, setUp
 * creates the table from the "h2" statement in the shipped properties file. The tests cover
 * storing, overwriting, loading and removing session bytes, keeping stores for different
 * applications apart in one table, and finding and removing sessions whose expiry has passed.
 */
package com.fensalor.web.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL store on an in-memory H2 database, with the table made from the shipped
 * config/http_session_table.properties.
 */
public class SQLSessionStoreTest {
    /**
     * Must match the table that the shipped statement creates.
     */
    private static final String TABLE = "t_fensalor_httpsession";
    private JdbcDataSource ds;

    @Before
    public void setUp() throws Exception {
        ds = new JdbcDataSource();
        // The nanoTime suffix gives each test its own database. DB_CLOSE_DELAY=-1 keeps it alive
        // after the setup connection closes.
        ds.setURL("jdbc:h2:mem:sessions" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        Properties p = new Properties();
        // The path is relative to the working directory, so the tests have to run from the project
        // root.
        FileInputStream in = new FileInputStream("src/main/home/domains/mydomain/config/http_session_table.properties");
        try {
            p.load(in);
        } finally {
            in.close();
        }
        Connection c = ds.getConnection();
        try {
            c.createStatement().executeUpdate(p.getProperty("h2"));
        } finally {
            c.close();
        }
    }

    @Test
    public void storeLoadUpdateRemove() throws Exception {
        // The third argument names the application whose rows this store sees.
        SQLSessionStore store = new SQLSessionStore(ds, TABLE, "host_80_app_web");
        assertNull(store.loadSessionData("S1"));
        // Long.MAX_VALUE as the expiry keeps the session from ever counting as expired.
        store.storeSessionData("S1", Long.MAX_VALUE, new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, store.loadSessionData("S1"));
        // Storing the same id again replaces the bytes instead of adding a second row.
        store.storeSessionData("S1", Long.MAX_VALUE, new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, store.loadSessionData("S1"));
        store.removeSessionData("S1");
        assertNull(store.loadSessionData("S1"));
    }

    @Test
    public void storesOfOtherApplicationsAreSeparate() throws Exception {
        SQLSessionStore a = new SQLSessionStore(ds, TABLE, "h_80_a_b");
        // The two keys differ only where one has '_' and the other 'x', characters a SQL LIKE
        // pattern would treat as equal. Each store must still see only its own rows.
        SQLSessionStore b = new SQLSessionStore(ds, TABLE, "h_80_axb");
        a.storeSessionData("S", Long.MAX_VALUE, new byte[] { 1 });
        b.storeSessionData("S", Long.MAX_VALUE, new byte[] { 2 });
        b.storeSessionData("T", Long.MAX_VALUE, new byte[] { 3 });
        assertArrayEquals(new byte[] { 1 }, a.loadSessionData("S"));
        // Store a lists only "S". The "T" stored by b does not appear.
        assertEquals(Arrays.asList("S"), a.findAllSessions());
        assertEquals(new HashSet<String>(Arrays.asList("S", "T")), new HashSet<String>(b.findAllSessions()));
    }

    @Test
    public void expiredSessionsAreFoundAndRemoved() throws Exception {
        SQLSessionStore store = new SQLSessionStore(ds, TABLE, "app");
        long now = System.currentTimeMillis();
        // One expiry lies a second in the past and one a minute ahead, so only "old" counts as
        // expired.
        store.storeSessionData("old", now - 1000, new byte[] { 1 });
        store.storeSessionData("new", now + 60000, new byte[] { 2 });
        assertEquals(Arrays.asList("old"), store.computeExpiredSessions());
        store.removeExpiredSessions();
        assertNull(store.loadSessionData("old"));
        // Removing expired sessions must leave the unexpired one.
        assertTrue(store.findAllSessions().contains("new"));
    }
}
