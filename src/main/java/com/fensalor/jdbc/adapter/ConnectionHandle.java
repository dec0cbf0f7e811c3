/*
 * A JDBC Connection handed to application code that forwards each call to a driver connection
 * obtained through a JdbcManagedConnection; associateConnection can swap or detach that managed
 * connection. Each public JDBC call other than close and isClosed goes through getJdbcConnection,
 * which runs checkState. checkState rejects closed handles, rejects work once the current
 * transaction reports STATUS_NO_TRANSACTION, and lazily re-attaches an INACTIVE handle through the
 * connection manager. Statement factories first ask the managed connection for a pooled or cached
 * statement keyed by getStmtFlags, and otherwise wrap a new driver statement. A failing call sets
 * markMustClose; close and abort invalidate the handle and notify dataSourceObj.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.connector.cxmgr.LazyAssociatableConnectionManager;
import com.fensalor.jdbc.JDBCService;
import com.fensalor.jdbc.trace.JDBCTracer;
import com.fensalor.server.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ConnectionHandle implements Connection
{
	/**
	 * Managed connection currently backing the handle; null while detached (INACTIVE) or after
	 * invalidate, which is why every delegating method calls getJdbcConnection before touching it.
	 */
	private JdbcManagedConnection mc;
	/**
	 * Factory, security info and connection manager are kept so checkState can ask the manager to
	 * re-associate an INACTIVE handle; invalidate clears all three.
	 */
	private JdbcManagedConnectionFactory mcf;
	private SecurityInfo info;
	private ConnectionManager cm;
	/**
	 * Optional data source that is told about ACTIVE/INACTIVE transitions and about close or abort
	 * of this handle.
	 */
	private JdbcDataSource dataSourceObj = null;
	/**
	 * Handle states: ACTIVE has an mc, INACTIVE is detached but reusable, CLOSED is terminal. The
	 * same values are passed to dataSourceObj.setConnectionStatus.
	 */
	static final int ACTIVE = 0;
    static final int INACTIVE  = 1;
    static final int CLOSED  = 2;
    private int status = ACTIVE;   
	private String dsName;
	/**
	 * Set to true whenever a delegating method catches an SQLException; nothing in this class ever
	 * resets it.
	 */
	public boolean markMustClose = false;
	/**
	 * Read once when the class loads. When true, setAutoCommit, commit and rollback return
	 * silently during a global transaction instead of throwing; later changes to the service
	 * setting are not seen.
	 */
	private static boolean ignoreSetAutoCommit = JDBCService.getInstance().isIgnoreSetAutoCommitInTransaction();

	public ConnectionHandle (JdbcManagedConnection mc, JdbcManagedConnectionFactory mcf, SecurityInfo info)
	{
		this.mc = mc;
		this.mcf = mcf;		
		this.info = info;
		// The data source name is captured now so trace calls in close can still report it after
		// invalidate has nulled mcf.
		dsName = mcf.getResource().getName();
    }

    void setConnectionManager (ConnectionManager cm) {
		this.cm = cm;
    }

    void setJdbcDataSource (JdbcDataSource ds) {
		this.dataSourceObj = ds;
    }

    /**
     * Returns the raw driver connection after the same closed, transaction and association checks,
     * bypassing the statement caching and sharing rules of this handle.
     */
    final public Connection getActualConnection() throws SQLException {
		return getJdbcConnection();
    }    

    /**
     * Associate a ManagedConnection with this handle.
     */
    void associateConnection (JdbcManagedConnection newmc) throws ResourceException {
		// A closed handle can never be re-associated, so CLOSED stays terminal once invalidate has
		// run.
		if (status == CLOSED)
			throw new javax.resource.spi.IllegalStateException("Connection closed");
		// The old managed connection is detached first, leaving the handle INACTIVE. If newmc is
		// null it stays that way, and the next JDBC call re-associates it lazily in checkState.
		if (mc != null) {
			mc.removeConnectionHandle(this);
			mc = null;
			status = INACTIVE;
		}			
		if (newmc != null) {
			mc = newmc;
			mc.addConnectionHandle(this);
			status = ACTIVE;
		}	
		// The data source sees only the final state. Example: associateConnection(null) on an
		// ACTIVE handle removes it from mc, sets INACTIVE, and reports INACTIVE.
		if (dataSourceObj != null) {
			if (newmc == null) {
				dataSourceObj.setConnectionStatus(this, INACTIVE);
			} else {
				dataSourceObj.setConnectionStatus(this, ACTIVE);
			}
		}
	}

	/**
	 * Marks the handle CLOSED and drops every reference it holds, so any later call through
	 * checkState fails with "Connection closed".
	 */
	void invalidate() {
		status = CLOSED;
		mc = null;
		mcf = null;
		info = null;
		cm = null;
    }

    private void checkState () throws SQLException {
		// Checks run in this order: closed first, then the transaction check, and only then lazy
		// association. A handle is therefore never re-attached inside a transaction that is no
		// longer active.
		if (status == CLOSED)
			throw new SQLException("Connection closed");
		checkTransactionState();
		if (status == INACTIVE) {
			try {
				// Re-association requires cm to be a LazyAssociatableConnectionManager. It is
				// given this handle, the factory and the security info so it can pick a managed
				// connection and attach it.
				LazyAssociatableConnectionManager lacm =
							(LazyAssociatableConnectionManager) cm;
				lacm.associateConnection (this, mcf, info);
			} catch (ResourceException ex) {
				throw checkResourceException(ex);
			}
		}
		// These asserts record that the manager call must leave the handle ACTIVE with mc set;
		// they run only when JVM assertions are enabled.
		assert status == ACTIVE;
		assert mc != null;
    }

	private void checkTransactionState () throws SQLException {
		// With no current transaction, s stays STATUS_ACTIVE and the check passes. Only a
		// transaction whose status is STATUS_NO_TRANSACTION is rejected; every other status is
		// allowed through.
		int s = Status.STATUS_ACTIVE;
		try {			
			Transaction t = Config.getTransactionManager().getTransaction();
			if (t != null)
				s = t.getStatus();
		} catch (SystemException e) {
			// The transaction manager's SystemException is wrapped with its message and kept as
			// the cause, because callers only declare SQLException.
			SQLException se = new SQLException(e.getMessage());
			se.initCause(e);
			throw se;
		}
		if (s == Status.STATUS_NO_TRANSACTION) {
			throw new SQLException("The transaction is no longer active, No further JDBC access is allowed within this transaction.");
		}
	}

    private Connection getJdbcConnection () throws SQLException {
		checkState();
		try {
			return mc.getJdbcConnection();

		} catch (ResourceException ex) {
			throw checkResourceException(ex);
		}
    }

    /**
     * Prefers the linked exception, then the cause. If that is already an SQLException from the
     * driver, it is returned unchanged so its SQLState and error code reach the caller. Otherwise
     * the ResourceException itself is wrapped and kept as the cause.
     */
    private SQLException checkResourceException (ResourceException ex) {
		Throwable cause = ex.getLinkedException();
		if (cause == null)
			cause = ex.getCause();
		if (cause instanceof SQLException)
			return (SQLException) cause;
		SQLException sqx = new SQLException(ex.getMessage());
		sqx.initCause(ex);
		return sqx;
    }

	public void close () throws SQLException {
		try {
			// The handle is removed from mc before connectionClosed is called, so the managed
			// connection no longer lists it when it handles the close event.
			if (mc != null) {
				mc.removeConnectionHandle(this);
				mc.connectionClosed(this);
			}
			// invalidate also runs when mc is already null, for example on an INACTIVE handle, so
			// closing a detached handle still makes it CLOSED.
			invalidate();
		} finally {
			if (JDBCTracer.tracing) {
				JDBCTracer.trace("Connection.close", "Connection.close()", dsName, System.identityHashCode(this),
	                 System.currentTimeMillis(), null, null, null);
			}
			if (dataSourceObj != null) {
				dataSourceObj.connectionClosed(this);
			}
		}
	}

	public boolean isClosed() throws SQLException {
		// Reads only the local status, so an INACTIVE handle reports open and no driver round trip
		// is made.
		return status == CLOSED;
	}

	/**
	 * Builds a cache key: the kind bits for prepared or callable statements, then 0x10/0x20/0x30
	 * for result set type, 0x100/0x200 for concurrency and 0x1000/0x2000 for holdability. Any
	 * other value adds no bits, and the JDBC constants are never 0. Example: a prepared statement
	 * with TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY and holdability 0 yields PREPARED_STATEMENT |
	 * 0x20 | 0x100. The no-argument overloads pass 0 and so get a different key than explicit
	 * FORWARD_ONLY/READ_ONLY calls.
	 */
	private static final int getStmtFlags(int statementType, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) {		
		int flags = 0;
		switch (statementType) {
		case StatementHandle.PREPARED_STATEMENT:
			flags |= StatementHandle.PREPARED_STATEMENT;
			break;
		case StatementHandle.CALLABLE_STATEMENT:
			flags |= StatementHandle.CALLABLE_STATEMENT;
			break;
		}

		switch (resultSetType) {
		case ResultSet.TYPE_FORWARD_ONLY:
			flags |= 0x10;
			break;
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
			flags |= 0x20;
			break;
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			flags |= 0x30;
			break;
		}

		switch (resultSetConcurrency) {
		case ResultSet.CONCUR_READ_ONLY:
			flags |= 0x100;
			break;
		case ResultSet.CONCUR_UPDATABLE:
			flags |= 0x200;
			break;
		}

		switch (resultSetHoldability) {
		case ResultSet.HOLD_CURSORS_OVER_COMMIT:
			flags |= 0x1000;
			break;
		case ResultSet.CLOSE_CURSORS_AT_COMMIT:
			flags |= 0x2000;
			break;
		}

		return flags;
    }

	public Statement createStatement() throws SQLException {
		try {
			// getJdbcConnection runs first so that mc is associated and non-null before the pool
			// lookup.
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT, 0, 0, 0);
			// Plain statements come from a pool keyed only by flags, because they carry no SQL
			// text.
			Statement stmt = mc.getPooledStatement(flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.createStatement();
				stmt = mc.createStatementHandle(this, jdbcStmt, null, flags);
			} else {
				// A statement reused from the pool has its con field set to this handle, so it
				// refers to the handle now using it.
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return stmt;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT, 0, 0, 0);
			// Prepared statements are looked up by SQL text plus flags. A driver statement is
			// prepared only on a miss, and the new handle is registered with mc together with its
			// SQL.
			Statement stmt = mc.getCachedStatement(sql, flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareStatement(sql);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT, 0, 0, 0);
			Statement stmt = mc.getCachedStatement(sql, flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareCall(sql);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (CallableStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.nativeSQL(sql);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// ex is kept so the finally block can trace the failure, or null on success.
		SQLException ex = null;
		try {
			Connection jdbcCon = getJdbcConnection();
			// Local auto-commit changes are refused while the managed connection is in a global
			// transaction, unless ignoreSetAutoCommit makes the call a silent no-op.
			if (mc.isTransactionInProgress()) {
				if (ignoreSetAutoCommit) {
					return;
				}
				throw new SQLException("Global transaction is in progress");
			}
			// mc caches the last known auto-commit value, and null means unknown. Example: with a
			// cached true, setAutoCommit(true) makes no driver call. The cache is updated only
			// after the driver call succeeds.
			Boolean ac = mc.getAutoCommit();
			if (ac == null || ac != autoCommit) {
				jdbcCon.setAutoCommit(autoCommit);
				mc.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			markMustClose = true;
			ex = e;
			throw ex;
		} finally {
			if (JDBCTracer.tracing) {
				JDBCTracer.trace("Connection.SetAutoCommit", "Connection.setAutoCommit()", dsName, System.identityHashCode(this),
	                 System.currentTimeMillis(), ex, null, ""+autoCommit);
			}
		}		
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Boolean ac = mc.getAutoCommit();
			// On a cache miss the driver value is fetched and stored, so later calls are answered
			// from mc.
			if (ac == null) {
				ac = jdbcCon.getAutoCommit();
				mc.setAutoCommit(ac);
			}
			return ac;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}		
	}

	public void commit() throws SQLException {
		SQLException ex = null;
		try {
			Connection jdbcCon = getJdbcConnection();
			// Same global transaction guard as setAutoCommit: a local commit is refused, or
			// silently skipped when ignoreSetAutoCommit is set.
			if (mc.isTransactionInProgress()) {
				if (ignoreSetAutoCommit)
					return;
				throw new SQLException("Global transaction is in progress");
			}
			jdbcCon.commit();
		} catch (SQLException e) {
			markMustClose = true;
			ex = e;
			throw ex;
		} finally {
			if (JDBCTracer.tracing) {
				JDBCTracer.trace("Connection.Commit", "Connection.commit()", dsName, System.identityHashCode(this),
	                 System.currentTimeMillis(), ex, null, "Transaction Commit.");
			}
		}
	}

	public void rollback() throws SQLException {
		SQLException ex = null;
		try {
			Connection jdbcCon = getJdbcConnection();
			// Same guard as commit: a local rollback during a global transaction throws, or is
			// skipped when ignoreSetAutoCommit is set.
			if (mc.isTransactionInProgress()) {
				if (ignoreSetAutoCommit) {
					return;
				}
				throw new SQLException("Global transaction is in progress");
			}
			jdbcCon.rollback();
		} catch (SQLException e) {
			markMustClose = true;
			ex = e;
			throw ex;
		} finally {
			if (JDBCTracer.tracing) {
				JDBCTracer.trace("Connection.Commit", "Connection.rollback()", dsName, System.identityHashCode(this),
	                 System.currentTimeMillis(), ex, null, "Transaction Rollback.");
			}
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			// The driver metadata is wrapped together with mc and this handle instead of being
			// returned directly.
			return new DatabaseMetaDataHandle(jdbcCon.getMetaData(), mc, this);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Boolean ro = mc.getReadOnly();
			// The shared-resource check only applies when the requested value differs from the
			// cached one, so setting the same value on a shared connection succeeds.
			if (ro == null || ro != readOnly) {
				if (mc.isShared()) {
					throw new SQLException("Resource sharing violation");
				}
				mc.setReadOnly(readOnly);
				jdbcCon.setReadOnly(readOnly);
			}
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public boolean isReadOnly() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Boolean ro = mc.getReadOnly();
			// The driver value is returned without being stored in mc's cache.
			if (ro == null) {
				ro = jdbcCon.isReadOnly();
			}
			return ro;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			// Session settings that would affect other users of a shared managed connection are
			// refused. The same rule guards the type map, isolation, holdability and schema
			// setters.
			if (mc.isShared()) {
				throw new SQLException("Resource sharing violation");
			}
			jdbcCon.setCatalog(catalog);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public String getCatalog() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getCatalog();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isShared()) {
				throw new SQLException("Resource sharing violation");
			}
			jdbcCon.setTransactionIsolation(level);
			// The cached isolation is cleared rather than set to level, so the next
			// getTransactionIsolation reads the value the driver actually applied.
			mc.setTransactionIsolation(null);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Integer iso = mc.getTransactionIsolation();
			if (iso != null)
				return iso;
			iso = jdbcCon.getTransactionIsolation();
			// TRANSACTION_NONE (0) is never cached, so with that level each call queries the
			// driver again.
			if (iso == Connection.TRANSACTION_NONE) {
				mc.setTransactionIsolation(null);
				return Connection.TRANSACTION_NONE;
			}
			mc.setTransactionIsolation(iso);
			return iso;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getWarnings();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			jdbcCon.clearWarnings();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isShared()) {
				throw new SQLException("Resource sharing violation");
			}
			jdbcCon.setTypeMap(map);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getTypeMap();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public Statement createStatement(int rsType, int rsConcur)
    throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT, rsType, rsConcur, 0);
			Statement stmt = mc.getPooledStatement(flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.createStatement(rsType, rsConcur);
				stmt = mc.createStatementHandle(this, jdbcStmt, null, flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return stmt;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int rsType,
            int rsConcur) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT, rsType, rsConcur, 0);
			Statement stmt = mc.getCachedStatement(sql, flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareStatement(sql, rsType,
						rsConcur);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int rsType, int rsConcur)
    throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT, rsType, rsConcur, 0);
			Statement stmt = mc.getCachedStatement(sql, flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareCall(sql, rsType, rsConcur);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (CallableStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isShared()) {
				throw new SQLException("Resource sharing violation");
			}
			jdbcCon.setHoldability(holdability);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public int getHoldability() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getHoldability();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			// Savepoints are always refused during a global transaction; ignoreSetAutoCommit does
			// not apply to them.
			if (mc.isTransactionInProgress()) {
				throw new SQLException("Global transaction is in progress");
			}
			return jdbcCon.setSavepoint();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isTransactionInProgress()) {
				throw new SQLException("Global transaction is in progress");
			}
			return jdbcCon.setSavepoint(name);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isTransactionInProgress()) {
				throw new SQLException("Global transaction is in progress");
			}
			jdbcCon.rollback(savepoint);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isTransactionInProgress()) {
				throw new SQLException("Global transaction is in progress");
			}
			jdbcCon.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public Statement createStatement(int rsType, int rsConcur, int rsHold)
    throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PLAIN_STATEMENT, rsType, rsConcur, rsHold);
			Statement stmt = mc.getPooledStatement(flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.createStatement(rsType, rsConcur,
						rsHold);

				stmt = mc.createStatementHandle(this, jdbcStmt, null, flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return stmt;
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int rsType,
            int rsConcur, int rsHold) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.PREPARED_STATEMENT, rsType, rsConcur,
					rsHold);
			Statement stmt = mc.getCachedStatement(sql, flags);

			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareStatement(sql, rsType,
						rsConcur, rsHold);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int rsType, int rsConcur,
            int rsHold) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			int flags = getStmtFlags(StatementHandle.CALLABLE_STATEMENT, rsType, rsConcur,
					rsHold);
			Statement stmt = mc.getCachedStatement(sql, flags);
			if (stmt == null) {
				Statement jdbcStmt = jdbcCon.prepareCall(sql, rsType, rsConcur,
						rsHold);
				stmt = mc.createStatementHandle(this, jdbcStmt, sql,
						flags);
			} else {
				if (stmt instanceof StatementHandle) {
					StatementHandle sh = (StatementHandle) stmt;
					sh.con = this;
				}				
			}
			return (CallableStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			// Statements created with generated-key options skip both cache lookup and pooling and
			// are registered with the NON_CACHED flag.
			Statement jdbcStmt = jdbcCon.prepareStatement(sql, autoGeneratedKeys);
			Statement stmt = mc.createStatementHandle(this, jdbcStmt, sql,
					StatementHandle.NON_CACHED);
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}	
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Statement jdbcStmt = jdbcCon.prepareStatement(sql, columnIndexes);
			Statement stmt = mc.createStatementHandle(this, jdbcStmt, sql,
					StatementHandle.NON_CACHED);
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}	
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			Statement jdbcStmt = jdbcCon.prepareStatement(sql, columnNames);
			Statement stmt = mc.createStatementHandle(this, jdbcStmt, sql,
					StatementHandle.NON_CACHED);
			return (PreparedStatement) stmt;

		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createArrayOf(typeName, elements);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public Blob createBlob() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createBlob();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public Clob createClob() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createClob();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createNClob();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createSQLXML();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.createStruct(typeName, attributes);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getClientInfo();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getClientInfo(name);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.isValid(timeout);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			Connection jdbcCon = getJdbcConnection();
			jdbcCon.setClientInfo(properties);
		} catch (SQLException e) {
			markMustClose = true;
			// The interface only allows SQLClientInfoException here, so the failure is rewrapped
			// with a null failed-properties map and the original kept as cause.
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		try {
			Connection jdbcCon = getJdbcConnection();
			jdbcCon.setClientInfo(name, value);
		} catch (SQLException e) {
			markMustClose = true;
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			if (mc.isShared()) {
				throw new SQLException("Resource sharing violation");
			}
			jdbcCon.setSchema(schema);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public String getSchema() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getSchema();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	/**
	 * Aborts the physical connection and reports it as failed, so the pool discards it.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {
		// Aborting a closed handle does nothing. Unlike the delegating methods, failures here
		// propagate without setting markMustClose.
		if (status == CLOSED) {
			return;
		}
		Connection jdbcCon = getJdbcConnection();
		// The managed connection is kept in m so it can be notified after the driver abort. The
		// error report goes to mc's listeners instead of connectionClosed, and the handle is not
		// removed from mc first as close does.
		JdbcManagedConnection m = mc;
		jdbcCon.abort(executor);
		m.connectionErrorOccurred(new SQLException("Connection aborted"));
		invalidate();
		if (dataSourceObj != null) {
			dataSourceObj.connectionClosed(this);
		}
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			jdbcCon.setNetworkTimeout(executor, milliseconds);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		try {
			Connection jdbcCon = getJdbcConnection();
			return jdbcCon.getNetworkTimeout();
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		boolean result = false;
		try {
			Connection jdbcCon = getJdbcConnection();
			// The handle itself is checked before the driver connection, but getJdbcConnection
			// still runs first, so even a call that this class answers needs a live, associated
			// handle.
			if (iface.isInstance(this))
				result = true;
			else result = jdbcCon.isWrapperFor(iface);
		} catch (SQLException e) {
			markMustClose = true;
			throw e;
		}
		return result;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Connection jdbcCon = getJdbcConnection();
		T result = null;
		// Three cases: the handle itself implements iface; the driver connection does and is
		// returned behind a proxy; or the driver's own unwrap is used.
		if (iface.isInstance(this)) {
			result = iface.cast(this);
		} else if (iface.isInstance(jdbcCon)) {
			Class<T>[] listIntf = new Class[] { iface };
			// A proxy is returned instead of the raw driver connection so that calling close on it
			// closes this handle and releases the managed connection properly.
			result = getProxyObject (jdbcCon, listIntf);			
		} else {
			result = jdbcCon.unwrap(iface);
			// Results that are Connections are proxied with both iface and Connection. Other
			// unwrapped objects are returned as the driver gave them.
			if (Connection.class.isInstance(result)) {
				Class<T>[] listIntf = new Class[] { iface, Connection.class };
				result = getProxyObject (result, listIntf);
			}
		}
		return result;
	}

	/**
	 * Creates a dynamic proxy, using the target's class loader, that redirects a no-argument
	 * close() to this handle's close and invokes every other method reflectively on actualObject.
	 */
	private <T> T getProxyObject(final Object actualObject, Class<T>[] ifaces) throws SQLException {
		InvocationHandler ih = null;
		try {
			ih = new InvocationHandler() {
				public Object invoke(Object proxy, Method method,
						Object[] args) throws SQLException,
						IllegalAccessException, InvocationTargetException {
					if (method.getName().equals("close")
							&& method.getParameterTypes().length == 0) {
						close();
						return null;
					} else {
						try {
							return method.invoke(actualObject, args);
						} catch (InvocationTargetException e) {
							// An SQLException thrown by the target is unwrapped from
							// InvocationTargetException so proxy callers see the driver's
							// exception directly.
							if (e.getCause() instanceof SQLException)
								throw (SQLException) e.getCause();
							throw e;
						}
					}
				}
			};
		} catch (Exception e) {
			throw new SQLException(e.fillInStackTrace());
		}
		@SuppressWarnings("unchecked")
		T result = (T) Proxy.newProxyInstance(actualObject.getClass().getClassLoader(), ifaces, ih);
		return result;
	}
}
