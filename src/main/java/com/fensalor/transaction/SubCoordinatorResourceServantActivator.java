/*
 * Servant activator for the SubCoordinatorResource POA that TransactionService creates when the
 * transaction log is enabled. It decodes each requested object id back into an XID and builds a
 * fresh servant for that transaction, so servants are recreated on demand after a restart.
 */
package com.fensalor.transaction;

import com.fensalor.transaction.ots.SubCoordinatorResourceImpl;
import com.fensalor.transaction.ots.XID;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

class SubCoordinatorResourceServantActivator extends LocalObject
    implements ServantActivator {
    public void etherealize(byte[] oid, POA adapter, Servant serv,
        boolean cleanup_in_progress, boolean remaining_activations) {
    }

    public Servant incarnate(byte[] oid, POA adapter) throws ForwardRequest {
        // The object id is treated as an exported XID, so ids on this POA must be created in the
        // form importXid expects.
        XID xid = XID.importXid(oid);
        return new SubCoordinatorResourceImpl(xid);
    }
}
