package com.fensalor.jdbc.adapter;

import com.fensalor.util.Sequence;

/**
 * Keeps closed prepared and callable statements of one managed connection for reuse. At most
 * maxSize are kept; adding one more invalidates the least recently added. A statement handed out
 * by get() leaves the cache until it is closed again.
 */
public class StatementCache {
	private final int maxSize;
	private final Sequence<StatementHandle> stmts = new Sequence<StatementHandle>();

	public StatementCache(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Returns the most recently added statement of the same SQL and flags, reset for reuse, or
	 * null.
	 */
	public synchronized StatementHandle get(String sql, int flags) {
		for (StatementHandle stmt = stmts.last(); stmt != null; stmt = stmt.previous()) {
			if (stmt.flags == flags && sql.equals(stmt.query)) {
				stmt.remove();
				stmt.reset();
				return stmt;
			}
		}
		return null;
	}

	public synchronized void add(StatementHandle stmt) {
		stmts.addLast(stmt);
		while (stmts.size() > maxSize) {
			stmts.removeFirst().invalidate();
		}
	}

	public synchronized void close() {
		StatementHandle stmt;
		while ((stmt = stmts.removeFirst()) != null) {
			stmt.invalidate();
		}
	}
}
