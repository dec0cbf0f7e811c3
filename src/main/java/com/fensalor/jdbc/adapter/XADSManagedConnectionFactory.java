/*
 * Opens XA connections from the wrapped XADataSource, times each open, and wraps the result in an
 * XAManagedConnection. It uses credentials from the subject or request info when any are found.
 * Driver SQLExceptions are rethrown as ResourceExceptions.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class XADSManagedConnectionFactory extends JdbcManagedConnectionFactory {
	private XADataSource xads;
	
	/** Constructor */
	public XADSManagedConnectionFactory(XADataSource xads, Logger log) { 
		super(log);
		this.xads = xads;
	}

	/** Creates a new ManagedConnection */
	@Override
	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxReqInfo)
		throws ResourceException {
		SecurityInfo info = null;
		info = getSecurityInfo(subject, cxReqInfo);
		
		XAConnection xac = null;
		try {
			long st = System.currentTimeMillis();
			// A null security info selects the no-argument call, leaving credentials to the data
			// source's own settings.
			if(info == null)
				xac = xads.getXAConnection();
			else
				xac = xads.getXAConnection(info.getUserName(), info.getPassword());
			long et = System.currentTimeMillis();
			log.debug("create a connection ,use time :" + (et - st));
			// An open taking over 500 ms also logs a warning, besides the debug timing.
			if((et - st)>500)
				log.warning("create a connection use a long time ,please check network or database:" + (et - st));
			return new XAManagedConnection(this, info, xac);
		} catch (SQLException ex) {
			if (xac != null) {
				try {
					xac.close();
				} catch (Exception x) {
				}
			}

			throw new ResourceException(ex);
		}
	}

	/**
	 * Equality is identity, so two factories over the same data source never compare equal.
	 */
	public boolean equals(Object obj) {
		return (obj == this);
	}

	public int hashCode() {
		return super.hashCode();
	}
}
