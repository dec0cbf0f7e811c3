/*
 * Records one connection handle taken from a datasource: the datasource name, an identity-based id
 * for the handle, the creation time in milliseconds and a Throwable given by the caller so its
 * stack can be shown later. The status starts as ACTIVE and changes only through setStatus, which
 * stores any int as given.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.jdbc.JDBCResource;
import com.fensalor.jdbc.adapter.ConnectionHandle;

import java.io.Serializable;

/**
 * Information about an active connection handle of a datasource.
 */

public class JDBCActiveConnInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;

    private Throwable stackTrace;

    private String datasourceName;

    private int connId;

    /**
     * ACTIVE status: before close();
     */
    static final int ACTIVE = 0;

    /**
     * INACTIVE status: after close();
     */
    static final int INACTIVE = 1;

    private int status = ACTIVE;

    public JDBCActiveConnInfo(JDBCResource jdbcResource, ConnectionHandle connHandle, Throwable st) {
        this.stackTrace = st;
        this.timestamp = System.currentTimeMillis();
        this.datasourceName = jdbcResource.getName();
        // System.identityHashCode ignores any equals or hashCode override of the handle, but two
        // distinct handles can still get the same id.
        this.connId = System.identityHashCode(connHandle);
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public StackTraceElement[] getStackTrace() {
        // Throws NullPointerException when the constructor was given a null Throwable.
        return stackTrace.getStackTrace();
    }

    public Throwable getThrowable() {
        return stackTrace;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public int getConnId() {
        return connId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

// End of JDBCActiveConnInfo.java
