package com.fensalor.jdbc.adapter;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Managed connection over an XAConnection: the JDBC connection is its logical connection and the
 * XAResource is the one the transaction manager enlists. Local transactions work as well.
 */
public class XAManagedConnection extends LocalManagedConnection {
	protected XAConnection xac;

	public XAManagedConnection(XADSManagedConnectionFactory mcf,
			SecurityInfo info, XAConnection xac) throws SQLException {
		super(mcf, info, xac.getConnection());
		this.xac = xac;
		mcf.resetIsolationLevel4Connection(this);
	}

	/**
	 * The driver's XAResource; with isSameRM-override-value set, isSameRM answers that value.
	 */
	@Override
	public XAResource getXAResource() throws ResourceException {
		checkValid();
		try {
			XAResource xares = xac.getXAResource();
			Boolean sameRM = mcf.getIsSameRMOverrideValue();
			return sameRM == null ? xares : new SameRMOverride(xares, sameRM.booleanValue());
		} catch (SQLException ex) {
			throw new ResourceException(ex);
		}
	}

	@Override
	public void destroy() throws ResourceException {
		super.destroy();
		if (xac != null) {
			try {
				xac.close();
			} catch (SQLException ex) {
				throw new ResourceException(ex);
			} finally {
				xac = null;
			}
		}
	}

	private static final class SameRMOverride implements XAResource {
		private final XAResource xares;
		private final boolean sameRM;

		SameRMOverride(XAResource xares, boolean sameRM) {
			this.xares = xares;
			this.sameRM = sameRM;
		}

		public boolean isSameRM(XAResource other) throws XAException {
			return sameRM;
		}

		public void start(Xid xid, int flags) throws XAException {
			xares.start(xid, flags);
		}

		public void end(Xid xid, int flags) throws XAException {
			xares.end(xid, flags);
		}

		public int prepare(Xid xid) throws XAException {
			return xares.prepare(xid);
		}

		public void commit(Xid xid, boolean onePhase) throws XAException {
			xares.commit(xid, onePhase);
		}

		public void rollback(Xid xid) throws XAException {
			xares.rollback(xid);
		}

		public void forget(Xid xid) throws XAException {
			xares.forget(xid);
		}

		public Xid[] recover(int flag) throws XAException {
			return xares.recover(flag);
		}

		public int getTransactionTimeout() throws XAException {
			return xares.getTransactionTimeout();
		}

		public boolean setTransactionTimeout(int seconds) throws XAException {
			return xares.setTransactionTimeout(seconds);
		}

		public boolean equals(Object obj) {
			return obj instanceof SameRMOverride && ((SameRMOverride) obj).xares.equals(xares);
		}

		public int hashCode() {
			return xares.hashCode();
		}
	}
}
