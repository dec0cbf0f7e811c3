/*
 * Builds managed connections from a ConnectionPoolDataSource, logging how long each physical
 * connection takes to open and warning when it takes over 500 ms. Factories compare equal only by
 * identity.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class CPDSManagedConnectionFactory extends JdbcManagedConnectionFactory {
	private ConnectionPoolDataSource cpds;

	public CPDSManagedConnectionFactory(ConnectionPoolDataSource cpds, Logger log) {
		super(log);
		this.cpds = cpds;
	}

	@Override
	public ManagedConnection createManagedConnection(Subject subject,
			ConnectionRequestInfo cxReqInfo) throws ResourceException {// 连接
		// With no security info, the data source's default credentials are used; otherwise the
		// resolved user name and password are passed.
		SecurityInfo info = getSecurityInfo(subject, cxReqInfo);
		PooledConnection pc = null;// 连接池连接
		try {
			long st = System.currentTimeMillis();// 开始时间
			if (info == null)
				pc = cpds.getPooledConnection();
			else
				pc = cpds.getPooledConnection(info.getUserName(), info
						.getPassword());
			long et = System.currentTimeMillis();// 结束时间
			log.debug("create a connection ,use time :" + (et -st));
			// For example, a 650 ms open logs both the debug line and the warning, but the
			// connection is still returned.
			if(et - st > 500){
				log.warning("create a connection use a long time ,please check network or database:" + (et -st));
			}
			return new CPManagedConnection(this, info, pc);
		} catch (SQLException ex) {
			if (pc != null) {
				try {
					pc.close();
				} catch (SQLException x) {
				}
			}
			throw new ResourceException(ex);
		}
	}

	// Factories are equal only to themselves.
	@Override
	public boolean equals(Object obj) {
		return obj == this;
	}

	/**
	 * Returns the object hash code.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
