/*
 * Serves CORBA RecoveryCoordinator calls for one transaction, answering a resource's
 * replay_completion from the status of the transaction's coordinator. Its object id is four
 * little-endian bytes of a sequence number followed by the XID, and the id constructor rebuilds
 * the XID from such an id. thisObject lazily creates the reference from the transaction service's
 * txRCPOA, and destroy deactivates it again.
 */
package com.fensalor.transaction.ots;

import com.fensalor.logging.Logger;
import com.fensalor.transaction.TransactionService;

import org.omg.CORBA.INTERNAL;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.RecoveryCoordinatorHelper;
import org.omg.CosTransactions.RecoveryCoordinatorPOA;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectNotActive;

public class RecoveryCoordinatorImpl extends RecoveryCoordinatorPOA {
	private XID xid;
	private int seqNum;
	private RecoveryCoordinator thisRef = null;
	private POA poa = null;
	private static Logger logger = Logger.getLogger("service.Transaction");

	public RecoveryCoordinatorImpl(byte[] id) {
		// The first four bytes, the sequence number, are skipped; only the XID is read back.
		byte[] xidBytes = new byte[id.length - 4];
		System.arraycopy(id, 4, xidBytes, 0, xidBytes.length);
		this.xid = XID.importXid(xidBytes);
	}

	public RecoveryCoordinatorImpl(XID xid, int seqNum) {
		this.xid = xid;
		this.seqNum = seqNum;
	}

	@Override
	public Status replay_completion(Resource r) throws NotPrepared {
		ControlImpl control = RecoveryManager.getControl(this.xid);
		if (control == null) {
			return Status.StatusRolledBack;
		} else {
			Status status = Status.StatusRolledBack;
			Coordinator coord = null;

			try {
				coord = control.get_local_coordinator();
				status = coord.get_status();
			} catch (Unavailable e) {
				logger.error(e.getMessage(), e);
				status = Status.StatusRolledBack;
			}

			switch (status.value()) {
				case Status._StatusActive:
					try {
						coord.rollback_only();
					} catch (Throwable exc) {
						// the transaction is reported as not prepared regardless
					}
				case Status._StatusMarkedRollback:
					throw new NotPrepared();
			}
			return status;
		}
	}

	/**
	 * Returns null while the transaction service or its POA is missing. With the transaction log
	 * enabled the reference is built from the id alone, without activating this servant; otherwise
	 * this servant is activated and its reference cached.
	 */
	public RecoveryCoordinator thisObject() {
		if (this.thisRef == null) {
			boolean enableTxLog = false;
			if (this.poa == null) {
				TransactionService ts = TransactionService.getInstance();
				if (ts == null) {
					return null;
				}

				enableTxLog = ts.getEnableTxLog();
				this.poa = ts.getPOA("txRCPOA");
				if (this.poa == null) {
					return null;
				}
			}

			byte[] xidBytes = this.xid.toBytes();
			byte[] id = new byte[xidBytes.length + 4];
			System.arraycopy(xidBytes, 0, id, 4, xidBytes.length);
			id[0] = (byte) this.seqNum;
			id[1] = (byte) (this.seqNum >> 8);
			id[2] = (byte) (this.seqNum >> 16);
			id[3] = (byte) (this.seqNum >> 24);
			if (enableTxLog) {
				org.omg.CORBA.Object obj = this.poa.create_reference_with_id(id, RecoveryCoordinatorHelper.id());
				this.thisRef = RecoveryCoordinatorHelper.narrow(obj);
			} else {
				try {
					this.poa.activate_object(this);
					this.thisRef = RecoveryCoordinatorHelper.narrow(this.poa.servant_to_reference(this));
				} catch (Exception e) {
					INTERNAL ine = new INTERNAL();
					ine.initCause(e);
					throw ine;
				}
			}
		}

		return this.thisRef;
	}

	/**
	 * Clearing thisRef lets a later thisObject build a reference again.
	 */
	void destroy() {
		if (this.poa != null && this.thisRef != null) {
			try {
				this.poa.deactivate_object(this.poa.reference_to_id(this.thisRef));
			} catch (ObjectNotActive ex) {
				// already deactivated
			} catch (Exception ex) {
				logger.warning(ex.getMessage(), ex);
			}

			this.thisRef = null;
		}

	}
}
