/*
 * Creates and recreates ControlImpl objects on the POA given to the constructor. The public create
 * and recreate return CORBA references through control.thisObject, while the package-private
 * variants return the ControlImpl itself to in-process callers. Both recreate paths first look for
 * a control already registered for the xid in RecoveryManager and build a new one only when none
 * exists, so importing the same transaction twice yields the same control. Registration and lookup
 * are delegated to RecoveryManager's static methods.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.TransactionFactoryPOATie;
import org.omg.PortableServer.POA;

public class TransactionFactoryImpl extends LocalObject implements
        TransactionFactory {
    private POA poa;
    private TransactionFactory thisRef;

    public TransactionFactoryImpl(POA poa) {
        this.poa = poa;
    }

    public Control create(int timeout) {
        ControlImpl control = local_create(timeout);
        return control.thisObject();
    }

    public Control recreate(PropagationContext pctx) {
        ControlImpl control = local_recreate(pctx);
        return control.thisObject();
    }

    ControlImpl local_create(int timeout) {
        return new ControlImpl(poa, timeout);
    }

    ControlImpl local_recreate(PropagationContext pctx) {
        // The xid comes from the otid of the context's current transaction.
        XID xid = XID.importOtid(pctx.current.otid);
        ControlImpl existing_control = getControl(xid);
        if (existing_control != null) {
            return existing_control;
        } else {
            return new ControlImpl(poa, pctx);
        }
    }

    /**
     * XA import path: keyed by the imported xid, with the caller's timeout used only when a new
     * control is built.
     */
    ControlImpl recreate(XID xid, int timeout) {
        ControlImpl existing_control = getControl(xid);
        if (existing_control != null) {
            return existing_control;
        } else {
            return new ControlImpl(poa, xid, timeout);
        }
    }

    /**
     * Activates a tie around this factory once and caches the reference; any failure becomes
     * INTERNAL without a cause.
     */
    public TransactionFactory thisObject() {
        if (thisRef == null) {
            try {
                TransactionFactoryPOATie tmTie = new TransactionFactoryPOATie(
                        this);
                byte[] id = poa.activate_object(tmTie);
                thisRef = TransactionFactoryHelper.narrow(poa.id_to_reference(id));
            } catch (Exception ex) {
                throw new INTERNAL();
            }
        }
        return thisRef;
    }

    /**
     * These deprecated members only delegate to RecoveryManager's static registry.
     */
    @Deprecated
    public TransactionStats stats() {
        return RecoveryManager.stats();
    }

    @Deprecated
    void addControl(XID xid, ControlImpl control) {
        RecoveryManager.addControl(xid, control);
    }

    @Deprecated
    void removeControl(XID xid) {
        RecoveryManager.removeControl(xid);
    }

    @Deprecated
    public ControlImpl getControl(XID xid) {
        return RecoveryManager.getControl(xid);
    }

}
