/*
 * Answers Weld's transaction questions from the server's transaction manager in Config, and finds
 * the UserTransaction through JNDI with Config as the fallback.
 */
package com.fensalor.cdi.services;

import com.fensalor.org.jboss.weld.transaction.spi.TransactionServices;
import com.fensalor.server.Config;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

/**
 * Weld's view of the server's JTA transaction manager, used for transactional observers and the
 * built-in UserTransaction bean.
 */
public class TransactionServicesImpl implements TransactionServices {

	@Override
	public void registerSynchronization(Synchronization synchronization) {
		try {
			// The transaction of the calling thread; without one no synchronization can be
			// registered, so the caller gets IllegalStateException.
			Transaction tx = Config.getTransactionManager().getTransaction();
			if (tx == null) {
				throw new IllegalStateException("No transaction is active");
			}
			tx.registerSynchronization(synchronization);
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isTransactionActive() {
		try {
			// A transaction marked rollback-only still counts as active; every other status,
			// including no transaction, committing or rolled back, gives false.
			int status = Config.getTransactionManager().getStatus();
			return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The component's own UserTransaction (a bean-managed EJB has its own), else the server's.
	 */
	@Override
	public UserTransaction getUserTransaction() {
		try {
			return (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		} catch (NamingException e) {
			return Config.getUserTransaction();
		}
	}

	@Override
	public void cleanup() {
	}
}
