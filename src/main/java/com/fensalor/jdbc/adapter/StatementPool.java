/*
 * Keeps at most one idle StatementHandle; adding one invalidates the previous, and get returns it
 * reset only on matching flags.
 */
package com.fensalor.jdbc.adapter;

final class StatementPool {

    private StatementHandle pooled;

    public StatementPool() {
    }

    public void add(StatementHandle x) {
        close();
        pooled = x;
    }

    public StatementHandle get(int flags) {
        // On a flags mismatch, null is returned and the pooled handle stays.
        if (pooled != null && pooled.flags == flags) {
            StatementHandle stmt = pooled;
            pooled = null;
            stmt.reset();
            return stmt;
        } else
            return null;
    }

    public void close() {
        if (pooled != null) {
            StatementHandle stmt = pooled;
            pooled = null;
            stmt.invalidate();
        }
    }
}
