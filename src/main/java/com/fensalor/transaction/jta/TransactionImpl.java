/*
 * Implements a JTA transaction on top of an OTS Control. It forwards commit, rollback, rollback
 * marking and status queries to the control's terminator or coordinator, and translates CORBA and
 * OTS exceptions into JTA ones. Enlisted XA resources and synchronizations are kept in a Registry
 * borrowed from a shared pool. Each resource gets a branch id, and each new branch is wrapped in a
 * ResourceImpl and registered with the coordinator. The object is itself an OTS Synchronization:
 * registerWithOTS hooks it into the coordinator, before_completion runs the JTA synchronizations
 * and ends open branches, and after_completion runs them again, unregisters from the manager and
 * tears the object down. Enlistment, registration and the completion callbacks are synchronized on
 * the instance.
 */
package com.fensalor.transaction.jta;

import com.fensalor.logging.Logger;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.ControlImpl;
import com.fensalor.transaction.ots.XID;
import com.fensalor.util.Pool;
import com.fensalor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationHelper;
import org.omg.CosTransactions.SynchronizationPOATie;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;

/**
 * An implementation of <code>{@link Transaction}</code> interface.
 *
 */
public class TransactionImpl extends LocalObject
		implements Transaction, Synchronization {
	// Status flags of a Resource
	private static final int NOT_STARTED = 0;
	/**
	 * Per-resource state machine: start moves NOT_STARTED to STARTED, end with TMSUSPEND moves
	 * STARTED to SUSPENDED, end with TMSUCCESS returns to NOT_STARTED, and TMFAIL or any
	 * XAException during start or end leads to FAILED.
	 */
	private static final int STARTED = 1;
	private static final int SUSPENDED = 2;
	private static final int FAILED = 3;
	// Transaction identifier
	private XID xid;
    // OTS control
    private Control control;
	// Transaction manager
	private TransactionManagerImpl tm;
	/**
	 * Thread that constructed the transaction; after_completion removes the transaction from the
	 * manager only when it runs on this thread.
	 */
	private Thread oriThread;
	// Resources & synchronization objects retriered in this transaction
	private Registry reg;
	// CORBA object reference to this synchronization object
	private org.omg.CosTransactions.Synchronization syncRef;

	/**
	 * Per-resource bookkeeping: the XA branch the resource works on and its position in the state
	 * machine above.
	 */
	static private class ResourceInfo
	{
		public int state;
		public XID branch;
	}
	// Register of xa resources
	static private class Registry
	{
		/**
		 * Keyed by object identity, so two resource objects that are equal() are still tracked
		 * separately.
		 */
		Map<XAResource, ResourceInfo> resources = new IdentityHashMap<XAResource, ResourceInfo>();
		/**
		 * Maps each branch to the resource that first registered it with the coordinator;
		 * createBranchID searches it with isSameRM so resources of the same resource manager share
		 * one branch.
		 */
		Map<XID, XAResource> branches = Utils.newMap();
		List<javax.transaction.Synchronization> syncs = Utils.newList();
		List<javax.transaction.Synchronization> interposedSyncs = Utils.newList();
		/**
		 * Arbitrary key/value data attached to the transaction; cleared when the registry goes
		 * back to the pool.
		 */
		Map<Object, Object> userResources = Utils.newMap();
	}
	// Pool of resource registry binded to an OTS transaction
	private static Pool<Registry> pool = new Pool<Registry>(100);
	private static Logger log = Logger.getLogger("Transaction");

	// Constructor:
    public TransactionImpl(XID xid, Control control, TransactionManagerImpl tm)
    {
        this.xid = xid;
        this.control = control;
        this.tm = tm;
	    this.oriThread = Thread.currentThread();
	    // Reuses a pooled registry when the pool hands one out; a null result leads to a fresh
	    // Registry.
	    reg = pool.get();
	    if (reg == null)
	        reg = new Registry();
    }
    
    public Control getControl()
    {
        return control;
    }

	// Transaction interface:

    public void commit()
            throws RollbackException,
                   HeuristicMixedException,
                   HeuristicRollbackException,
                   SecurityException,
                   IllegalStateException,
                   SystemException
    {
        try
        {
            // Uses the in-process terminator for a ControlImpl and the CORBA terminator otherwise;
            // commit(true) asks for heuristic outcomes to be reported.
            if (control instanceof ControlImpl)
                ((ControlImpl) control).get_local_terminator().commit(true);
            else
                control.get_terminator().commit(true);;

        }
        catch (Unavailable ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (TRANSACTION_ROLLEDBACK ex)
        {
            RollbackException ex2 = new RollbackException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (INVALID_TRANSACTION ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (OBJECT_NOT_EXIST ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (HeuristicMixed ex)
        {
            HeuristicMixedException ex2 = new HeuristicMixedException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (HeuristicHazard ex)
        {
            // JTA has no hazard exception, so HeuristicHazard is also reported as
            // HeuristicMixedException.
            HeuristicMixedException ex2 = new HeuristicMixedException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (NO_PERMISSION ex)
        {
            SecurityException ex2 = new SecurityException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (org.omg.CORBA.SystemException ex)
        {
            // The specific CORBA exceptions caught above are subclasses of
            // org.omg.CORBA.SystemException, so their catch blocks must stay ahead of this general
            // one.
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void rollback() throws IllegalStateException, SystemException
    {
        try
        {
            // Same choice of local or remote terminator and same exception mapping as commit,
            // without the rolled-back and heuristic cases.
            if (control instanceof ControlImpl)
                ((ControlImpl) control).get_local_terminator().rollback();
            else
                control.get_terminator().rollback();
        }
        catch (Unavailable ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (INVALID_TRANSACTION ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (OBJECT_NOT_EXIST ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (org.omg.CORBA.SystemException ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException
    {
        try
        {
            // Only marks the transaction; the outcome is decided at completion. Inactive means it
            // is already completing or completed and is reported as IllegalStateException.
            if (control instanceof ControlImpl)
                ((ControlImpl) control).get_local_coordinator().rollback_only();
            else
                control.get_coordinator().rollback_only();
        }
        catch (Unavailable ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (Inactive ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (OBJECT_NOT_EXIST ex)
        {
            IllegalStateException ex2 = new IllegalStateException();
            ex2.initCause(ex);
            throw ex2;
        }
        catch (org.omg.CORBA.SystemException ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

    public int getStatus() throws SystemException
    {
        Status status;
        try
        {
            // A null control fails this instanceof test and reaches the null check below, so a
            // transaction torn down by destroy reports STATUS_NO_TRANSACTION.
            if (control instanceof ControlImpl)
                status = ((ControlImpl) control).get_local_coordinator().get_status();
            else
            {
            	if (control == null)
            		return javax.transaction.Status.STATUS_NO_TRANSACTION;
                status = control.get_coordinator().get_status();
            }

            return TransactionManagerImpl.mapStatus(status);
        }
        catch (INVALID_TRANSACTION ex)
        {
            // A transaction the coordinator no longer knows, or cannot reach, is reported as
            // absent rather than as an error.
            return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }
        catch (OBJECT_NOT_EXIST ex)
        {
            return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }
        catch (Unavailable ex)
        {
            return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }
        catch (org.omg.CORBA.SystemException ex)
        {
            SystemException ex2 = new SystemException();
            ex2.initCause(ex);
            throw ex2;
        }
    }

	/**
	 * Enlists an XA resource.
	 */
	public synchronized boolean enlistResource(XAResource res) throws RollbackException,
			IllegalStateException, SystemException
	{
        assert res != null;

		// Enlisting is allowed only while active or marked for rollback.
		int status = getStatus();
		if (status != javax.transaction.Status.STATUS_ACTIVE && status != javax.transaction.Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException("Transaction Status: "+status);

		ResourceInfo ri = reg.resources.get(res);
		if (ri == null)
		{
			// A resource not yet enlisted is refused under rollback-only before it gets a branch
			// or any registration.
			if (status == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
				throw new RollbackException();

			ri = new ResourceInfo();
			ri.state = NOT_STARTED;
			ri.branch = createBranchID(xid, res);
			reg.resources.put(res, ri);
		}
		// Register transactionImpl with TM
		tm.retainTransaction(xid, this);

		try
		{
			// A branch with no owner must first be registered with the coordinator as a
			// ResourceImpl and then started fresh. Example: resource A gets new branch B and
			// starts with TMNOFLAGS; a second resource for which isSameRM with A is true receives
			// B from createBranchID, finds it owned and starts with TMJOIN.
			if (reg.branches.get(ri.branch) == null)
			{
				ResourceImpl ots_res = new ResourceImpl(ri.branch, res);
				try
				{
			        // A local coordinator takes the ResourceImpl directly; a remote one needs a
			        // CORBA reference activated on the manager's POA.
			        if (control instanceof ControlImpl)
			        {
			            Coordinator coord = ((ControlImpl) control).get_local_coordinator();
				        coord.register_resource(ots_res);
			        }
			        else
			        {
                        Coordinator coord = control.get_coordinator();
			            coord.register_resource(ots_res.thisObject(tm.poa()));
			        }
				}
				catch (Exception ex)
				{
					// Deactivates the servant if one was activated, and the branch is not
					// recorded, so a failed registration can be retried by a later enlist.
					ots_res.destroy();
					SystemException ex2 = new SystemException();
					ex2.initCause(ex);
					throw ex2;
				}
				// The branch is recorded before start, so if start throws, the branch stays owned
				// and the resource is marked FAILED.
				reg.branches.put(ri.branch, res);
				res.start(ri.branch, XAResource.TMNOFLAGS);
				ri.state = STARTED;
			}
			else
			{
				// An owned branch is joined or resumed; a resource that is STARTED or FAILED
				// cannot be enlisted again.
				switch (ri.state)
				{
				case NOT_STARTED:
					res.start(ri.branch, XAResource.TMJOIN);
					ri.state = STARTED;
					break;
				case SUSPENDED:
					res.start(ri.branch, XAResource.TMRESUME);
					ri.state = STARTED;
					break;
				default:
					throw new IllegalStateException();
				}
			}
		}
		catch (XAException ex)
		{
			ri.state = FAILED;
			SystemException ex2 = new SystemException();
			ex2.initCause(ex);
			throw ex2;
		}

		// A resource already known is still started under rollback-only, and the caller is then
		// told the transaction will roll back.
		if (status == javax.transaction.Status.STATUS_MARKED_ROLLBACK)
			throw new RollbackException();
		return true;
	}

	/**
	 * Delists an XA resource.
	 */
	public synchronized boolean delistResource(XAResource res, int flags) throws IllegalStateException, SystemException
	{
		// Only resources enlisted earlier can be delisted.
		ResourceInfo ri = reg.resources.get(res);
		if (ri == null)
		{
			throw new IllegalStateException();
		}

		try
		{
			switch (ri.state)
			{
			case NOT_STARTED:
			case FAILED:
				throw new IllegalStateException();
			case STARTED:
				// Flags are tested bit by bit: TMSUCCESS first, then TMSUSPEND, and anything else
				// ends with TMFAIL; for example flags 0 ends the branch as failed.
				if ((flags & XAResource.TMSUCCESS) != 0)
				{
					res.end(ri.branch, XAResource.TMSUCCESS);
					ri.state = NOT_STARTED;
				}
				else if ((flags & XAResource.TMSUSPEND) != 0)
				{
					res.end(ri.branch, XAResource.TMSUSPEND);
					ri.state = SUSPENDED;
				}
				else
				{
					res.end(ri.branch, XAResource.TMFAIL);
					ri.state = FAILED;
				}
				break;
			case SUSPENDED:
				if ((flags & XAResource.TMSUCCESS) != 0)
				{
					res.end(ri.branch, XAResource.TMSUCCESS);
					ri.state = NOT_STARTED;
				}
				else if ((flags & XAResource.TMSUSPEND) != 0)
				{
					// A suspended branch cannot be suspended again.
					throw new IllegalStateException();
				}
				else
				{
					res.end(ri.branch, XAResource.TMFAIL);
					ri.state = FAILED;
				}
				break;
			default:
				break;
			}
		}
		catch (XAException ex)
		{
			ri.state = FAILED;
			SystemException ex2 = new SystemException();
			ex2.initCause(ex);
			throw ex2;
		}

		// Rollback-only is set only when the caller's flags contain the TMFAIL bit, whichever end
		// call was made above; flags TMSUCCESS|TMFAIL end successfully yet still mark the
		// transaction.
		if ((flags & XAResource.TMFAIL) != 0)
			setRollbackOnly();

		return true;
	}

	private XID createBranchID(XID gtid, XAResource res) throws SystemException
	{
		try
		{
			// Reuses the branch of any registered resource that belongs to the same resource
			// manager, so that manager works on a single branch for this transaction.
			Iterator it = reg.branches.entrySet().iterator();
			Map.Entry<XID, XAResource> e;
			while (it.hasNext())
			{
				e = (Map.Entry) it.next();
				if (res.isSameRM(e.getValue()))
					return e.getKey();
			}
		}
		catch (XAException ex)
		{
			SystemException ex2 = new SystemException();
			ex2.initCause(ex);
			throw ex2;
		}

        // Otherwise a new branch is derived from the global id, prefixed with this transaction
        // server's id encoded in UTF-8.
        TransactionService ts = TransactionService.getInstance();
        String txServerID = ts.getTxServerID();
		byte[] prefix = new byte[0];
		try
		{
			prefix = txServerID.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException ex)
		{
            ;
		}

		return XID.createBranch(gtid, prefix);
	}

	/**
	 * Sychronization manipulation:
	 */
	public synchronized void registerSynchronization(
			javax.transaction.Synchronization sync)
			throws RollbackException, IllegalStateException, SystemException
	{
		// Only an active transaction accepts synchronizations; statuses headed for or at rollback
		// raise RollbackException, all others IllegalStateException.
		switch (getStatus())
		{
		case javax.transaction.Status.STATUS_ACTIVE:
			tm.retainTransaction(xid, this);
			reg.syncs.add(sync);
			break;
		case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
		case javax.transaction.Status.STATUS_ROLLEDBACK:
		case javax.transaction.Status.STATUS_ROLLING_BACK:
			throw new RollbackException();
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Internal use only. Interposed synchronization objects get
	 * beforeCompletion after the normal synchronization objects and
	 * afterCompletion before them.
	 */
	synchronized void registerInterposedSynchronization(
			javax.transaction.Synchronization sync)
			throws IllegalStateException, SystemException
	{
		// Unlike registerSynchronization, any non-active status, rollback included, yields
		// IllegalStateException.
		if (getStatus() == javax.transaction.Status.STATUS_ACTIVE)
		{
			tm.retainTransaction(xid, this);
			reg.interposedSyncs.add(sync);
		}
		else
		{
			throw new IllegalStateException("No transaction is active");
		}
	}

	synchronized void putUserResource(Object key, Object value) throws SystemException
	{
		tm.retainTransaction(xid, this);
		reg.userResources.put(key, value);
	}

	synchronized Object getUserResource(Object key)
	{
		// Reading does not register the transaction with the manager, unlike putUserResource.
		return reg.userResources.get(key);
	}

	/**
	 * Synchronization interface:
	 */
	public synchronized void before_completion()
	{
		// The loops run over copies, so a synchronization that registers another one during its
		// callback does not disturb them.
		List<javax.transaction.Synchronization> syncs =
			new ArrayList<javax.transaction.Synchronization>(reg.syncs);
		List<javax.transaction.Synchronization> interposedSyncs =
			new ArrayList<javax.transaction.Synchronization>(reg.interposedSyncs);
		Map<XAResource, ResourceInfo> resources = reg.resources;

		// Calls registered synchronization objects before real completion happens,
		// with this transaction temporarily resumed on the current thread.
		if (syncs.size() > 0 || interposedSyncs.size() > 0)
		{
			Control original = null;
			boolean mustResume = true;
			try
			{
				// Makes this transaction current on the calling thread for the callbacks. If
				// resume fails with InvalidControl, the previous context is not restored
				// afterwards.
				original = tm.current().suspend();
				tm.current().resume(control);
			}
			catch (InvalidControl ex)
			{
				mustResume = false;
			}

			// Normal synchronizations run before interposed ones, matching the order documented on
			// registerInterposedSynchronization.
			callBeforeCompletion(syncs);
			callBeforeCompletion(interposedSyncs);

			if (mustResume)
			{
				try
				{
					tm.current().resume(original);
				}
				catch (Exception ex)
				{
					assert false;
				}
			}
		}

		// Ends all associated XAResource objects.
		for (XAResource res : resources.keySet())
		{
			ResourceInfo ri = resources.get(res);
			// Branches still started or suspended are ended with TMSUCCESS; a failure is only
			// logged, and the state then stays as it was.
			if (ri.state == STARTED || ri.state == SUSPENDED)
			{
				try
				{
					res.end(ri.branch, XAResource.TMSUCCESS);
					ri.state = NOT_STARTED;
				}
				catch (XAException ex)
				{
					log.error("exception thrown by a registered XAResource.", ex);
				}
			}
		}
	}

	public synchronized void after_completion(Status status)
	{
		List<javax.transaction.Synchronization> syncs =
			new ArrayList<javax.transaction.Synchronization>(reg.syncs);
		List<javax.transaction.Synchronization> interposedSyncs =
			new ArrayList<javax.transaction.Synchronization>(reg.interposedSyncs);
		// Converts the OTS status once and passes the same JTA value to every callback.
		int st = TransactionManagerImpl.mapStatus(status);

		// Call registered synchronization objects after real completion happened.
		callAfterCompletion(interposedSyncs, st);
		// Normal synchronizations follow the interposed ones, the reverse of the before_completion
		// order.
		callAfterCompletion(syncs, st);

		if (Thread.currentThread() == oriThread)
		    tm.removeTransaction(xid);

		// Releases the synchronization servant and the registry; afterwards control, tm and reg
		// are null.
		destroy();
	}

	private void callBeforeCompletion(List<javax.transaction.Synchronization> syncs)
	{
		for (int i = 0; i < syncs.size(); i++)
		{
			try
			{
				syncs.get(i).beforeCompletion();
			}
			catch (Throwable ex)
			{
				// A failing synchronization does not stop the others; it forces rollback-only, and
				// any failure to set that is ignored.
				log.error("unchecked exception thrown by a registered Synchronization object, transaction is aborted", ex);
				try {
					setRollbackOnly();
				}
				catch (Throwable x2) {
				}
			}
		}
	}

	private void callAfterCompletion(List<javax.transaction.Synchronization> syncs, int status)
	{
		for (int i = 0; i < syncs.size(); i++)
		{
			try
			{
				syncs.get(i).afterCompletion(status);
			}
			catch (Throwable ex)
			{
				// The outcome is already fixed, so failures are only logged as warnings and the
				// loop continues.
				log.warning("unchecked exception thrown by a registered Synchronization object.", ex);
			}
		}
	}

	int getTimeout()
	{
		// Returns the control's own timeout when it is local, otherwise the manager's configured
		// value.
		if (control instanceof ControlImpl)
		{
		    return ((ControlImpl) control).getTimeout();
		}
		else
		    return tm.getTransactionTimeout();
	}

    /**
     * Returns remains of timeout in seconds.
     */
    public int getTimeoutRemains()
    {
        // For a control that is not a ControlImpl, the manager's full configured timeout is
        // returned, not a remaining time.
        if (control instanceof ControlImpl)
        {
            ControlImpl crlImpl = (ControlImpl) control;
            int timeout = crlImpl.getTimeout();
            // A non-positive timeout means none is set and is reported as -1.
            if (timeout <= 0)
                return -1;

            // Elapsed time is truncated to whole seconds and the result clamped at 0; for example,
            // a 30 s timeout started 12.7 s ago gives 30 - 12 = 18.
            int remains = timeout - (int) ((System.currentTimeMillis() - crlImpl.getStartTime()) / 1000);
            if (remains <= 0)
                return 0;
            else
                return remains;
        }
        else
            return tm.getTransactionTimeout();
    }

	/**
	 * Registers this transaction with underlying OTS,
	 * Helper methods:
	 */
	void registerWithOTS() throws SystemException
	{
		try
		{
            // Registers this object for the completion callbacks; the local coordinator takes it
            // directly, a remote one needs its CORBA reference.
            if (control instanceof ControlImpl)
            {
                Coordinator coord = ((ControlImpl) control).get_local_coordinator();
                coord.register_synchronization(this);
            }
            else
            {
                Coordinator coord = control.get_coordinator();;
                coord.register_synchronization(syncRef());
            }
		}
		catch (Exception ex)
		{
			// On failure the object is torn down, its registry pooled and its control cleared,
			// before the error reaches the caller.
			destroy();
			SystemException ex2 = new SystemException();
			ex2.initCause(ex);
			throw ex2;
		}
	}

	private org.omg.CosTransactions.Synchronization syncRef()
		throws Exception
	{
		// Activates the tie on the manager's POA once and caches the reference until destroy.
		if (syncRef == null)
		{
			POA poa = tm.poa();
			SynchronizationPOATie syncTie = new SynchronizationPOATie(this);
			syncRef = SynchronizationHelper.narrow(poa.id_to_reference(poa.activate_object(syncTie)));
		}
		return syncRef;
	}

	private void destroy()
	{
		if (syncRef != null)
		{
			try
			{
				POA poa = tm.poa();
				poa.deactivate_object(poa.reference_to_id(syncRef));
			}
			catch (Exception ex)
			{
				log.error("error destroy transaction object", ex);
			}
			finally
			{
				// Cleared even when deactivation failed, so later destroy calls do not retry it.
				syncRef = null;
			}
		}

		// Only small registries go back to the pool: with 60 resources and 50 synchronizations the
		// sum is 110, not below 100, so that registry is dropped. Each collection is cleared first
		// so the next transaction starts empty.
		if (reg.resources.size() + reg.syncs.size() + reg.interposedSyncs.size() < 100)
		{
			reg.resources.clear();
			reg.branches.clear();
			reg.syncs.clear();
			reg.interposedSyncs.clear();
			reg.userResources.clear();
			pool.put(reg);
		}
		// Once these are null, getStatus reports STATUS_NO_TRANSACTION.
		control = null;
		tm = null;
	    reg = null;
	}

	public int hashCode()
	{
		// Equality and hash code both derive from the xid, so two instances for the same
		// transaction id act as the same map key.
		return xid.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj instanceof TransactionImpl)
			return xid.equals(((TransactionImpl) obj).xid);
		return false;
	}

	public String toString()
	{
		return "Transaction[" + xid + "]";
	}
}
