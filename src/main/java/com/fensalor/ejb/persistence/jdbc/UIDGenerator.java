/*
 * Hands out integer IDs for one named sequence, kept in a table that stores, for each name, the
 * next value not yet reserved. The constructor tries once to create that table. getNextValue
 * serves values from a block held in memory, and when the block runs out it calls increment to
 * reserve the next CACHE_VALUE values from the database. Each database step runs in its own
 * transaction: the caller's transaction is suspended, a new one is begun and then committed or
 * rolled back, and the caller's transaction is resumed. The mutex lets only one thread at a time
 * use the cached block.
 */
package com.fensalor.ejb.persistence.jdbc;

import com.fensalor.server.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

final class UIDGenerator {
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = Integer.MAX_VALUE;

    /**
     * Number of values reserved on each trip to the database.
     */
    private static final int CACHE_VALUE = 20;

    private JDBCPersistenceManagerFactory pmf;
    private TransactionManager tm;
    private String name;
    /**
     * nextval and lastval bound the cached block: values from nextval up to, but not including,
     * lastval may be handed out. Both start at MIN_VALUE, so the first getNextValue call reads the
     * table.
     */
    private int nextval;
    private int lastval;
    private Object mutex = new Object();

    private String tableName;
    private String nameColumn;
    private String nextvalColumn;

    UIDGenerator(JDBCPersistenceManagerFactory pmf, String name) throws SQLException {
	this.pmf = pmf;
	this.tm = Config.getTransactionManager();

	this.name = name;
	this.lastval = MIN_VALUE;
	this.nextval = MIN_VALUE;

	this.tableName = pmf.normalizeTableName("_CMP_UID");
	this.nameColumn = pmf.normalizeColumnName("NAME");
	this.nextvalColumn = pmf.normalizeColumnName("NEXTVALUE");

	String query = "CREATE TABLE " + tableName
			+ " (" + nameColumn + " " + pmf.getSQLTypeFor(String.class) + " NOT NULL"
			+ ", " + nextvalColumn + " " + pmf.getSQLTypeFor(Integer.class) + " NOT NULL"
			+ ", CONSTRAINT " + pmf.normalizeColumnName("_PK_CMD_UID")
			+ " PRIMARY KEY (" + nameColumn + "))";

	// The DDL runs in its own transaction, so it commits or fails apart from the caller's work,
	// and prev is resumed in the finally block.
	Transaction prev = null;
	boolean transacted = false;
	try {
	    prev = tm.suspend();
	    tm.begin();
	    transacted = true;

	    Connection con = null;
	    Statement stmt = null;
	    try {
		con = pmf.getConnection();

		stmt = con.createStatement();
		stmt.executeUpdate(query);
	    } finally {
		pmf.closeResources(con, stmt, null);
	    }

	    // The flag is cleared before commit, so a failed commit is not followed by a rollback;
	    // after a SQLException it stays true and the finally block rolls back.
	    transacted = false;
	    tm.commit();
	} catch (SQLException e) {
	    //
	    // If we failed to create the table, then we assume the
	    // table was already created.
	    //
	} catch (Exception ex) {
	    throw new EJBException(ex);
	} finally {
	    if (transacted) {
		try {
		    tm.rollback();
		} catch (Exception e) {
		}
	    }
	    
	    if (prev != null) {
		try {
		    tm.resume(prev);
		} catch (Exception e) {
		}
	    }
	}
    }

    public int getNextValue() {
	synchronized (mutex) {
	    // True when the block is used up, and on the first call, because both fields start equal.
	    if (nextval == lastval) {
		increment();
	    }
	    int currval = nextval++;
	    // nextval++ past Integer.MAX_VALUE wraps to a negative number, and this check resets it to
	    // MIN_VALUE.
	    if (nextval < MIN_VALUE || nextval > MAX_VALUE) {
		nextval = MIN_VALUE;
	    }
	    return currval;
	}
    }

    private void increment() {
	Transaction prev = null;
	boolean transacted = false;

	try {
	    prev = tm.suspend();
	    tm.begin();
	    transacted = true;

	    Connection con = null;
	    try {
		con = pmf.getConnection();

		// Example: a stored value of 40 gives nextval 40 and lastval 60, and 60 is written back,
		// so this instance hands out 40 to 59.
		if (holdLock(con)) {
		    nextval = loadRow(con);
		    lastval = nextval + CACHE_VALUE;
		    if (lastval < MIN_VALUE || lastval > MAX_VALUE) {
			lastval = MIN_VALUE;
		    }
		    storeRow(con, lastval);
		} else {
		    // This name has no row yet, so values start at 0 and 20 is recorded as the next free
		    // value.
		    nextval = MIN_VALUE;
		    lastval = CACHE_VALUE;
		    createRow(con, lastval);
		}
	    } finally {
		pmf.closeResources(con, null, null);
	    }

	    transacted = false;
	    tm.commit();
	} catch (Exception ex) {
	    throw new EJBException(ex);
	} finally {
	    if (transacted) {
		try {
		    tm.rollback();
		} catch (Exception e) {
		}
	    }
	    
	    if (prev != null) {
		try {
		    tm.resume(prev);
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * Rewrites the value with itself, changing nothing, to learn whether this name's row exists.
     * In databases that lock updated rows, it also holds that row until commit, so concurrent
     * reservations for the same name wait instead of reading the same value.
     */
    private boolean holdLock(Connection con) throws SQLException {
	String query = "UPDATE " + tableName 
			+ " SET " + nextvalColumn + "=" + nextvalColumn
			+ " WHERE " + nameColumn + "=?";
	PreparedStatement stmt = null;
	try {
	    stmt = con.prepareStatement(query);
	    stmt.setString(1, name);
	    int rows = stmt.executeUpdate();
	    return rows != 0;
	} finally {
	    pmf.closeResources(null, stmt, null);
	}
    }

    private void createRow(Connection con, int value) throws SQLException {
	String query = "INSERT INTO " + tableName
			+ " (" + nameColumn + ", " + nextvalColumn
			+ ") " + "VALUES (?, ?)";
	PreparedStatement stmt = null;
	try {
	    stmt = con.prepareStatement(query);
	    stmt.setString(1, name);
	    stmt.setInt(2, value);
	    stmt.executeUpdate();
	} finally {
	    pmf.closeResources(null, stmt, null);
	}
    }

    private int loadRow(Connection con) throws SQLException {
	String query = "SELECT " + nextvalColumn
			+ " FROM " + tableName
			+ " WHERE " + nameColumn + "=?";
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    stmt = con.prepareStatement(query);
	    stmt.setString(1, name);
	    rs = stmt.executeQuery();
	    // holdLock has already confirmed in this same transaction that the row exists, so the
	    // result of next() is not checked.
	    rs.next();
	    return rs.getInt(1);
	} finally {
	    pmf.closeResources(null, stmt, rs);
	}
    }

    private void storeRow(Connection con, int value) throws SQLException {
	String query = "UPDATE " + tableName
			+ " SET " + nextvalColumn + "=?"
			+ " WHERE " + nameColumn + "=?";
	PreparedStatement stmt = null;
	try {
	    stmt = con.prepareStatement(query);
	    stmt.setInt(1, value);
	    stmt.setString(2, name);
	    stmt.executeUpdate();
	} finally {
	    pmf.closeResources(null, stmt, null);
	}
    }
}
