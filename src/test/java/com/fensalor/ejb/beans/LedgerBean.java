/*
 * Each method looks up the data source and opens a connection of its own for the call.
 * Try-with-resources closes the connection on return, so its work joins whatever transaction the
 * container runs the call in.
 */
package com.fensalor.ejb.beans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Writes entries to the table LEDGER of the XA data source jdbc/ledger, in the caller's transaction. */
@Stateless
@Remote(Ledger.class)
public class LedgerBean {
    private Connection connect() throws Exception {
        return ((DataSource) new InitialContext().lookup("jdbc/ledger")).getConnection();
    }

    public void add(String entry) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO LEDGER VALUES(?)")) {
            ps.setString(1, entry);
            ps.executeUpdate();
        }
    }

    public int count(String entry) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM LEDGER WHERE ENTRY=?")) {
            ps.setString(1, entry);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) always yields exactly one row, so next() needs no check; when no entry
            // matches, the value read is 0.
            rs.next();
            return rs.getInt(1);
        }
    }
}
