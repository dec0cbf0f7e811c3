/*
 * Wraps a driver PreparedStatement so that each JDBC call goes through getJdbcStmt, which checks
 * the handle's state before delegating to the real statement. When the driver throws SQLException,
 * nearly every method sets con.markMustClose before rethrowing; clearParameters is the exception.
 * While JDBCTracer.tracing is on, each setter records the bound value in the params map after the
 * driver accepts it. The execute methods and addBatch then turn that map into text for the trace
 * record in their finally blocks and empty it. reset clears both the driver's bindings and the map
 * so a reused handle starts with no parameters.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * PreparedStatement wrapper handle.
 *
 */
public class PreparedStatementHandle extends StatementHandle
    implements PreparedStatement {
	
    /**
     * Trace copy of bound parameters, keyed by the parameter index as a decimal string; rebinding
     * an index replaces the earlier value, and because it is a HashMap the trace lists keys in
     * hash order, not index order.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * Create a new PreparedStatement wrapper handle.
     *
     * @param mc the managed connection.
     * @param con the connection handle.
     * @param pstmt the real PreparedStatement instance.
     * @param sql the SQL text.
     * @param flags the statement type flags.
     */
    PreparedStatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
	                                                  PreparedStatement pstmt,
												      String sql, int flags) {
        // Base handle state (connection, statement, SQL text, flags) is set up by StatementHandle
        // before this class adds its own state.
        super(mc, con, pstmt, sql, flags);
        // Prepared statement handles are marked poolable from construction, unlike whatever
        // default the base class applies.
        poolable = true;
    }

    /**
     * Runs the base reset first, then drops all parameter bindings; any SQLException from
     * clearParameters, including one from the state check, is swallowed so reset itself never
     * fails on it.
     */
    @Override
    void reset() {
	super.reset();
	try {
	    clearParameters();
	} catch (SQLException e) {
	}
    }

    /**
     * Single entry point to the driver statement for every method here, so checkState runs before
     * each delegated call; the cast relies on stmt holding the PreparedStatement given to the
     * constructor.
     */
    private PreparedStatement getJdbcStmt() throws SQLException {
        checkState();
        return (PreparedStatement)stmt;
    }

    /**
     * Clears the driver's bindings first; if that throws, the trace map keeps its entries and,
     * unlike the setters, the connection is not flagged for closing.
     */
    @Override
    public void clearParameters() throws SQLException {
        getJdbcStmt().clearParameters();

        // The map is only written while tracing, so it is only cleared then too.
        if (JDBCTracer.tracing) {
        	params.clear();
        }
    }

    /**
     * Always records the start time, even when tracing is off, then wraps the driver ResultSet in
     * a ResultSetHandle and remembers it as currentResultSet.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        long startTime = System.currentTimeMillis();
        SQLException ex = null;
        try {
            ResultSet jdbcRS = getJdbcStmt().executeQuery();
            ResultSetHandle rs = new ResultSetHandle(mc, this, jdbcRS);
            currentResultSet = rs;
            return rs;
        } catch (SQLException e) {
            // A failed execution marks the connection handle as one that must be closed; ex is
            // kept so the finally block can pass the failure to the tracer.
            con.markMustClose = true;
            ex = e;
            throw e;
        } finally {
            // Runs on success and failure alike; concatParams empties the map, so a later
            // execution that reuses the same driver bindings traces no parameters unless they are
            // set again.
            if (JDBCTracer.tracing) {
            	JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeQuery()",
                        dsName, System.identityHashCode(con), startTime, ex, query, concatParams());
            }
        }
    }
    
    /**
     * Builds "Parameters: " followed by "(key, value) " for each entry; for example {"1"=42,
     * "2"="abc"} gives "Parameters: (1, 42) (2, abc) " in whatever order the HashMap yields, and
     * an empty map gives just "Parameters: ".
     */
    protected String concatParams() {
    	StringBuffer buf = new StringBuffer("Parameters: ");
    	Set<String> keySet = params.keySet();
    	Iterator<String> ite = keySet.iterator();
    	while (ite.hasNext()) {
    		buf.append("(");
    		String key = ite.next();
    		buf.append(key);
    		Object value = params.get(key);
    		// String concatenation turns a null value into the text null and calls toString on
    		// every other value, which for streams and readers prints the object's default text.
    		buf.append(", " + value +") ");
    	}
    	
    	// Emptying the map here ties one set of traced parameters to exactly one execute or
    	// addBatch record.
    	params.clear(); //clear parameters;
    	return buf.toString();
    }

    /**
     * startTime stays 0 when tracing is off; it is only read inside the tracing branch, so the
     * clock is read only when needed.
     */
    @Override
    public int executeUpdate() throws SQLException {
    	long startTime = 0;
    	if (JDBCTracer.tracing) {
    		startTime = System.currentTimeMillis();
    	}
    	
    	SQLException ex = null;
        try {
	        // Returns the driver's update count unchanged.
	        return getJdbcStmt().executeUpdate();
        } catch (SQLException e) {
            con.markMustClose = true;
            ex = e;
            throw e;
        } finally {
            if (JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "PreparedStatement.executeUpdate()",
		                 dsName, System.identityHashCode(con), startTime, ex, query, concatParams());
            }
        }
    }

    /**
     * Same trace and failure flow as executeUpdate, but returns the driver's flag for whether the
     * first result is a ResultSet.
     */
    @Override
    public boolean execute() throws SQLException {
        long startTime = 0;
        if (JDBCTracer.tracing) {
        	startTime = System.currentTimeMillis();
        }
    	
        SQLException ex = null;
        try {
            return getJdbcStmt().execute();
        } catch (SQLException e) {
            con.markMustClose = true;
            ex = e;
            throw e;
        } finally {	   	
            if (JDBCTracer.tracing) {
                JDBCTracer.trace("Statement.Execute", "PreparedStatement.execute()",
				     dsName, System.identityHashCode(con), startTime, ex, query, concatParams());
			}
        }	  
    }

    /**
     * Traced under the same "Statement.Execute" category as the execute methods; because
     * concatParams empties the map, each addBatch record lists only the parameters set since the
     * previous traced call.
     */
    @Override
    public void addBatch() throws SQLException {
    	long startTime = 0;
    	if (JDBCTracer.tracing) {
    		startTime = System.currentTimeMillis();
    	}
	
    	SQLException ex = null;
        try {
	        // Hands the driver's current bindings to the batch; the driver keeps those bindings,
	        // but this class's trace copy does not.
	        getJdbcStmt().addBatch();
        } catch (SQLException e) {
            con.markMustClose = true;
            ex = e;
            throw e;
        } finally {
            if (JDBCTracer.tracing) {
		JDBCTracer.trace("Statement.Execute", "PreparedStatement.addBatch()",
		                 dsName, System.identityHashCode(con), startTime, ex, query, concatParams());
            }
        }
    }

    /**
     * Converts the numeric index to its decimal string so numbered and named parameters share one
     * map; index 3 is stored under "3".
     */
    protected void traceParameters(int index, Object o) {
        traceParameters(Integer.toString(index), o);	
    }

    /**
     * put overwrites any earlier value for the same name, so only the last binding before an
     * execute is traced.
     */
    protected void traceParameters(String parameterName, Object o) {	
        params.put(parameterName, o);	
    }

    /**
     * Every setter follows this pattern: delegate first, record the trace value only after the
     * driver accepts it, and flag the connection on SQLException.
     */
    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        try {
	        getJdbcStmt().setNull(index, sqlType);
            if (JDBCTracer.tracing){
                // The trace shows the literal "Null" and omits the SQL type code.
                traceParameters(index, "Null");
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException {
        try {
	        getJdbcStmt().setNull(index, sqlType, typeName);
            if (JDBCTracer.tracing){
                    traceParameters(index, "Null");
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        try {
	        getJdbcStmt().setBoolean(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setByte(int index, byte x) throws SQLException {
        try {
	        getJdbcStmt().setByte(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        try {
	        getJdbcStmt().setShort(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        try {
	        getJdbcStmt().setInt(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        try {
	        getJdbcStmt().setLong(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setFloat(int index, float x) throws SQLException {
        try {
	        getJdbcStmt().setFloat(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        try {
	        getJdbcStmt().setDouble(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    /**
     * A null BigDecimal is handed to the driver as is and traced as null.
     */
    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        try {
	        getJdbcStmt().setBigDecimal(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        try {
            // getCharsetFixup comes from the base handle; null means the string is bound without
            // conversion.
            String fixup = getCharsetFixup();
            // A null string skips conversion and reaches the driver as null.
            if (x != null && fixup != null) {
	        // Each character becomes as many 8859_1 characters as the fixup charset uses bytes for
	        // it; for example, under UTF-8 the single character é encodes to two bytes and is
	        // bound as a two-character string.
	        try {
		    // Encode with the fixup charset, then reinterpret those bytes as 8859_1
		    x = new String(x.getBytes(fixup), "8859_1");
		} catch (UnsupportedEncodingException e) {}
            }

	        getJdbcStmt().setString(index, x);
            if (JDBCTracer.tracing){
                    // The trace records the string after any conversion, which is what the driver
                    // received.
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        try {
	        getJdbcStmt().setBytes(index, x);
            if (JDBCTracer.tracing){
                    // Records a fixed marker instead of the array, so byte content never reaches
                    // the trace.
                    traceParameters(index, "(setBytes)");
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        try {
            getJdbcStmt().setDate(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setDate(int index, Date x, Calendar cal)
                           throws SQLException {
        try {
	        getJdbcStmt().setDate(index, x, cal);
            if (JDBCTracer.tracing){
                // Combines the date's text with the calendar's time zone display name;
                // String.valueOf turns a null date into the text null, and a null calendar is
                // shown as "null" rather than dereferenced.
                String val = String.valueOf(x) +
                             " Timezone:" +
                             (cal == null ? "null" : cal.getTimeZone().getDisplayName());
                traceParameters(index, val);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        try {
	        getJdbcStmt().setTime(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setTime(int index, Time x, Calendar cal)
                           throws SQLException {
        try {
	        getJdbcStmt().setTime(index, x, cal);
            if (JDBCTracer.tracing){
                // Same date-plus-time-zone trace text as the Calendar form of setDate.
                String val = String.valueOf(x) +
                             " Timezone:" +
                             (cal == null ? "null" : cal.getTimeZone().getDisplayName());
                traceParameters(index, val);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }

    }

    @Override
    public void setTimestamp(int index, Timestamp x)
                           throws SQLException {
        try {
	        getJdbcStmt().setTimestamp(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal)
                           throws SQLException {
        try {
	        getJdbcStmt().setTimestamp(index, x, cal);
            if (JDBCTracer.tracing){
                // Same date-plus-time-zone trace text as the other Calendar-taking setters.
                String val = String.valueOf(x) +
                             " Timezone:" +
                             (cal == null ? "null" : cal.getTimeZone().getDisplayName());
                traceParameters(index, val);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setAsciiStream(int index, InputStream x, int length)
                           throws SQLException {
        try {
	        getJdbcStmt().setAsciiStream(index, x, length);
            if (JDBCTracer.tracing){
                    // Stream contents are not read for tracing; only a fixed label is stored,
                    // leaving the stream untouched for the driver.
                    traceParameters(index, "java.io.InputStream(setAsciiStream)");
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setUnicodeStream(int index, InputStream x, int length)
                           throws SQLException {
        try {
	        getJdbcStmt().setUnicodeStream(index, x, length);
            if (JDBCTracer.tracing){
                    // Unlike the other length-taking stream setters, this one records the stream
                    // object itself.
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setBinaryStream(int index, InputStream x, int length)
                           throws SQLException {
        try {
	        getJdbcStmt().setBinaryStream(index, x, length);
          if (JDBCTracer.tracing){
              traceParameters(index, "java.io.InputStream(setBinaryStream)");
          }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setCharacterStream(int index, Reader x, int length)
                           throws SQLException {
        try {
	        getJdbcStmt().setCharacterStream(index, x, length);
            if (JDBCTracer.tracing){
                    // Only a fixed label is stored; the Reader is not read for tracing.
                    traceParameters(index, "java.io.InputStream(setCharacterStream)");
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setRef(int index, Ref x) throws SQLException {
        try {
	        getJdbcStmt().setRef(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setBlob(int index, Blob x) throws SQLException {
        try {
	        getJdbcStmt().setBlob(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setClob(int index, Clob x) throws SQLException {
        try {
	        getJdbcStmt().setClob(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setArray(int index, Array x) throws SQLException {
        try {
	        getJdbcStmt().setArray(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType, int scale)
                           throws SQLException {
        try {
	        getJdbcStmt().setObject(index, x, targetSqlType, scale);
            if (JDBCTracer.tracing){
                    // The trace records only the value; the target SQL type and scale are omitted.
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType)
                           throws SQLException {
        try {
	        getJdbcStmt().setObject(index, x, targetSqlType);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        try {
	        getJdbcStmt().setObject(index, x);
            if (JDBCTracer.tracing){
                    traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    /**
     * Metadata lookups add nothing to the trace but still flag the connection when the driver
     * fails.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
	        return getJdbcStmt().getMetaData();
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    @Override
    public void setURL(int index, URL x) throws SQLException {
        try {
	        getJdbcStmt().setURL(index, x);
            if (JDBCTracer.tracing){
                traceParameters(index, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

    /**
     * Like getMetaData, this only delegates and flags the connection on failure.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {	  
        try {
	        return getJdbcStmt().getParameterMetaData();
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
    }

	/**
	 * Setters without a length record the stream or reader object itself, so the trace shows its
	 * default object text.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
        try {
	        getJdbcStmt().setAsciiStream(parameterIndex, x);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
		
	}

	/**
	 * Setters that take a long length record that length instead of the stream, so a 1024-byte
	 * stream appears in the trace as 1024.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setAsciiStream(parameterIndex, x, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
	        getJdbcStmt().setBinaryStream(parameterIndex, x);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * Records the length only, as with the other long-length stream setters.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setBinaryStream(parameterIndex, x, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		try {
	        getJdbcStmt().setBlob(parameterIndex, inputStream);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, inputStream);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * The trace shows the length, not the stream supplying the blob.
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setBlob(parameterIndex, inputStream, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		try {
	        getJdbcStmt().setCharacterStream(parameterIndex, reader);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, reader);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * Records the length only; the reader is left for the driver to consume.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		try {
	        getJdbcStmt().setCharacterStream(parameterIndex, reader, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
        	con.markMustClose = true;
            throw e;
        }			
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
	        getJdbcStmt().setClob(parameterIndex, reader);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, reader);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * Length-taking form: the trace value is the length rather than the reader.
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setClob(parameterIndex, reader, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		try {
	        getJdbcStmt().setNCharacterStream(parameterIndex, value);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, value);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * As with the other length-taking setters, only the length is traced.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setNCharacterStream(parameterIndex, value, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
	        getJdbcStmt().setNClob(parameterIndex, value);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, value);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
	        getJdbcStmt().setNClob(parameterIndex, reader);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, reader);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * Only the length is traced, not the reader.
	 */
	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
	        getJdbcStmt().setNClob(parameterIndex, reader, length);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, length);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * Unlike setString, no charset fixup is applied, so the value reaches the driver and the trace
	 * unchanged.
	 */
	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		try {
	        getJdbcStmt().setNString(parameterIndex, value);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, value);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * The RowId object itself is stored, so the trace shows its string form.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
	        getJdbcStmt().setRowId(parameterIndex, x);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, x);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}

	/**
	 * The SQLXML object is stored as is; its content is not read for the trace.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		try {
	        getJdbcStmt().setSQLXML(parameterIndex, xmlObject);
            if (JDBCTracer.tracing){
                traceParameters(parameterIndex, xmlObject);
            }
        } catch (SQLException e) {
            con.markMustClose = true;
            throw e;
        }		
	}
	
	

}
