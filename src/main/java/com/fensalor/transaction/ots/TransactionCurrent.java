/*
 * Implements CosTransactions Current by tracking, per thread, the associated Control, a stack of
 * displaced controls used for XA branches, and the timeout for new transactions. Each demarcation
 * call reads the thread's control, uses its local terminator or coordinator when it is a
 * ControlImpl and the remote one otherwise, and sets a PortableInterceptor slot to true for the
 * call and back to false in finally. recreate and release attach XA branches to threads through
 * the activities map, pushing and popping the previous control. The factory and PICurrent are
 * resolved from the ORB on first use, so orb must be set first.
 */
package com.fensalor.transaction.ots;

import com.fensalor.util.ThreadPoolHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.resource.spi.XATerminator;
import javax.transaction.xa.Xid;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_ACTIVITY;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.InvalidSlot;

public class TransactionCurrent extends LocalObject implements Current {
	/**
	 * Mutable static shared by all instances; setDefaultTimeout changes it, and set_timeout with a
	 * non-positive value falls back to it.
	 */
	private static int DEFAULT_TIMEOUT = 600;

	/**
	 * Per-thread state: current is the associated control, and stack holds the controls displaced
	 * by pushCurrent.
	 */
	private static class ThreadContext {
		public Control current = null;
		public Stack<Control> stack = new Stack<Control>();
		public int timeout = DEFAULT_TIMEOUT;
	}

	private ThreadLocal<ThreadContext> contexts = new ThreadLocal<ThreadContext>() {
		@Override
		protected ThreadContext initialValue() {
			return new ThreadContext();
		}
	};

	/**
	 * Maps each imported XA xid to the thread it is attached to; recreate fills it and release
	 * empties it.
	 */
	private Map<XID, Thread> activities = Collections
			.synchronizedMap(new HashMap<XID, Thread>());

	private ORB orb;
	private org.omg.CosTransactions.TransactionFactory _factory;

	private XATerminator xaTerminator;
	// pi current
	private org.omg.PortableInterceptor.Current _piCurrent;

	private int slotId;

	/**
	 * Reused boolean Anys, filled once in the constructor and placed in the slot on every call.
	 */
	private final Any TRUE_ANY = ORB.init().create_any();

	private final Any FALSE_ANY = ORB.init().create_any();

	public TransactionCurrent(int slotId) {
		this.slotId = slotId;
		TRUE_ANY.insert_boolean(true);
		FALSE_ANY.insert_boolean(false);
	}

	/**
	 * Nested transactions are refused. The local factory is called directly so the thread keeps
	 * the ControlImpl itself; when _factory is not local, including when it is still null,
	 * factory() resolves it.
	 */
	public void begin() throws SubtransactionsUnavailable {
		if (getCurrent() != null) {
			throw new SubtransactionsUnavailable();
		}

		try {
			setOutCallIndicator(true);
			Control control;
			// local call if possible
			if (_factory instanceof TransactionFactoryImpl) {
				control = ((TransactionFactoryImpl) _factory)
						.local_create(get_timeout());
			} else {
				control = factory().create(get_timeout());
			}
			setCurrent(control);
		} finally {
			setOutCallIndicator(false);
		}
	}

	/**
	 * Associates the given XA transaction branch with the calling thread.
	 */
	public void recreate(Xid xaXid, int timeout) {
		// Accepts only a Xid with a positive format id and non-null global and branch ids; for
		// example, a format id of 0 gives INVALID_TRANSACTION.
		if (xaXid != null && xaXid.getFormatId() > 0
				&& xaXid.getGlobalTransactionId() != null
				&& xaXid.getBranchQualifier() != null) {
			if (_factory instanceof TransactionFactoryImpl) {
				TransactionFactoryImpl factory = (TransactionFactoryImpl) _factory;
				XID xid = XID.importXid(xaXid);
				// A branch already attached to any thread, including this one, is refused with
				// INVALID_ACTIVITY.
				if (activities.get(xid) != null) {
					throw new INVALID_ACTIVITY();
				}
				try {
					setOutCallIndicator(true);
					Control control = (Control) factory
							.recreate(xid, timeout);
					// Pushing rather than setting keeps the thread's previous control, which
					// release restores.
					pushCurrent(control);
					activities.put(xid, Thread.currentThread());
				} finally {
					setOutCallIndicator(false);
				}
			} else {
				throw new NO_IMPLEMENT();
			}
		} else {
			throw new INVALID_TRANSACTION();
		}
	}

	/**
	 * Detaches the given XA transaction branch from the calling thread.
	 */
	public void release(Xid xaXid) {
		if (xaXid != null && xaXid.getFormatId() > 0
				&& xaXid.getGlobalTransactionId() != null
				&& xaXid.getBranchQualifier() != null) {
			XID xid = XID.importXid(xaXid);
			// Only the thread that recreated the branch may release it, and only while that
			// branch's ControlImpl is still current; popping then restores the earlier control.
			if (activities.get(xid) != Thread.currentThread()) {
				throw new INVALID_ACTIVITY();
			}
			Control current = getCurrent();
			if (current == null || !(current instanceof ControlImpl)
					|| !((ControlImpl) current).get_xid().equals(xid)) {
				throw new INVALID_ACTIVITY();
			}
			popCurrent();
			activities.remove(xid);
		} else {
			throw new INVALID_TRANSACTION();
		}
	}

	/**
	 * Built once and cached; stays null while the factory is not a local TransactionFactoryImpl.
	 */
	public XATerminator getXATerminator() {
		// construct XATerminator with TransactionFactoryImpl only
		if (xaTerminator == null && _factory instanceof TransactionFactoryImpl) {
			xaTerminator = new XATerminatorImpl(
					(TransactionFactoryImpl) _factory);
		}
		return xaTerminator;
	}

	/**
	 * Unavailable and OBJECT_NOT_EXIST become NoTransaction; the finally block clears the thread's
	 * association whether commit succeeds or throws, heuristics included.
	 */
	public void commit(boolean report_heuristics) throws NoTransaction,
			HeuristicMixed, HeuristicHazard {
		Control c = getCurrent();
		if (c == null) {
			throw new NoTransaction();
		}

		try {
			setOutCallIndicator(true);
			// local call if possible
			if (c instanceof ControlImpl) {
				((ControlImpl) c).get_local_terminator().commit(
						report_heuristics);
			} else {
				c.get_terminator().commit(report_heuristics);
			}
		} catch (Unavailable ex) {
			throw new NoTransaction(ex.getMessage());
		} catch (OBJECT_NOT_EXIST ex) {
			throw new NoTransaction(ex.getMessage());
		} finally {
			setCurrent(null);
			setOutCallIndicator(false);
		}
	}

	/**
	 * Same flow as commit: both lookup failures become NoTransaction, and the association is
	 * cleared in every case.
	 */
	public void rollback() throws NoTransaction {
		Control c = getCurrent();
		if (c == null) {
			throw new NoTransaction();
		}

		try {
			setOutCallIndicator(true);
			// local call if possible
			if (c instanceof ControlImpl) {
				((ControlImpl) c).get_local_terminator().rollback();
			} else {
				c.get_terminator().rollback();
			}
		} catch (Unavailable ex) {
			throw new NoTransaction();
		} catch (OBJECT_NOT_EXIST ex) {
			throw new NoTransaction();
		} finally {
			setCurrent(null);
			setOutCallIndicator(false);
		}
	}

	/**
	 * Marks the transaction rollback-only but keeps the association; only OBJECT_NOT_EXIST drops
	 * it, and Inactive is swallowed so the call returns normally.
	 */
	public void rollback_only() throws NoTransaction {
		Control c = getCurrent();
		if (c == null) {
			throw new NoTransaction();
		}

		try {
			setOutCallIndicator(true);
			// local call if possible
			if (c instanceof ControlImpl) {
				((ControlImpl) c).get_local_coordinator().rollback_only();
			} else {
				c.get_coordinator().rollback_only();
			}
		} catch (Unavailable ex) {
			throw new NoTransaction();
		} catch (OBJECT_NOT_EXIST ex) {
			setCurrent(null);
			throw new NoTransaction();
		} catch (Inactive ex) {
			// ignored
		} finally {
			setOutCallIndicator(false);
		}
	}

	/**
	 * Answers NoTransaction when there is no control or it is Unavailable; OBJECT_NOT_EXIST also
	 * drops the stale association.
	 */
	public Status get_status() {
		Control c = getCurrent();
		if (c == null) {
			return Status.StatusNoTransaction;
		}

		try {
			setOutCallIndicator(true);
			// local call if possible
			if (c instanceof ControlImpl) {
				return ((ControlImpl) c).get_local_coordinator().get_status();
			} else {
				return c.get_coordinator().get_status();
			}
		} catch (Unavailable ex) {
			return Status.StatusNoTransaction;
		} catch (OBJECT_NOT_EXIST ex) {
			setCurrent(null);
			return Status.StatusNoTransaction;
		} finally {
			setOutCallIndicator(false);
		}
	}

	/**
	 * Mirrors get_status, using an empty name where get_status would report NoTransaction.
	 */
	public String get_transaction_name() {
		Control c = getCurrent();
		if (c == null) {
			return "";
		}

		try {
			setOutCallIndicator(true);
			// local call if possible
			if (c instanceof ControlImpl) {
				return ((ControlImpl) c).get_local_coordinator()
						.get_transaction_name();
			} else {
				return c.get_coordinator().get_transaction_name();
			}
		} catch (Unavailable ex) {
			return "";
		} catch (OBJECT_NOT_EXIST ex) {
			setCurrent(null);
			return "";
		} finally {
			setOutCallIndicator(false);
		}
	}

	/**
	 * Non-positive values select the default: set_timeout(0) stores DEFAULT_TIMEOUT, which is 600
	 * unless changed. Clearing threadIsNew makes get_timeout read this stored value.
	 */
	public void set_timeout(int seconds) {
		ThreadContext tctx = contexts.get();
		if (seconds <= 0) {
			tctx.timeout = DEFAULT_TIMEOUT;
		} else {
			tctx.timeout = seconds;
		}
		ThreadPoolHelper.threadIsNew.set(Boolean.FALSE);
	}

	public static void setDefaultTimeout(int seconds) {
		DEFAULT_TIMEOUT = seconds;
	}

	/**
	 * While threadIsNew is true for this thread, the stored per-thread value is ignored and the
	 * static default is returned.
	 */
	public int get_timeout() {
		if (ThreadPoolHelper.threadIsNew.get()) {
			return DEFAULT_TIMEOUT;
		} else {
			ThreadContext tctx = contexts.get();
			return tctx.timeout;
		}
	}

	public Control get_control() {
		return getCurrent();
	}

	/**
	 * suspend clears the association and returns the old control; resume stores which as is, and
	 * neither touches the stack.
	 */
	public Control suspend() {
		Control control = getCurrent();
		setCurrent(null);
		return control;
	}

	public void resume(Control which) throws InvalidControl {
		setCurrent(which);
	}

	//
	// Thread association helpers
	//

	Control getCurrent() {
		ThreadContext tctx = contexts.get();
		return tctx.current;
	}

	public void setCurrent(Control control) {
		ThreadContext tctx = contexts.get();
		tctx.current = control;
	}

	/**
	 * The displaced control, which may be null, is saved so popCurrent can restore it.
	 */
	void pushCurrent(Control control) {
		ThreadContext tctx = contexts.get();
		tctx.stack.push(tctx.current);
		tctx.current = control;
	}

	/**
	 * Restores the most recently pushed control; Stack.pop throws EmptyStackException when nothing
	 * was pushed.
	 */
	Control popCurrent() {
		ThreadContext tctx = contexts.get();
		Control control = tctx.stack.pop();
		tctx.current = control;
		return control;
	}

	//
	// OutCallIndicator
	//

	void setOutCallIndicator(boolean value) {
		// An InvalidSlot trips only an assertion; with assertions off it is ignored.
		try {
			Any any = value ? TRUE_ANY : FALSE_ANY;
			piCurrent().set_slot(slotId, any);
		} catch (InvalidSlot ex) {
			assert false;
		}
	}

	/**
	 * A local factory is searched first by the xid derived from the context's otid; when that
	 * finds nothing, or the factory is not local, the factory recreates a control from the
	 * context.
	 */
	Control getControl(PropagationContext pctx) {
		Control result = null;
		if (pctx == null) {
			return null;
		}
		if (_factory instanceof TransactionFactoryImpl) { // local lookup if
															// possible
			XID xid = XID.importOtid(pctx.current.otid);
			result = ((TransactionFactoryImpl) _factory).getControl(xid);
		}
		if (result == null) {
			result = factory().recreate(pctx);
		}
		return result;
	}

	public ORB orb() {
		return orb;
	}

	public void orb(ORB orb) {
		this.orb = orb;
	}

	/**
	 * Get the TransactionFactory for this deployment.
	 * 
	 * @return The TransactionFactory for this deployment.
	 */
	public TransactionFactory factory() {
		// Resolved from the ORB's "TransactionService" initial reference on the first call and
		// cached; any failure becomes INTERNAL.
		if (_factory == null) {
			try {
				_factory = TransactionFactoryHelper.narrow(orb
						.resolve_initial_references("TransactionService"));
			} catch (Exception ex) {
				throw new INTERNAL("Unable to resolve TransactionService");
			}
		}
		return _factory;
	}

	public void factory(TransactionFactory factory) {
		_factory = factory;
	}

	private org.omg.PortableInterceptor.Current piCurrent() {
		// Resolved from the "PICurrent" initial reference on first use and cached; failure becomes
		// INTERNAL.
		if (_piCurrent == null) {
			try {
				_piCurrent = CurrentHelper.narrow(orb
						.resolve_initial_references("PICurrent"));
			} catch (Exception ex) {
				throw new INTERNAL("Unable to resolve PICurrent");
			}
		}
		return _piCurrent;
	}
}
