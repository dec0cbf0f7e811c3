package com.fensalor.persistence.toplink;

import com.fensalor.server.Config;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.toplink.essentials.transaction.AbstractSynchronizationListener;
import oracle.toplink.essentials.transaction.JTATransactionController;

/**
 * This implementation of TransactionController is used within any
 * Fensalor environment to expose the Fensalor TransactionManager.
 *
 */

public class FensalorTransactionController extends JTATransactionController {

    /**
     * TopLink obtains the transaction manager through this hook, and here it always comes from
     * Config.
     */
    protected TransactionManager acquireTransactionManager() throws Exception {
	return Config.getTransactionManager();
    }

    /**
     * The identity comparison matters because the registry can only register against the
     * transaction bound to the calling thread.
     */
    protected void registerSynchronization_impl(AbstractSynchronizationListener jtaSynchronizationListener,
                                                Object txn) throws Exception {
	// The current transaction gets an interposed synchronization; any other one a plain one.
	if (txn == getTransactionManager().getTransaction()) {
            // Under JTA, interposed synchronizations run beforeCompletion after all ordinary ones,
            // and afterCompletion before them.
            Config.getTransactionSynchronizationRegistry().registerInterposedSynchronization((Synchronization)jtaSynchronizationListener);
	} else {
	    ((Transaction) txn).registerSynchronization((Synchronization)jtaSynchronizationListener);
	}
    }
}
