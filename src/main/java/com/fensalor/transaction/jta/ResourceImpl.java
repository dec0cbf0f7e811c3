/*
 * Adapts one XA branch, an XAResource plus the Xid it works on, to the OTS Resource interface so a
 * coordinator can drive it through two-phase commit. Each callback forwards to the matching
 * XAResource call and turns XAException error codes into OTS heuristic exceptions, a rollback
 * vote, or CORBA TRANSACTION_ROLLEDBACK and INTERNAL exceptions. thisObject activates a POA tie
 * servant for remote coordinators on first use and caches its reference. destroy deactivates that
 * servant; it is called once the branch reaches its end: after commit, one-phase commit, forget
 * and rollback, and after any prepare vote other than commit.
 */
package com.fensalor.transaction.jta;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;
import org.omg.CosTransactions.ResourcePOATie;
import org.omg.CosTransactions.Vote;
import org.omg.PortableServer.POA;

public class ResourceImpl extends LocalObject implements Resource
{
	/**
	 * Branch identifier passed to every XAResource call; fixed at construction.
	 */
	private Xid xid;
	/**
	 * Set only by the thisObject call that activates the servant; destroy uses it to deactivate.
	 */
	private POA poa;
	private XAResource xares;
	/**
	 * Non-null from a successful activation until a successful deactivation, so it also serves as
	 * the activated flag for thisObject and destroy.
	 */
	private org.omg.CosTransactions.Resource thisRef;

	public ResourceImpl(Xid xid, XAResource xares) {
	    this.xid = xid;
	    this.xares = xares;
    }

    public Xid getXid() {
	    return xid;
    }

    // Resource interface:

    public void commit()
	                   throws NotPrepared,
			                  HeuristicRollback,
			                  HeuristicMixed,
			                  HeuristicHazard {
		// Two-phase commit (onePhase false), so the branch is expected to have voted in prepare;
		// the servant is deactivated in finally whatever the outcome.
		try {
	        xares.commit(xid, false);
        } catch (XAException ex) {
	        // On commit, XAER_PROTO means the branch was not prepared, which OTS reports as
	        // NotPrepared.
	        if (ex.errorCode == XAException.XAER_PROTO) {
		        NotPrepared	np = new NotPrepared();
		        np.initCause(ex);
		        throw np;
	        }

	        // Heuristic codes map one to one onto the OTS heuristic exceptions that commit
	        // declares.
	        if (ex.errorCode == XAException.XA_HEURRB)
		        throw new HeuristicRollback();
	        if (ex.errorCode == XAException.XA_HEURMIX)
		        throw new HeuristicMixed();
	        if (ex.errorCode == XAException.XA_HEURHAZ)
		        throw new HeuristicHazard();

	        // Any code in the XA rollback range, XA_RBBASE to XA_RBEND inclusive, means the branch
	        // rolled back instead; it becomes the CORBA TRANSACTION_ROLLEDBACK system exception.
	        if (ex.errorCode >= XAException.XA_RBBASE &&
	            ex.errorCode <= XAException.XA_RBEND) {
		        throw new TRANSACTION_ROLLEDBACK();
	        }

	        // Any other XA code leaves the outcome unknown, hence COMPLETED_MAYBE with the
	        // XAException kept as cause.
	        INTERNAL	iex = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
	        iex.initCause(ex);
	        throw iex;
        } catch (Exception ex) {
	        // Catches only non-XA exceptions thrown by xares.commit itself, such as runtime
	        // exceptions; exceptions thrown from the catch block above are not caught here.
	        throw new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
        } finally {
	        destroy();
        }
    }

    public void commit_one_phase() throws HeuristicHazard {
		// onePhase is true: the resource decides the outcome alone, with no prior prepare.
		try {
	        xares.commit(xid, true);
        } catch (XAException ex) {
	        // commit_one_phase declares only HeuristicHazard, so rollback, mixed and hazard
	        // heuristics all collapse into it.
	        if (ex.errorCode == XAException.XA_HEURRB)
		        throw new HeuristicHazard();
	        if (ex.errorCode == XAException.XA_HEURMIX)
		        throw new HeuristicHazard();
	        if (ex.errorCode == XAException.XA_HEURHAZ)
		        throw new HeuristicHazard();

	        if (ex.errorCode >= XAException.XA_RBBASE &&
	            ex.errorCode <= XAException.XA_RBEND) {
		        throw new TRANSACTION_ROLLEDBACK();
	        }

	        INTERNAL internal = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
	        internal.initCause(ex);
	        throw internal;
        } catch (Exception ex) {
	        INTERNAL internal = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
	        internal.initCause(ex);
	        throw internal;
        } finally {
	        destroy();
        }
    }

    public void forget() {
		// Any XAException from forget is ignored; the servant is deactivated regardless.
		try {
	        xares.forget(xid);
        } catch (XAException ex) {
        } finally {
	        destroy();
        }
    }

    public org.omg.CosTransactions.Vote prepare()
                           throws HeuristicMixed,
			                      HeuristicHazard {
		try {
	        int	rc = xares.prepare(xid);
	        // A commit vote keeps the servant active because the coordinator still has to call
	        // commit or rollback on it, and those deactivate it.
	        if (rc == XAResource.XA_OK)
		        return Vote.VoteCommit;
	        // A read-only result or any other non-OK return ends this branch's part here, so the
	        // servant is deactivated now.
	        if (rc == XAResource.XA_RDONLY) {
		        destroy();
		        return Vote.VoteReadOnly;
	        } else {
		        destroy();
		        return Vote.VoteRollback;
	        }

        } catch (XAException ex) {
	        // Heuristic outcomes are thrown without deactivating; any other XAException is treated
	        // as a rollback vote.
	        if (ex.errorCode == XAException.XA_HEURMIX)
		        throw new HeuristicMixed();
	        if (ex.errorCode == XAException.XA_HEURHAZ)
		        throw new HeuristicHazard();

	        destroy();
	        return Vote.VoteRollback;
        }
    }

    public void rollback()
                    throws HeuristicCommit,
		                   HeuristicMixed,
		                   HeuristicHazard {
	    try {
	        xares.rollback(xid);
         }
        catch (XAException ex) {
	        // Unlike commit, codes in the XA_RB range get no special case here and fall through to
	        // INTERNAL.
	        if (ex.errorCode == XAException.XA_HEURCOM)
		        throw new HeuristicCommit();
	        if (ex.errorCode == XAException.XA_HEURMIX)
		        throw new HeuristicMixed();
	        if (ex.errorCode == XAException.XA_HEURHAZ)
		        throw new HeuristicHazard();

	        INTERNAL	internal = new INTERNAL(0, CompletionStatus.COMPLETED_MAYBE);
	        internal.initCause(ex);
	        throw internal;
        }
        finally {
	        destroy();
        }
    }

    // Helper methods:

    public org.omg.CosTransactions.Resource thisObject(POA poa) {
	    // Activates only on the first call; later calls return the cached reference and ignore
	    // their poa argument. A failure to activate or narrow becomes INTERNAL with no cause
	    // attached.
	    if (thisRef == null) {
		    this.poa = poa;
		    try {
			    ResourcePOATie	tie = new ResourcePOATie(this);
			    byte[]	id = poa.activate_object(tie);
			    thisRef = ResourceHelper.narrow(poa.id_to_reference(id));
		    } catch (Exception ex) {
			    throw new INTERNAL();
		    }
	    }
	    return thisRef;
    }

    /**
     * Does nothing if the servant was never activated. Deactivation errors are swallowed, and
     * thisRef then stays set so a later destroy tries again.
     */
    void destroy() {
	    if (thisRef != null) {
		    try {
			    poa.deactivate_object(poa.reference_to_id(thisRef));
			    thisRef = null;
		    } catch (Exception ex) {
		    }
	    }
    }
}
