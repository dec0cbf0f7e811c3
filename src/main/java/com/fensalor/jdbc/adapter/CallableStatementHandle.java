/*
 * Wraps a driver CallableStatement so that each method here first runs the inherited state check
 * and then forwards the call unchanged to the driver statement held in the inherited stmt field.
 * Reads of OUT parameters, whether by index or by name, return the driver's result as is and are
 * never traced. Named setters call the driver first and then hand the parameter name and a
 * printable value to the inherited traceParameters, in most cases only while JDBCTracer.tracing is
 * on. Some stream and byte-array setters record a fixed label or a length instead of the value.
 * The calendar variants record the time zone's display name. The constructor is package-private,
 * so instances can only be created from within this package.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.jdbc.trace.JDBCTracer;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement的代理类，将调用转发给底层JDBC驱动的CallableStatement，
 * 并记录设置的参数以便跟踪。
 */
public class CallableStatementHandle extends PreparedStatementHandle
        implements CallableStatement{
    
    /**
     * Passes every argument to PreparedStatementHandle unchanged. The statement is typed
     * CallableStatement here so that the downcast in getJdbcStmt on the inherited stmt field can
     * succeed.
     */
    CallableStatementHandle(JdbcManagedConnection mc, ConnectionHandle con,
                            CallableStatement stmt, String sql, int flags){
        super(mc, con, stmt, sql, flags);
    }
    
    /**
     * Every method in this class reaches the driver only through this helper. That keeps the state
     * check in front of each forwarded call.
     */
    private CallableStatement getJdbcStmt() throws SQLException{
        // Because the check runs first, anything checkState raises stops the call before the
        // driver statement is touched.
        checkState();
        // The downcast holds because the constructor only accepts a CallableStatement for the
        // statement it passes up.
        return (CallableStatement)stmt;
    }
    
    /**
     * OUT registration is forwarded without tracing. Under JDBC the driver needs it before
     * execution so that the getters below can read the values back afterwards.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException{
        getJdbcStmt().registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) 
                                     throws SQLException{
        getJdbcStmt().registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * Reports on the last OUT value read through this same driver statement. Because every getter
     * here forwards to that statement, the answer refers to whichever getter ran last through this
     * handle or directly on the driver.
     */
    public boolean wasNull() throws SQLException{
        return getJdbcStmt().wasNull();
    }

    /**
     * Each index-based getter returns exactly what the driver returns, with no conversion, caching
     * or tracing. Indexes are 1-based, as JDBC defines them.
     */
    public String getString(int parameterIndex) throws SQLException{
        return getJdbcStmt().getString(parameterIndex);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException{
        return getJdbcStmt().getBoolean(parameterIndex);
    }

    public byte getByte(int parameterIndex) throws SQLException{
        return getJdbcStmt().getByte(parameterIndex);
    }

    public short getShort(int parameterIndex) throws SQLException{
        return getJdbcStmt().getShort(parameterIndex);
    }

    public int getInt(int parameterIndex) throws SQLException{
        return getJdbcStmt().getInt(parameterIndex);
    }

    public long getLong(int parameterIndex) throws SQLException{
        return getJdbcStmt().getLong(parameterIndex);
    }

    public float getFloat(int parameterIndex) throws SQLException{
        return getJdbcStmt().getFloat(parameterIndex);
    }

    public double getDouble(int parameterIndex) throws SQLException{
        return getJdbcStmt().getDouble(parameterIndex);
    }

    /**
     * The scale reaches the driver unchanged, and any rounding to that scale is the driver's own.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) 
                                    throws SQLException{
        return getJdbcStmt().getBigDecimal(parameterIndex, scale);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException{
        return getJdbcStmt().getBytes(parameterIndex);
    }

    public Date getDate(int parameterIndex) throws SQLException{
        return getJdbcStmt().getDate(parameterIndex);
    }

    public Time getTime(int parameterIndex) throws SQLException{
        return getJdbcStmt().getTime(parameterIndex);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException{
        return getJdbcStmt().getTimestamp(parameterIndex);
    }

    public Object getObject(int parameterIndex) throws SQLException{
        return getJdbcStmt().getObject(parameterIndex);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException{
        return getJdbcStmt().getBigDecimal(parameterIndex);
    }          
    
    /**
     * Ref, Blob, Clob and Array objects come straight from the driver and are not wrapped. Later
     * calls made on them therefore bypass checkState and tracing.
     */
    public Ref getRef(int i) throws SQLException{
        return getJdbcStmt().getRef(i);
    }

    public Blob getBlob(int i) throws SQLException{
        return getJdbcStmt().getBlob(i);
    }

    public Clob getClob(int i) throws SQLException{
        return getJdbcStmt().getClob(i);
    }

    public Array getArray(int i) throws SQLException{
        return getJdbcStmt().getArray(i);
    }

    /**
     * The Calendar is passed through so that the driver can use its time zone when it builds the
     * returned value.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException{
        return getJdbcStmt().getDate(parameterIndex, cal);
    }

    public Time getTime(int parameterIndex, Calendar cal)
            throws SQLException{
        return getJdbcStmt().getTime(parameterIndex, cal);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
              throws SQLException{
        return getJdbcStmt().getTimestamp(parameterIndex, cal);
    }

    /**
     * The typeName argument is forwarded as given, together with sqlType, for user-defined and REF
     * types.
     */
    public void registerOutParameter(int paramIndex, int sqlType,
                                     String typeName) throws SQLException{
        getJdbcStmt().registerOutParameter(paramIndex, sqlType, typeName);
    }
    
    /**
     * Name-based registration forwards the same way as the index form. How parameter names are
     * resolved is left to the driver.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException{
    	getJdbcStmt().registerOutParameter(parameterName, sqlType);
    }

    
    public void registerOutParameter(String parameterName, int sqlType, int scale) 
    throws SQLException{
	getJdbcStmt().registerOutParameter(parameterName, sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName)
    throws SQLException{
getJdbcStmt().registerOutParameter(parameterName, sqlType, typeName);
}

    /**
     * Returns the driver's URL object directly, without a copy or a wrapper.
     */
    public URL getURL(int parameterIndex) throws SQLException {
        return getJdbcStmt().getURL(parameterIndex);
    }

    /**
     * Named setters follow one order: the driver call runs first, then the trace. A value the
     * driver rejects with an SQLException is therefore never traced.
     */
    public void setURL(String parameterName, URL val) throws SQLException {
    	getJdbcStmt().setURL(parameterName, val);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, val);
    }

    /**
     * A null is traced as the literal text "Null", and sqlType is left out of the trace.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
    	getJdbcStmt().setNull(parameterName, sqlType);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "Null");
    }

    /**
     * The primitive is boxed only inside the tracing branch, so no wrapper object is created while
     * tracing is off.
     */
    public void setBoolean(String parameterName, boolean x) throws SQLException {
    	getJdbcStmt().setBoolean(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Boolean.valueOf(x));
    }

    public void setByte(String parameterName, byte x) throws SQLException {
    	getJdbcStmt().setByte(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Byte.valueOf(x));
    }

    public void setShort(String parameterName, short x) throws SQLException {
    	getJdbcStmt().setShort(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Short.valueOf(x));
    }

    public void setInt(String parameterName, int x) throws SQLException {
    	getJdbcStmt().setInt(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Integer.valueOf(x));
    }

    public void setLong(String parameterName, long x) throws SQLException {
    	getJdbcStmt().setLong(parameterName, x);
        traceParameters(parameterName, Long.valueOf(x));        
    }

    public void setFloat(String parameterName, float x) throws SQLException {
    	getJdbcStmt().setFloat(parameterName, x);
        traceParameters(parameterName, Float.valueOf(x));
    }

    public void setDouble(String parameterName, double x) throws SQLException {
    	getJdbcStmt().setDouble(parameterName, x);
        traceParameters(parameterName, Double.valueOf(x));
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    	getJdbcStmt().setBigDecimal(parameterName, x);
        traceParameters(parameterName, x);
    }

    public void setString(String parameterName, String x) throws SQLException {
    	getJdbcStmt().setString(parameterName, x);
        traceParameters(parameterName, x);
    }

    /**
     * The array's bytes are never traced. Only the fixed label "(setBytes)" is recorded, whatever
     * the array's length or whether it is null.
     */
    public void setBytes(String parameterName, byte[] x) throws SQLException {
    	getJdbcStmt().setBytes(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "(setBytes)");
    }

    /**
     * Date, Time and Timestamp values are handed to the trace as objects, without any time-zone
     * information.
     */
    public void setDate(String parameterName, Date x) throws SQLException {
    	getJdbcStmt().setDate(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setTime(String parameterName, Time x) throws SQLException {
    	getJdbcStmt().setTime(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    	getJdbcStmt().setTimestamp(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    /**
     * With an int length, the trace gets a fixed label naming the stream type and the setter.
     * Neither the length nor the content is read here, so the stream is left untouched for the
     * driver.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    	getJdbcStmt().setAsciiStream(parameterName, x, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "java.io.InputStream(setAsciiStream)");
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    	getJdbcStmt().setBinaryStream(parameterName, x, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "java.io.InputStream(setBinaryStream)");
    }

    /**
     * The targetSqlType and scale arguments reach only the driver; the trace records just the
     * object.
     */
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    	getJdbcStmt().setObject(parameterName, x, targetSqlType, scale);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    	getJdbcStmt().setObject(parameterName, x, targetSqlType);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
    	getJdbcStmt().setObject(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    /**
     * The Reader is traced as the fixed text "java.io.Reader", so neither its characters nor the
     * length are recorded.
     */
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException{
    	getJdbcStmt().setCharacterStream(parameterName, reader, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "java.io.Reader");
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
    	getJdbcStmt().setDate(parameterName, x, cal);
        if(JDBCTracer.tracing){
            // String.valueOf turns a null x into "null", and a null cal yields " Timezone:null"
            // instead of calling getTimeZone on null. With both null, the traced text is "null
            // Timezone:null".
            String val = String.valueOf(x) + " Timezone:" + (cal == null ? "null" : cal.getTimeZone().getDisplayName());
            traceParameters(parameterName, val); 
        }
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
    	getJdbcStmt().setTime(parameterName, x, cal);
        if(JDBCTracer.tracing){
            // Same formatting as the Date variant: the value's text, then the calendar zone's
            // display name, or "null" when no calendar is given.
            String val = String.valueOf(x) + " Timezone:" + (cal == null ? "null" : cal.getTimeZone().getDisplayName());
            traceParameters(parameterName, val); 
        }
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    	getJdbcStmt().setTimestamp(parameterName, x, cal);
        if(JDBCTracer.tracing){
            // The Timestamp's own text is followed by the zone name, so the trace shows which
            // calendar the driver was given, not a converted instant.
            String val = String.valueOf(x) + " Timezone:" + (cal == null ? "null" : cal.getTimeZone().getDisplayName());
            traceParameters(parameterName, val);
        }
    }

    /**
     * The typeName argument, like sqlType, goes only to the driver; the trace records "Null" just
     * as the two-argument form does.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    	getJdbcStmt().setNull(parameterName, sqlType, typeName);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, "Null");
    }

    /**
     * Name-based getters mirror the index-based ones: there is no tracing, the driver's value is
     * returned unchanged, and the name lookup is left to the driver.
     */
    public String getString(String parameterName) throws SQLException {
    	return getJdbcStmt().getString(parameterName);
    }

    public boolean getBoolean(String parameterName) throws SQLException {
    	return getJdbcStmt().getBoolean(parameterName);
    }

    public byte getByte(String parameterName) throws SQLException {
    	return getJdbcStmt().getByte(parameterName);
    }

    public short getShort(String parameterName) throws SQLException {
    	return getJdbcStmt().getShort(parameterName);
    }

    public int getInt(String parameterName) throws SQLException {
    	return getJdbcStmt().getInt(parameterName);
    }

    public long getLong(String parameterName) throws SQLException {
    	return getJdbcStmt().getLong(parameterName);
    }

    public float getFloat(String parameterName) throws SQLException {
    	return getJdbcStmt().getFloat(parameterName);
    }

    public double getDouble(String parameterName) throws SQLException {
    	return getJdbcStmt().getDouble(parameterName);
    }

    public byte[] getBytes(String parameterName) throws SQLException {
    	return getJdbcStmt().getBytes(parameterName);
    }

    public Date getDate(String parameterName) throws SQLException {
    	return getJdbcStmt().getDate(parameterName);
    }

    public Time getTime(String parameterName) throws SQLException {
    	return getJdbcStmt().getTime(parameterName);
    }
    
    public Timestamp getTimestamp(String parameterName) throws SQLException {
    	return getJdbcStmt().getTimestamp(parameterName);
    }

    public Object getObject(String parameterName) throws SQLException {
    	return getJdbcStmt().getObject(parameterName);
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    	return getJdbcStmt().getBigDecimal(parameterName);
    }

    public Ref getRef(String parameterName) throws SQLException {
    	return getJdbcStmt().getRef(parameterName);
    }

    public Blob getBlob(String parameterName) throws SQLException {
    	return getJdbcStmt().getBlob(parameterName);
    }

    public Clob getClob(String parameterName) throws SQLException {
    	return getJdbcStmt().getClob(parameterName);
    }

    public Array getArray(String parameterName) throws SQLException {
    	return getJdbcStmt().getArray(parameterName);
    }

    /**
     * The Calendar is forwarded so that the driver interprets the stored value in that calendar's
     * time zone.
     */
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
    	return getJdbcStmt().getDate(parameterName, cal);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
    	return getJdbcStmt().getTime(parameterName, cal);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    	return getJdbcStmt().getTimestamp(parameterName, cal);
    }

    public URL getURL(String parameterName) throws SQLException {
    	return getJdbcStmt().getURL(parameterName);
    }

    /**
     * Readers returned here belong to the driver. Reading from them does not pass through this
     * handle or its state check.
     */
    public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
        return getJdbcStmt().getCharacterStream(parameterIndex);
    }

    public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
    	return getJdbcStmt().getCharacterStream(parameterName);
    }

    public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return getJdbcStmt().getNCharacterStream(parameterIndex);
    }

    public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
    	return getJdbcStmt().getNCharacterStream(parameterName);
    }

    /**
     * NClob, NString and the other national-character reads are forwarded the same way, with no
     * conversion here.
     */
    public NClob getNClob(int parameterIndex) throws SQLException {
        return getJdbcStmt().getNClob(parameterIndex);
    }

    public NClob getNClob(String parameterName) throws SQLException {
    	return getJdbcStmt().getNClob(parameterName);
    }

    public String getNString(int parameterIndex) throws SQLException {
        return getJdbcStmt().getNString(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
    	return getJdbcStmt().getNString(parameterName);
    }

    /**
     * The typed getObject leaves conversion to the requested class entirely to the driver; this
     * handle adds no mapping of its own.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return getJdbcStmt().getObject(parameterIndex, type);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return getJdbcStmt().getObject(parameterName, type);
    }

    /**
     * The type map is forwarded as given, and the driver uses it for custom SQL type mapping.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        return getJdbcStmt().getObject(parameterIndex, map);
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
    	return getJdbcStmt().getObject(parameterName, map);
    }

    /**
     * RowId and SQLXML objects are returned as the driver hands them out, unwrapped like the LOB
     * getters.
     */
    public RowId getRowId(int parameterIndex) throws SQLException {
        return getJdbcStmt().getRowId(parameterIndex);
    }

    public RowId getRowId(String parameterName) throws SQLException {
    	return getJdbcStmt().getRowId(parameterName);
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return getJdbcStmt().getSQLXML(parameterIndex);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
    	return getJdbcStmt().getSQLXML(parameterName);
    }

    /**
     * Without a length, the stream object itself is handed to traceParameters, not its content, so
     * nothing is read from it before the driver gets it.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    	getJdbcStmt().setAsciiStream(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    /**
     * With a long length, the length boxed as a Long is traced in place of the stream; for
     * example, a length of 4096 is traced as 4096.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    	getJdbcStmt().setAsciiStream(parameterName, x, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    	getJdbcStmt().setBinaryStream(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    	getJdbcStmt().setBinaryStream(parameterName, x, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    /**
     * Blob objects are traced as passed, which leaves any formatting of them to traceParameters.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
    	getJdbcStmt().setBlob(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    	getJdbcStmt().setBlob(parameterName, inputStream);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, inputStream);
    }

    /**
     * The length is traced instead of the InputStream, so the trace shows how many bytes the
     * driver was told to read.
     */
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    	getJdbcStmt().setBlob(parameterName, inputStream, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    /**
     * The Reader object itself goes to the trace, and it is not read or reset here.
     */
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    	getJdbcStmt().setCharacterStream(parameterName, reader);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, reader);
    }

    /**
     * A long length replaces the reader in the trace, in the same way as the other long-length
     * stream setters.
     */
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    	getJdbcStmt().setCharacterStream(parameterName, reader, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    /**
     * Clob and NClob values, like Blob, are handed to the trace as the objects given.
     */
    public void setClob(String parameterName, Clob x) throws SQLException {
    	getJdbcStmt().setClob(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
    	getJdbcStmt().setClob(parameterName, reader);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, reader);
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
    	getJdbcStmt().setClob(parameterName, reader, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    /**
     * Without a length, the Reader is traced as an object; with a length, only the length is
     * traced.
     */
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    	getJdbcStmt().setNCharacterStream(parameterName, value);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, value);
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    	getJdbcStmt().setNCharacterStream(parameterName, value, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    /**
     * An NClob is forwarded first and then traced as the object, the same order as every other
     * named setter.
     */
    public void setNClob(String parameterName, NClob value) throws SQLException {
    	getJdbcStmt().setNClob(parameterName, value);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, value);
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
    	getJdbcStmt().setNClob(parameterName, reader);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, reader);
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    	getJdbcStmt().setNClob(parameterName, reader, length);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, Long.valueOf(length));
    }

    /**
     * The NString value is traced as the plain string, the same way setString records it.
     */
    public void setNString(String parameterName, String value) throws SQLException {
    	getJdbcStmt().setNString(parameterName, value);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, value);
    }

    /**
     * RowId and SQLXML values go to the trace as objects, after the driver has accepted them.
     */
    public void setRowId(String parameterName, RowId x) throws SQLException {
    	getJdbcStmt().setRowId(parameterName, x);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, x);
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
    	getJdbcStmt().setSQLXML(parameterName, xmlObject);
        if(JDBCTracer.tracing)
            traceParameters(parameterName, xmlObject);
    }
}
