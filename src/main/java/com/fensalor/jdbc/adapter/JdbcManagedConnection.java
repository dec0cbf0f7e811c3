package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.server.VMOptions;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.Utils;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.DissociatableManagedConnection;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Managed Connection instance. It acts as a factory for creating connections,
 * and is the focal point for transaction and connection management.
 * a new Connection handle for an client req
 */
public abstract class JdbcManagedConnection
	 implements ManagedConnection, DissociatableManagedConnection
{
	protected Connection jdbcCon;	// the real jdbc connection
	protected JdbcManagedConnectionFactory mcf;
	protected SecurityInfo securityInfo;
	private List<ConnectionEventListener> listeners;
	private Set<ConnectionHandle> connectionHandles;
	private boolean transactionInProgress;
	private boolean reused;
	private boolean destroyed;
    private String charsetFixup;
	private Set<StatementHandle> stmtList;
    private StatementCache stmtCache;
	private StatementPool stmtPool;
	private ConnectionValidation validation;

	private volatile Boolean autoCommit;
	private volatile Integer txIsolation;
	private volatile Boolean readOnly;

	/**
	 * These are read once per managed connection: a non-null decision turns on commit-or-rollback
	 * on cleanup, and only "commit" (any case) commits.
	 */
	private String jdbcTxAutoCommitDecisionString = VMOptions.getJdbcTxAutoCompleteDecision();
	private boolean jdbcTxAutoComplete = (jdbcTxAutoCommitDecisionString != null);
	private boolean jdbcTxAutoCommit = "commit".equalsIgnoreCase(jdbcTxAutoCommitDecisionString);

	/**
	 * Creates a jdbc connection instance.
	 */
	public JdbcManagedConnection(JdbcManagedConnectionFactory mcf,
								 SecurityInfo info,
								 Connection jdbcCon) {
		this.mcf = mcf;
		this.securityInfo = info;
		this.jdbcCon = jdbcCon;
		listeners = Utils.newList();
		connectionHandles = Utils.newSet();
        charsetFixup = mcf.getCharsetFixup();
		stmtList = Utils.newSet();
		int stmtCacheSize = mcf.getStmtCacheSize();
		// Local statement caching is used only when the driver does not pool statements and a
		// positive cache size is set; otherwise both stay null.
		if (!mcf.isStatementDriverPooling() && stmtCacheSize > 0) {
			stmtCache = new StatementCache(stmtCacheSize);
			stmtPool = new StatementPool();
		}
	}

	boolean isReused() {
		return reused;
	}

	void setReused() {
		reused = true;
	}

	/**
	 * Get a JDBC connection to the underlying physical connection.
	 *
	 * @param subject security information
	 * @param cxReqInfo connection request information
	 * @return the JDBC connection
	 * @throws ResourceException 
	 */
	public Object getConnection(Subject subject,
								ConnectionRequestInfo cxReqInfo)
				throws ResourceException {
		checkValid();
		SecurityInfo info = mcf.getSecurityInfo(subject, cxReqInfo);
		// A pooled physical connection stays bound to the credentials it was opened with; a
		// request with different ones is rejected.
		if (!SecurityInfo.isEqual(securityInfo, info)) {
            throw new javax.resource.spi.SecurityException("Re-authentication not supported");
        }
		ConnectionHandle handle = new ConnectionHandle(this, mcf, securityInfo);
		addConnectionHandle(handle);
		return handle;
	}

	/**
	 * Associates a connection handle with this managed connection.
	 *
	 * @param connection connection handle
	 * @throws ResourceException 
	 */
	public void associateConnection(Object connection)
				throws ResourceException {
		checkValid();
		if (connection instanceof ConnectionHandle) {
			ConnectionHandle handle = (ConnectionHandle)connection;
			handle.associateConnection(this);
		}
		else {
			throw new ResourceException("Invalid connection handle");
		}
	}

	/**
	 * Dissociates all associated connection handles.
	 *
	 * @throws ResourceException 
	 */
	public void dissociateConnections()
		throws ResourceException
	{
		checkValid();
		// Iterates over a copy because associating a handle elsewhere may remove it from this set.
		Set<ConnectionHandle> handles = new HashSet<ConnectionHandle>(connectionHandles);
		for (ConnectionHandle handle : handles) {
			handle.associateConnection(null);
		}
	}

	/**
	 * Resets the managed connection. This method is called before
	 * returning the connection back to the connection pool and
	 * indicates to the RA that the connection will be immediately
	 * reused unless it fails a validation test.
	 *
	 * @throws ResourceException 
	 */
	public void cleanup()
		throws ResourceException
	{
		checkValid();

		// close opened statements
		if (stmtList.size() != 0) {
			// A copy is used because closing a handle calls back into statementClosed, which
			// removes it from stmtList.
			List<StatementHandle> stmts = new ArrayList<StatementHandle>(stmtList);
			for (StatementHandle st : stmts) { 
				try { st.close(); } catch (SQLException ignore) {}
			}
			stmtList.clear();
		}

		try {
			if (jdbcCon != null) {
				DataSourceConfig dsConfig = mcf.getDataSourceConfig();
				if (dsConfig.isResetAutoCommit()
					&& (autoCommit == null || !autoCommit)) {
					if (jdbcTxAutoComplete) {
						try {
							if (jdbcTxAutoCommit) {
								jdbcCon.commit();
							} else {
								jdbcCon.rollback();
							}
						} catch (Exception e) {
							// A failed commit or rollback is printed and cleanup continues, so the
							// connection is still reset.
							e.printStackTrace();
						}
					}
					autoCommit = true;
					jdbcCon.setAutoCommit(true);
				}

				// Isolation is restored even when auto-commit was not reset.
				mcf.resetIsolationLevel4Connection(this);
			}
		}
		catch (SQLException ignore) {
		}

		// Clearing the cached settings makes the next user read real values from the driver rather
		// than the previous user's.
		autoCommit = null;
		txIsolation = null;
		readOnly = null;

		invalidateConnectionHandles();
	}

	/**
	 * Destroys the managed connection. <p>
	 *
     * Close the underlying physical JDBC connection and associated
     * connection handles.
	 *
	 * @throws ResourceException 
	 */
	public void destroy()
		throws ResourceException
	{
		// Guarded so a second destroy does nothing; checkValid fails from here on.
		if (destroyed) {
			return;
		}
		destroyed = true;

		invalidateConnectionHandles();

		if (jdbcCon != null) {
			Future<Boolean> future = null;
			Callable<Boolean> call = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					mcf.log.debug("start close connection!");
					if (stmtCache != null) {
						stmtCache.close();
					}
					if (stmtPool != null) {
						stmtPool.close();
					}
					jdbcCon.close();
					mcf.log.debug("end close connection !");
					return true;
				}
			};
			try {
				future = mcf.getResource().getCacheThreadPool().submit(call);
				// Closing runs on a pool thread with a wait of at least three seconds, so a hung
				// driver cannot block the caller indefinitely.
				future.get(mcf.getResource().getMaxWaitTime() < 3 ? 3 :  mcf.getResource().getMaxWaitTime(), TimeUnit.SECONDS);
			} catch (Exception ex) {
				// If the pool refuses the task, the connection is not closed here but still
				// dropped in finally.
				if ( ex instanceof RejectedExecutionException ) {
					return;
				}
				mcf.log.warning("close connection error!" + mcf.getResource().getMaxWaitTime(), ex);
				// future.get wraps task failures in ExecutionException, so this branch handles
				// only an SQLException thrown directly; other errors are logged and swallowed.
				if ( ex instanceof SQLException ) {
					throw new ResourceException(ex);
				} else {
					return;
				}
			} finally {
				// The reference is dropped whether or not the close finished, and a close still
				// running is interrupted.
				jdbcCon = null;
				if (future != null) {
					future.cancel(true);
				}
			}
		}
	};

	/**
	 * Adds an connection event listener.
	 *
	 * @param listener ConnectionEventListener
	 */
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a connection event listener.
	 *
	 * @param listener ConnectionEventListener
	 */
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Gets the transaction resource (XAResource) to be used for
	 * transaction management by an application server.
	 * <p>
	 * This operation is not supported.
	 */
	public XAResource getXAResource() throws ResourceException {
		throw new NotSupportedException("XA transaction not supported");
	}

	/**
	 * Gets the transaction resource (LocalTransaction).
	 * <p>
	 * This operation is not supported.
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException {
		throw new NotSupportedException("Local transaction not supported");
	}

	/**
	 * Get the meta data information for this connection's
	 * underlying EIS resource manager instance.
	 *
	 * @return underlying EIS instance meta data
	 */
	public ManagedConnectionMetaData getMetaData()
		throws ResourceException {
		// Returns null; callers must not assume metadata is available.
		return null;
	}

	/**
	 * Set the log writer for this ManagedConnection instance.
	 */
	public void setLogWriter(PrintWriter out) throws ResourceException {
	}

	/**
	 * Get the log writer for for this ManagedConnection instance.
	 */
	public PrintWriter getLogWriter() throws ResourceException {
		return null;
	}

	Connection getJdbcConnection() throws ResourceException {
		checkValid();
		return jdbcCon;
	}

	JdbcManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	SecurityInfo getSecurityInfo() {
		return securityInfo;
	}

	void addConnectionHandle(ConnectionHandle handle) {
		connectionHandles.add(handle);
	}

	void removeConnectionHandle(ConnectionHandle handle) {
		connectionHandles.remove(handle);
	}

	private void invalidateConnectionHandles() {
		for (ConnectionHandle h : connectionHandles) h.invalidate();
		connectionHandles.clear();
	}

	void connectionClosed(ConnectionHandle handle) {
		ConnectionEvent evt = new ConnectionEvent(this,
					ConnectionEvent.CONNECTION_CLOSED);
		evt.setConnectionHandle(handle);

		// Listeners are notified from a copy so they may add or remove themselves during the
		// callback.
		List<ConnectionEventListener> v = new ArrayList<ConnectionEventListener>(listeners);
		for (ConnectionEventListener l : v)
			l.connectionClosed(evt);
	}

	void connectionErrorOccurred(SQLException sqx) {
		ConnectionEvent evt = new ConnectionEvent(this,
					ConnectionEvent.CONNECTION_ERROR_OCCURRED, sqx);

		List<ConnectionEventListener> v = new ArrayList<ConnectionEventListener>(listeners);
		for (ConnectionEventListener l : v)
			l.connectionErrorOccurred(evt);
	}

	void transactionStarted() {
		transactionInProgress = true;
	}

	void transactionCompleted() {
		transactionInProgress = false;
	}

	boolean isTransactionInProgress() {
		return transactionInProgress;
	}

	boolean isShared() {
		// More than one live handle means the physical connection is shared.
		return connectionHandles.size() > 1;
	}

	void checkValid()
		throws ResourceException {
		if (destroyed) {
			throw new IllegalStateException("Managed connection destroyed");
		}
	}

    /**
     * Get the CharsetFixup value.
     *
     * @return the CharsetFixup value
     */
    public String getCharsetFixup() {
        return charsetFixup;
    }

    /**
     * Get the StatementCache instance.
     *
     * @return StatementCache instance
     */
    public StatementCache getStatementCache() {
        return stmtCache;
    }

	StatementHandle getCachedStatement(String sql, int flags) {
		StatementHandle stmt = null;
		if (stmtCache != null) {
			stmt = stmtCache.get(sql, flags);
			if (stmt != null) {
				stmtList.add(stmt);
				// A reused statement gets a timeout based on the current transaction, not the one
				// it had before.
				prepareQueryTimeout(stmt);
				return stmt;
			}
		}
		return null;
	}

	StatementHandle getPooledStatement(int flags) {
		StatementHandle stmt = null;
		if (stmtPool != null) {
			stmt = stmtPool.get(flags);
			if (stmt != null) {
				stmtList.add(stmt);
				prepareQueryTimeout(stmt);
				return stmt;
			}
		}
		return null;
	}

	StatementHandle createStatementHandle(ConnectionHandle con, Statement jdbcStmt, String query, int flags) {
		StatementHandle stmt;
		if (jdbcStmt instanceof CallableStatement) {
			stmt = new CallableStatementHandle(this, con, (CallableStatement)jdbcStmt, query, flags);
		}
		else if (jdbcStmt instanceof PreparedStatement) {
			stmt = new PreparedStatementHandle(this, con, (PreparedStatement)jdbcStmt, query, flags);
		}
		else {
			stmt = new StatementHandle(this, con, jdbcStmt, query, flags);
		}

		try {
			prepareQueryTimeout(stmt);
			if (mcf.getPreFetchSize() > 0) {
				stmt.setFetchSize(mcf.getPreFetchSize());
			}
		} catch (SQLException ex) {
			// ignore.
		}

		stmtList.add(stmt);

		return stmt;
	}

	protected void prepareQueryTimeout(StatementHandle stmt) {
		int timeoutRemain = TransactionManagerImpl.getTimeoutRemains();
		// A negative remainder means no transaction timeout applies, so the statement keeps its
		// own timeout.
		if (timeoutRemain < 0) {
			return;
		}

		// Zero seconds would mean no limit in JDBC; one second keeps an almost expired transaction
		// bounded.
		if (timeoutRemain == 0) {
			timeoutRemain = 1;
		}

		try {
			stmt.setQueryTimeout(timeoutRemain);
		} catch (SQLException e) {
			// ignore.
		}
	}

	/**
	 * Returns true when the statement was kept for reuse, so the caller should not close the JDBC
	 * statement.
	 */
	boolean statementClosed(StatementHandle stmt) throws SQLException {
		stmtList.remove(stmt);
		// prepared statements go back to the cache, others to the pool;
		// statements flagged 65535 are not reused
		if (stmt instanceof PreparedStatementHandle) {
			if (stmtCache != null && stmt.flags!=StatementHandle.NON_CACHED) {
				stmtCache.add(stmt);
				return true;
			}
		}else if(stmtPool!=null && stmt.flags!=StatementHandle.NON_CACHED){
			stmtPool.add(stmt);
			return true;
		}
		return false;
	}

	public boolean isInValid() {
		try{
			// Any exception during validation counts as invalid.
			return !getValidation().isValid();
		}catch(SQLException exp){
		}catch(ResourceException exp){
		}
		return true;
	}

	ConnectionValidation getValidation()
		throws ResourceException
	{
		if (validation != null) {
			return validation;
		}
		// The choice between validation styles is made once and cached for this connection.
		if (mcf.isJdbc40Support()) {
			validation = new Jdbc40ConnectionValidation(this, mcf);
		}
		else {
			validation = new Jdbc30ConnectionValidation(this, mcf);
		}

		return validation;
	}

	public Boolean getAutoCommit() {
		return autoCommit;
	}
	public void setAutoCommit(Boolean autoCommit){
		this.autoCommit = autoCommit;
	}

	public Integer getTransactionIsolation() {
		return txIsolation;
	}

	public void setTransactionIsolation(Integer isolation){
		this.txIsolation = isolation;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly){
		this.readOnly = readOnly;
	}

	public boolean isReadOnlyInCache() throws SQLException {
		Boolean ro = getReadOnly();
		if (ro == null) {
			// An unknown read-only state is asked of the driver each time and not cached.
			ro = jdbcCon.isReadOnly();
		}
		return ro;
	}
}
