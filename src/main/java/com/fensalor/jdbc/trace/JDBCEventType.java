/*
 * Declares the event type strings that tag trace entries, and maps the configuration spellings of
 * those types to them.
 */
package com.fensalor.jdbc.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Define the eventType of the trace.
 * 
 */
public interface JDBCEventType {

    /**
     * types
     */
    public static final String STATEMENT_EXECUTE = "Statement.Execute";

    public static final String CONNECTION_CLOSE = "Connection.close";

    public static final String CONNECTION_AUTOCOMMIT = "Connection.SetAutoCommit";

    public static final String CONNECTION_COMMIT = "Connection.Commit";

    public static final String CONNECTION_ABANDONED = "Connection.Abandoned";

    public static final String TX_BEGIN = "Transaction.Begin";

    public static final String TX_COMPLETE = "Transaction.Complete";

    public static final String TX_TIMEOUT = "Transaction.Timeout";

    /**
     * The notification sender appends this after a comma to the type of an entry whose SQL ran at
     * least the long query time, so one entry can carry two types.
     */
    public static final String STATEMENT_SLOW_EXECUTE = "Statement.SlowExecute";

    /**
     * The names of types
     */
    public static final Map<String, String> JDBC_EVENT_TYPE_MAP = new HashMap<String, String>() {
        // The map is filled by an instance initializer of an anonymous HashMap subclass, which is
        // why that subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 4142422300008968496L;
        {
            // Keys differ in case from their values (for example "connection.setAutoCommit" maps
            // to "Connection.SetAutoCommit"), so a lookup must compare keys ignoring case, as
            // JDBCTracerService.setLogEventType does.
            put("statement.execute", STATEMENT_EXECUTE);
            put("connection.close", CONNECTION_CLOSE);
            put("connection.setAutoCommit", CONNECTION_AUTOCOMMIT);
            put("connection.commit", CONNECTION_COMMIT);
            put("connection.abandoned", CONNECTION_ABANDONED);
            put("transaction.begin", TX_BEGIN);
            put("transaction.complete", TX_COMPLETE);
            put("transaction.timeout", TX_TIMEOUT);
            put("statement.slowExecute", STATEMENT_SLOW_EXECUTE);
        }
    };
}

// End of JDBCEventType.java
