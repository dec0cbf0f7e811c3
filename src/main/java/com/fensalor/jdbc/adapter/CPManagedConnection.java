/*
 * Adapts a PooledConnection to a local managed connection, opening its logical JDBC connection
 * lazily on first request and closing both the logical and pooled connections on destroy.
 */
package com.fensalor.jdbc.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.sql.PooledConnection;

public class CPManagedConnection extends LocalManagedConnection {
	protected PooledConnection pcon;

	public CPManagedConnection(JdbcManagedConnectionFactory mcf,
			SecurityInfo info, PooledConnection pcon) {
		// Null here means no logical connection exists until getJdbcConnection first runs.
		super(mcf, info, null);
		this.pcon = pcon;
	}

	@Override
	public void cleanup() throws ResourceException {
		super.cleanup();
	}

	@Override
	public void destroy() throws ResourceException {// 清空资源
		super.destroy();

		// A failure closing jdbcCon is held back so pcon is still closed; a failure closing pcon
		// is thrown at once.
		ResourceException firstEX = null;
		if (jdbcCon != null) {
			try {
				jdbcCon.close();
			} catch (SQLException ex) {
				firstEX = new ResourceException(ex);
			} finally {
				// Clearing the fields in finally means a second destroy closes nothing again.
				jdbcCon = null;
			}
		}
		if (pcon != null) {
			try {
				pcon.close();
			} catch (SQLException ex) {
				throw new ResourceException(ex);
			} finally {
				pcon = null;
			}
		}
		if (firstEX != null)
			throw firstEX;
	}

	@Override
	Connection getJdbcConnection() throws ResourceException {
		checkValid();
		if (jdbcCon == null) {
			try {
				jdbcCon = pcon.getConnection();
				// This runs only on the first request, right after jdbcCon is assigned.
				mcf.resetIsolationLevel4Connection(this);

				// Apache Derby connections get their cursor holdability
				// set to close cursors at commit.
				if (jdbcCon.getClass().getName().startsWith(
						"org.apache.derby")) {
					jdbcCon
							.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
				}
			} catch (SQLException ex) {
				throw new ResourceException(ex);
			}
		}
		return jdbcCon;
	}
}
