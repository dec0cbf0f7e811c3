package com.fensalor.ejb.container;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.Config;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

/**
 * Implements javax.transaction.UserTransaction interface.
 *
 *
 */
public final class UserTransactionImpl implements UserTransaction,
		   Serializable {
	/** The EJB context. */
	private Context context;
	/** Transaction manager. */
	private transient TransactionManager tm;

	/**
	 * Constructs a <code>UserTransactionImpl</code>.
	 * @param context - bean context
	 * @param tm - transaction manager
	 */
	public UserTransactionImpl(Context context, TransactionManager tm) {
		this.context = context;
		this.tm = tm;
	}

	/**
	 * Begin a new transaction.
	 * @exception NotSupportedException - 	Thrown if the thread
	 *               is already associated with a transaction and the
	 *               Transaction Manager implementation does not
	 *               support nested transactions.
	 * @exception SystemException -  The transaction manager encountered an
	 *              unexpected error condition.
	 */
	public void begin() throws NotSupportedException, SystemException {
		// Every operation first requires bean-managed transactions and the UserTransaction bit
		// (32) in the current access mask.
		checkAccess();

		// begin a transaction
		tm.begin();

		// register all resources
		try {
			// Resources already opened by the current invocation are enlisted in the new
			// transaction so their work joins it.
			InvocationContext.enlistResources();
		} catch(RollbackException ex) {
			// Should not happen
			ex.printStackTrace();
		}
	}

	/**
	 * Complete the transaction associated with the current thread.
	 * When this method completes, the thread is no longer associated
	 * with a transaction.
	 * @exception RollbackException -  	Thrown to indicate that the
	 *               transaction has been rolled back rather than committed.
	 * @exception HeuristicMixedException -  Thrown to indicate that
	 *              a heuristic decision was made and that some relevant
	 *              updates have been committed while others have been rolled back.
	 * @exception HeuristicRollbackException -  Thrown to indicate that
	 *              a heuristic decision was made and that some relevant
	 *              updates have been rolled back.
	 * @exception SecurityException -  Thrown  if the thread is not allowed
	 *              to commit  the transaction.
	 * @exception IllegalStateException -  Thrown if the current thread is
	 *              not is not associated with a transaction.
	 * @exception SystemException -  The transaction manager encountered
	 *              an unexpected error condition.
	 */
	public void commit() throws RollbackException, HeuristicMixedException,
		   HeuristicRollbackException, SecurityException,
		   IllegalStateException, SystemException {
		// Resources are delisted with success before commit, so a resource that already failed is
		// found now and not delisted twice.
		checkAccess();

		// delist all resources which are still in TEI before
		// calling commit. aborted resources can be found and
		// avoid duplicated delistResource.
		InvocationContext.delistResources(XAResource.TMSUCCESS);

		tm.commit();
	}

	/**
	 * Roll back the transaction associated with the current thread.
	 * When this method completes, the thread is no longer associated
	 * with a transaction.
	 * @exception SecurityException - Thrown if the thread is not allowed
	 *                to roll back the transaction.
	 * @exception IllegalStateException - 	Thrown if the current thread is
	 *                not is not associated with a transaction.
	 * @exception SystemException -  The transaction manager encountered
	 *                an unexpected error condition.
	 */
	public void rollback() throws IllegalStateException, SecurityException, 
			SystemException {
		// Resources are delisted with TMFAIL before rollback, marking their work as failed.
		checkAccess();

		// delist all resources which are still in TEI before
		// calling rollback.
		InvocationContext.delistResources(XAResource.TMFAIL);

		tm.rollback();
	}

	/**
	 * Modify the transaction associated with the current thread such
	 * that the only possible outcome of the transaction is to roll back
	 * the transaction.
	 * @exception IllegalStateException - Thrown if the current thread is
	 *                not is not associated with a transaction.
	 * @exception SystemException -  The transaction manager encountered
	 *                an unexpected error condition.
	 */
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		checkAccess();

		tm.setRollbackOnly();
	}

	/**
	 * Obtain the status of the transaction associated with the current thread.
	 * @exception SystemException -  The transaction manager encountered
	 *                an unexpected error condition.
	 */
	public int getStatus() throws SystemException {
		checkAccess();

		return tm.getStatus();
	}

	/**
	 * Modify the value of the timeout value that is associated with the
	 * transactions started by the current thread with the begin method.
	 * If an application has not called this method, the transaction service
	 * uses some default value for the transaction timeout.
	 * @param seconds -  The value of the timeout in seconds. If the value
	 *                is zero, the transaction service restores the default value.
	 *                If the value is negative a SystemException is thrown.
	 * @exception SystemException -  The transaction manager encountered
	 *                an unexpected error condition.
	 */
	public void setTransactionTimeout(int seconds) throws SystemException {
		checkAccess();

		tm.setTransactionTimeout(seconds);
	}

	private void checkAccess() {
		if (!context.container.isBeanManagedTx)
			throw new IllegalStateException(
				"UserTransaction can only be used if transaction is " +
				"managed by bean");

		context.checkAccess(MethodOp.OP_USERTXMETHODS);
	}

	private void readObject(ObjectInputStream in) 
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The transaction manager field is transient, so after deserialization it is fetched again
		// from the server configuration; without it the object is unusable and reading fails.
		if ((tm = Config.getTransactionManager()) == null)
			throw new IOException("Transaction manager cannot be obtained");
	}
}
