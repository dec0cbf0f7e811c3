/*
 * Tracks, for each JTA transaction, the EJB contexts taking part in it, and registers one
 * Synchronization per transaction that forwards beforeCompletion and afterCompletion to each
 * context's container. addEJBSync gets or creates an entry through add and registers it with the
 * transaction. The transaction manager then calls the entry's callbacks, and afterCompletion
 * clears the entry and returns it through remove. Entries are reference counted, and freed entries
 * are kept on a linked free list of at most 100 for reuse.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Assoc;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Transaction synchronization table.
 */
final class TxTable {
	private static TxTable singleton = new TxTable();

	public static final int UNREGISTERED = 0;
	public static final int AFTER_BEGIN = 1;
	public static final int BEFORE_COMPLETION = 2;
	public static final int AFTER_COMPLETION = 3;

	public static TxTable getInstance() {
		return singleton;
	}

	private TxTable() {
	}

	/**
	 * An entry moves from UNREGISTERED to AFTER_BEGIN when registered, then to BEFORE_COMPLETION
	 * and AFTER_COMPLETION as the transaction finishes.
	 */
	class Entry extends Assoc.Entry
		   implements Synchronization {
		/** The transaction object. */
		Transaction tx;
		/** The transaction state. */
		int state;
		/** Transient association. */
		Entry edge;
		/** All EJBs participants. */
		List<Context> ejbs;
		/** Count how many times added */
		int count;
		/** To support the free pool. */
		Entry next;

		/**
		 * Notify EJB before registered transaction commit.
		 */
		@Override
		public void beforeCompletion() {
			assert state == AFTER_BEGIN && ejbs != null;

			state = BEFORE_COMPLETION;

			try {
				// Skips the container callbacks unless the transaction is still active, for
				// example when it is already marked rollback-only.
				if (tx.getStatus() != javax.transaction.Status.STATUS_ACTIVE)
					return;
			} catch (SystemException ex) {
				return;
			}

			for (int i = 0, size = ejbs.size(); i < size; ++i) {
				Context context = ejbs.get(i);
				Container container = context.getContainer();
				try {
					container.beforeCompletion(context);
				} catch (Throwable ex) {
					container.log.error(ex.toString(), ex);
					// The first container that fails marks the transaction rollback-only and ends
					// the loop, so later contexts get no beforeCompletion call.
					try {
						tx.setRollbackOnly();
					} catch (Exception e) { }
					break;
				}
			}
		}

		/**
		 * Notify EJB after registered transaction commit.
		 */
		@Override
		public void afterCompletion(int status) {
			assert state != UNREGISTERED && ejbs != null;

			// Every container is called even if an earlier one throws; failures are only logged.
			for (int i = 0, size = ejbs.size(); i < size; ++i) {
				Context context = ejbs.get(i);
				Container container = context.getContainer();
				try {
					container.afterCompletion(context, status);
				} catch (Throwable ex) {
					container.log.error(ex.toString(), ex);
				}
			}

			state = AFTER_COMPLETION;
			ejbs.clear();
			// Drops one count; the entry leaves the table only when its count reaches zero.
			TxTable.this.remove(this);
		}
	}

	private Assoc<Transaction, Entry> table = Assoc.make();

	private Entry pool;
	private int poolSize;
	private static final int MAX_POOL_SIZE = 100;

	public int size() {
		return table.size();
	}

	public synchronized Entry get(Transaction tx) {
		return table.get(tx);
	}

	public synchronized Entry add(Transaction tx) {
		Entry e = table.get(tx);
		if (e != null) {
			// A second add for the same transaction only raises count, so each add needs a
			// matching remove before the entry is freed.
			++e.count;
			return e;
		}

		e = pool;
		if (e != null) {
			pool = e.next;
			--poolSize;
		} else {
			e = new Entry();
		}
		e.tx = tx;
		e.state = UNREGISTERED;
		e.edge = null;
		e.count = 1;
		table.put(tx, e);
		return e;
	}

	public synchronized void remove(Entry e) {
		// With count 2, the first remove leaves it at 1 and keeps the entry mapped.
		if (--e.count > 0)
			return;
		Entry x = table.remove(e);
		assert x == e;
		// Once 100 entries are pooled, a freed entry is simply dropped.
		if (poolSize < MAX_POOL_SIZE) {
			e.next = pool;
			pool = e;
			++poolSize;
		}
	}

	/**
	 * Add a EJB context to transaction synchronization table.
	 *
	 * @param tx - the transaction
	 * @param ctx - the EJB context
	 * @exception RollbackException -
	 * @exception IllegalStateException -
	 * @exception SystemException -
	 */
	public void addEJBSync(Transaction tx, Context ctx)
			throws RollbackException,
				   IllegalStateException,
				   SystemException	{
		Entry ts;
		boolean registered;

		synchronized (this) {
			ts = get(tx);
			// An already registered entry just gets the context appended, so one Synchronization
			// serves all contexts of the transaction.
			if (ts != null && ts.state != UNREGISTERED) {
				assert ts.state == AFTER_BEGIN && ts.ejbs != null;
				ts.ejbs.add(ctx);
				return;
			}
			ts = add(tx);
			ts.state = AFTER_BEGIN;
			if (ts.ejbs == null)
				ts.ejbs = Utils.<Context>newList();
			ts.ejbs.add(ctx);
			registered = false;
		}

		try {
			// Registration runs outside the lock; if it throws, the finally resets and removes the
			// entry so no half-registered entry remains.
			tx.registerSynchronization(ts);
			registered = true;
		} finally {
			if (!registered) {
				ts.state = UNREGISTERED;
				ts.ejbs.clear();
				remove(ts);
			}
		}
	}

	/**
	 * Remove a EJB context from transaction synchronization table.
	 *
	 * @param tx - the transaction
	 * @param ctx - the EJB context
	 */
	public synchronized void removeEJBSync(Transaction tx, Context ctx) {
		Entry ts = get(tx);

		if (ts != null && ts.state == AFTER_BEGIN) {
			assert ts.ejbs != null;
			ts.ejbs.remove(ctx);
		}
	}

	/**
	 * Returns EJBs participate a transaction.
	 */
	public synchronized List<Context> getRegisteredEJBs(Transaction tx) {
		Entry ts = get(tx);
		if (ts != null && ts.state == AFTER_BEGIN) {
			assert ts.ejbs != null;
			return new ArrayList<Context>(ts.ejbs);
		} else {
			return null;
		}
	}
}
