/*
 * Maps the load, store, remove and expiry calls of a session store onto SQL statements that the
 * constructor builds once from the table name. Every call takes its own connection from the
 * DataSource and closes it with try-with-resources, and every SQLException leaves as an
 * IOException that carries the message and the cause. Rows are keyed by prefix plus session id, so
 * the ids passed in and returned never carry the prefix.
 */
package com.fensalor.web.session;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

/**
 * Keeps the sessions of one store in the session table (f_id, f_timestamp = expiry time in ms,
 * f_session). Several stores share the table; f_id is the store name, '/' and the session id.
 */
public class SQLSessionStore extends SessionStoreAbstract {
    private final DataSource dataSource;
    /**
     * The store name plus '/', e.g. "a/" for app "a". It is put in front of each id written to
     * f_id and cut off each f_id read back.
     */
    private final String prefix;
    private final String selectData;
    private final String update;
    private final String insert;
    private final String delete;
    private final String selectIds;

    /**
     * The table name is joined into the SQL text, while ids, times and bodies are bound as
     * parameters.
     */
    public SQLSessionStore(DataSource dataSource, String table, String app) {
        this.dataSource = dataSource;
        this.prefix = app + "/";
        selectData = "SELECT f_session FROM " + table + " WHERE f_id=?";
        update = "UPDATE " + table + " SET f_timestamp=?, f_session=? WHERE f_id=?";
        insert = "INSERT INTO " + table + " (f_id, f_timestamp, f_session) VALUES (?, ?, ?)";
        delete = "DELETE FROM " + table + " WHERE f_id=?";
        selectIds = "SELECT f_id, f_timestamp FROM " + table + " WHERE f_id LIKE ?";
    }

    private static IOException ioe(SQLException ex) {
        return new IOException(ex.getMessage(), ex);
    }

    public byte[] loadSessionData(String id) throws IOException {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(selectData)) {
            ps.setString(1, prefix + id);
            try (ResultSet rs = ps.executeQuery()) {
                // When no row matches, the result is null; with duplicate rows, only the first row
                // returned is read.
                return rs.next() ? rs.getBytes(1) : null;
            }
        } catch (SQLException ex) {
            throw ioe(ex);
        }
    }

    /**
     * Tries the update first and inserts only when no row changed, so a session that already has a
     * row is not given a second one.
     */
    public void storeSessionData(String id, long expiryTime, byte[] body) throws IOException {
        try (Connection c = dataSource.getConnection()) {
            if (update(c, id, expiryTime, body) == 0) {
                try (PreparedStatement ps = c.prepareStatement(insert)) {
                    ps.setString(1, prefix + id);
                    ps.setLong(2, expiryTime);
                    ps.setBytes(3, body);
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    // inserted meanwhile by another thread
                    if (update(c, id, expiryTime, body) == 0) {
                        // The insert failed and a second update still changed nothing, so the
                        // original insert error is rethrown and becomes an IOException in the
                        // outer catch.
                        throw ex;
                    }
                }
            }
        } catch (SQLException ex) {
            throw ioe(ex);
        }
    }

    /**
     * Returns the number of rows changed; 0 means there is no row for this id yet.
     */
    private int update(Connection c, String id, long expiryTime, byte[] body) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(update)) {
            ps.setLong(1, expiryTime);
            ps.setBytes(2, body);
            ps.setString(3, prefix + id);
            return ps.executeUpdate();
        }
    }

    public void removeSessionData(String id) throws IOException {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(delete)) {
            ps.setString(1, prefix + id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw ioe(ex);
        }
    }

    /**
     * The session ids of this store; with expiredBefore >= 0 only those expiring before it.
     */
    private List<String> ids(long expiredBefore) throws IOException {
        List<String> ids = new ArrayList<String>();
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(selectIds)) {
            // Matches every f_id that starts with the prefix; the results are filtered again
            // below.
            ps.setString(1, prefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String fid = rs.getString(1);
                    // LIKE also lets '_' and '%' in the store name match other characters
                    if (fid.startsWith(prefix) && (expiredBefore < 0 || rs.getLong(2) < expiredBefore)) {
                        // With expiredBefore -1, every row is kept. Otherwise a row with
                        // f_timestamp 1000 is kept for expiredBefore 1001 but not for 1000. The
                        // prefix is cut off so callers get the bare session id.
                        ids.add(fid.substring(prefix.length()));
                    }
                }
            }
        } catch (SQLException ex) {
            throw ioe(ex);
        }
        return ids;
    }

    public List<String> computeExpiredSessions() throws IOException {
        // f_timestamp holds the expiry time, so a row is expired once that time is earlier than
        // now.
        return ids(System.currentTimeMillis());
    }

    public void removeExpiredSessions() throws IOException {
        // Each id is deleted with its own statement and connection. A failure stops the loop and
        // leaves the remaining ids in the table.
        for (String id : computeExpiredSessions()) {
            removeSessionData(id);
        }
    }

    /**
     * No connection or statement is held between calls, so there is nothing to close.
     */
    public void close() throws IOException {
    }

    public Collection<String> findAllSessions() {
        try {
            // A database error gives an empty collection here instead of an exception.
            return ids(-1);
        } catch (IOException ex) {
            return Collections.emptyList();
        }
    }
}
