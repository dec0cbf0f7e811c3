/*
 * Represents one transaction as a CORBA Control by pairing a coordinator implementation with a
 * terminator built over it, and registers itself with RecoveryManager under its XID. The four
 * constructors cover a new top-level transaction, a transaction imported from a received
 * propagation context, one rebuilt from a known XID, and one restored from a log record. The
 * remote Terminator, Coordinator and Control references are activated on the POA on first request
 * and then cached. destroy deactivates whichever references were activated and clears the
 * implementation fields, after which the getters throw Unavailable.
 */
package com.fensalor.transaction.ots;

import com.fensalor.transaction.TransactionService;

import java.util.List;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlHelper;
import org.omg.CosTransactions.ControlPOATie;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorHelper;
import org.omg.CosTransactions.CoordinatorPOATie;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourcePOATie;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorHelper;
import org.omg.CosTransactions.TerminatorPOATie;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.Unavailable;
import org.omg.PortableServer.POA;

public class ControlImpl extends org.omg.CORBA.LocalObject implements Control {
    private POA                 poa;
    /**
     * POA holding the subordinate Resource servant; it is set only by the propagation-context
     * constructor, together with subcoordRes.
     */
    private POA                 poa_RES;
    private XID                 xid;
    /**
     * Wall-clock milliseconds taken when this object was built; the log-record constructor leaves
     * it and timeout at zero.
     */
    private long                startTime;
    private int                 timeout;
    /**
     * Built once by get_txcontext and cleared by destroy.
     */
    private PropagationContext  pctx;

    // terminator
    private TerminatorImpl      termImpl;
    /**
     * Remote reference created on the first get_terminator call; it is null before that and after
     * destroy.
     */
    private Terminator          term;
    // coordinator
    private CoordinatorImpl     coordImpl;
    private Coordinator         coord;
    // subcoordinator
    private Resource            subcoordRes;

    /**
     * Remote Control reference for this object, created on the first thisObject call.
     */
    private Control             thisRef;

    /**
     * Starts a new top-level transaction with a fresh XID; a timeout of zero or less starts no
     * timer.
     */
    public ControlImpl(POA poa, int timeout) {
        this.poa = poa;
        xid = XID.create();
        startTime = System.currentTimeMillis();
        this.timeout = timeout;

        coordImpl = CoordinatorImpl.create(xid, this);
        termImpl = new TerminatorImpl(coordImpl);

        if (timeout > 0) {
            coordImpl.startTimer(timeout);
        }

        // add to RecoveryManager
        RecoveryManager.addControl(xid, this);
    }

    /**
     * Imports a transaction from a received propagation context by rebuilding a subordinate
     * coordinator for the same otid, activating it as a Resource on txResPOA and registering it
     * with the superior coordinator carried in the context.
     */
    public ControlImpl(POA poa, PropagationContext pctx) {
        this.poa = poa;

        TransactionService ts = TransactionService.getInstance();
        poa_RES = ts.getPOA("txResPOA");

        xid = XID.importOtid(pctx.current.otid);
        startTime = System.currentTimeMillis();
        // The imported timeout is recorded, but unlike the other constructors this one starts no
        // timer.
        timeout = pctx.timeout;

        SubCoordinator subcoord = SubCoordinator.recreate(xid, this);
        coordImpl = subcoord;
        termImpl = new TerminatorImpl(coordImpl);

        // Each catch branch calls destroy before throwing, so a failed import leaves no activated
        // servant and never reaches RecoveryManager.addControl.
        try {
            ResourcePOATie resTie = new ResourcePOATie(subcoord);
            poa_RES.activate_object(resTie);
            subcoordRes = subcoord.thisResourceObject();

            // The returned recovery coordinator and the resource are both logged under SU, and the
            // log-record constructor treats two or more SU entries as the sign of a subordinate
            // transaction.
            RecoveryCoordinator rc = pctx.current.coord.register_resource(subcoordRes);

            LogRecord logRecord = coordImpl.getLogRecord();
            if (logRecord != null) {
                logRecord.addObject("SU", rc);
                logRecord.addObject("SU", subcoordRes);
            }
        } catch (Inactive ex) {
            // A superior that raises Inactive is reported to the caller as INVALID_TRANSACTION
            // after cleanup.
            destroy();
            throw new org.omg.CORBA.INVALID_TRANSACTION();
        } catch (org.omg.CORBA.SystemException ex) {
            destroy();
            throw ex;
        } catch (Exception ex) {
            destroy();
            // Other checked exceptions become INTERNAL, with the original kept as the cause.
            org.omg.CORBA.INTERNAL inex = new org.omg.CORBA.INTERNAL();
            inex.initCause(ex);
            throw inex;
        }

        // add to RecoveryManager
        RecoveryManager.addControl(xid, this);
    }

    /**
     * Builds a control for a known XID around a subordinate coordinator, starting a timer only for
     * a positive timeout.
     */
    public ControlImpl(POA poa, XID xid, int timeout) {
        this.poa = poa;
        this.xid = xid;
        startTime = System.currentTimeMillis();
        this.timeout = timeout;

        coordImpl = SubCoordinator.recreate(xid, this);
        termImpl = new TerminatorImpl(coordImpl);

        if (timeout > 0) {
            coordImpl.startTimer(timeout);
        }

        // add control into RecoveryManager
        RecoveryManager.addControl(xid, this);
    }

    /**
     * Restores a control from a log record; it uses the TransactionService POA instead of one
     * passed in.
     */
    public ControlImpl(LogRecord logRecord) {
        this.poa = TransactionService.getInstance().getPOA("TransactionService");
        xid = logRecord.getXid();
        List<org.omg.CORBA.Object> suObjects = logRecord.getObjects("SU");

        // Two or more SU objects, such as the recovery coordinator and resource written by the
        // import constructor, select a subordinate coordinator; any smaller count rebuilds a
        // top-level one.
        if (suObjects.size() >= 2) {
            coordImpl = SubCoordinator.recreate(logRecord, this);
        } else {
            coordImpl = CoordinatorImpl.recreate(logRecord, this);
        }
        termImpl = new TerminatorImpl(coordImpl);

        // add control into RecoveryManager
        RecoveryManager.addControl(xid, this);
    }

    /**
     * Synchronized, so concurrent first calls activate only one tie; an activation failure is
     * reported as INTERNAL without its cause.
     */
    public synchronized Terminator get_terminator() throws Unavailable {
        if ( termImpl == null)
            throw new Unavailable();

        if ( term == null ) {
            try {
                TerminatorPOATie termTie = new TerminatorPOATie(termImpl);
                byte[] id = poa.activate_object(termTie);
                term = TerminatorHelper.narrow(poa.id_to_reference(id));
            } catch (Exception ex) {
                throw new org.omg.CORBA.INTERNAL();
            }
        }
        return term;
    }

    /**
     * Returns the local servant cast to Terminator and activates nothing on the POA; the
     * Unavailable message carries the XID.
     */
    public Terminator get_local_terminator() throws Unavailable {
        if ( termImpl == null ) {
            throw new Unavailable(xid.toString());
        }
        return (Terminator)termImpl;
    }

    public Coordinator get_coordinator() throws Unavailable {
        if ( coordImpl == null ) {
            throw new Unavailable();
        }
        // Activated on first call and cached in coord, the same way get_terminator handles term.
        if ( coord == null ) {
            try {
                CoordinatorPOATie coordTie = new CoordinatorPOATie(coordImpl);
                byte[] id = poa.activate_object(coordTie);
                coord = CoordinatorHelper.narrow(poa.id_to_reference(id));
            } catch (Exception ex) {
                throw new org.omg.CORBA.INTERNAL();
            }
        }
        return coord;
    }
    
    public Coordinator get_local_coordinator() throws Unavailable {
        if ( coordImpl == null ) {
            throw new Unavailable();
        }
        return (Coordinator)coordImpl;
    }

    /**
     * Activates this object as a Control on the first call and returns the same reference on every
     * later call.
     */
    public Control thisObject() {
        if ( thisRef == null ) {
            try {
                ControlPOATie controlTie = new ControlPOATie(this);
                byte[] id = poa.activate_object(controlTie);
                thisRef = ControlHelper.narrow(poa.id_to_reference(id));
            } catch (Exception ex) {
                throw new org.omg.CORBA.INTERNAL();
            }
        }
        return thisRef;
    }

    public XID get_xid() {
        return xid;
    }

    /**
     * Builds the propagation context of this transaction on first use and caches it.
     */
    public PropagationContext get_txcontext() {
        if ( pctx == null ) {
            pctx = new PropagationContext();
            pctx.timeout = timeout;
            pctx.current = new TransIdentity();
            pctx.current.otid = xid.otid();

            try {
                // Both calls activate the servants if needed, so the context carries POA
                // references rather than the local servants.
                pctx.current.coord = get_coordinator();
                pctx.current.term = get_terminator();
            } catch (Unavailable ex) {
                assert(false);
            }

            // No ancestors are listed, and the implementation-specific data is an empty Any
            // created from the default ORB.
            pctx.parents = new TransIdentity[0];
            pctx.implementation_specific_data = org.omg.CORBA.ORB.init().create_any();
        }
        return pctx;
    }

    /**
     * Deactivation errors are swallowed so every later step still runs; clearing termImpl and
     * coordImpl makes later getter calls throw Unavailable.
     */
    public void destroy() {
        if ( term != null ) {
            try {
                poa.deactivate_object(poa.reference_to_id(term));
            } catch (Exception ex) {
            }
            term = null;
        }
        if ( coord != null ) {
            try {
                poa.deactivate_object(poa.reference_to_id(coord));
            } catch (Exception ex) {
            }
            coord = null;
        }
        if ( subcoordRes != null ) {
            try {
                poa_RES.deactivate_object(poa_RES.reference_to_id(subcoordRes));
            } catch (Exception ex) {
            }
            subcoordRes = null;
        }
        if ( thisRef != null ) {
            try {
                poa.deactivate_object(poa.reference_to_id(thisRef));
            } catch (Exception ex) {
            }
            thisRef = null;
        }
        termImpl = null;
        coordImpl = null;
        pctx = null;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getStartTime() {
        return startTime;
    }

}
