package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;

/**
 * JdbcManagedConnection with local transaction support.
 */
public class LocalManagedConnection extends JdbcManagedConnection 
		implements LocalTransaction {

	/**
	 * Creates new LocalManagedConnection.
	 * 
	 * @param mcf the managed connection factory.
	 * @param info the user/password pair.
	 * @param con the underlying physical connection.
	 */
	public LocalManagedConnection(JdbcManagedConnectionFactory mcf,
			SecurityInfo info, Connection con) {
		super(mcf, info, con);
	}

	// Public Methods ----------------------------------------------------------

	/**
	 * Get the local transaction instance.
	 * @return the local transaction instance.
	 */
	public LocalTransaction getLocalTransaction() {
		return this;
	}

	/**
	 * Begins a local transaction.
	 * 
	 * @throws ResourceException failed to start transaction.
	 */
	public void begin() throws ResourceException {
		if (isTransactionInProgress()) {
			// Nesting is not allowed: a second begin on the same connection fails.
			throw new javax.resource.spi.IllegalStateException("Local transaction is in progress");
		}

		try {
			// Auto-commit is turned off on the driver first and then mirrored in the wrapper
			// state, so a driver failure leaves both unchanged.
			getJdbcConnection().setAutoCommit(false);
			this.setAutoCommit(false);
			transactionStarted();
		} catch (SQLException ex) {
			ResourceException ex2 = new LocalTransactionException(
					ex.getMessage());
			ex2.initCause(ex);
			throw ex2;
		}
	}

	/**
	 * Commits the local transaction on the connection.
	 * 
	 * @throws ResourceException failed to commit.
	 */
	public void commit() throws ResourceException {
		if (!isTransactionInProgress()) {
			throw new javax.resource.spi.IllegalStateException("Local transaction not started");
		}

		try {
			// The transaction is marked completed before the driver commit, so if the commit
			// throws, the connection is no longer in a transaction and a later rollback fails with
			// an illegal state.
			transactionCompleted();
			getJdbcConnection().commit();
		} catch (SQLException ex) {
			ResourceException ex2 = new LocalTransactionException(
					ex.getMessage());
			ex2.initCause(ex);
			throw ex2;
		}
	}

	/**
	 * Rollbacks the local transaction on the connection.
	 * 
	 * @throws ResourceException failed to rollback.
	 */
	public void rollback() throws ResourceException {
		if (!isTransactionInProgress()) {
			throw new javax.resource.spi.IllegalStateException("Local transaction not started");
		}

		try {
			// As with commit, the transaction is marked completed first, so a failed driver
			// rollback still ends the transaction state.
			transactionCompleted();
			getJdbcConnection().rollback();
		} catch (SQLException ex) {
			ResourceException ex2 = new LocalTransactionException(
					ex.getMessage());
			ex2.initCause(ex);
			throw ex2;
		}
	}
}
