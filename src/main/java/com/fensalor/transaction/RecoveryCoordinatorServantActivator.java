/*
 * Servant activator for the RecoveryCoordinator POA that TransactionService creates when the
 * transaction log is enabled. Each time the POA needs a servant for an object id, it builds a new
 * RecoveryCoordinatorImpl from the raw id bytes. Etherealization does no work.
 */
package com.fensalor.transaction;

import com.fensalor.transaction.ots.RecoveryCoordinatorImpl;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

class RecoveryCoordinatorServantActivator extends LocalObject
        implements ServantActivator {
    public void etherealize(byte[] oid, POA adapter, Servant serv,
        boolean cleanup_in_progress, boolean remaining_activations) {
    }

    public Servant incarnate(byte[] oid, POA adapter) throws ForwardRequest {
        return new RecoveryCoordinatorImpl(oid);
    }
}
