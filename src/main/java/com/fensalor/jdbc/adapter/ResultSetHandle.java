/*
 * Wraps a driver result set so that every cursor move, read and update first checks a local closed
 * flag and then delegates to the driver object. getString, the untyped getObject overloads and
 * their update counterparts also re-encode text through a Latin-1 round trip, using a charset name
 * fetched from the managed connection on every call. close lets the owning statement handle decide
 * whether the driver result set is closed here, while invalidate force-closes it and drops the
 * connection and statement references. reset only clears the flag, and getActualResultSet and
 * unwrap give direct access to the wrapped driver object.
 */
package com.fensalor.jdbc.adapter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class ResultSetHandle
        implements ResultSet {

    /**
     * Connection that supplies the charset name used by the string conversions; it is looked up on
     * every conversion rather than cached here. invalidate sets it to null, which is safe for the
     * guarded methods only because invalidate also sets closed first.
     */
    JdbcManagedConnection mc;
    /**
     * Owning statement handle; it may be null, both at construction and after invalidate. close
     * consults it and getStatement returns it as is.
     */
    StatementHandle stmt;
    /**
     * The driver result set that every ResultSet method below ends up calling. It is never
     * replaced after construction, even by invalidate.
     */
    ResultSet rs;
    /**
     * Set by close and invalidate and cleared by reset. checkState reads it, and almost every
     * public method calls checkState first, so a closed handle rejects calls before they reach the
     * driver.
     */
    boolean closed = false;

    /**
     * The assertion only runs when assertions are enabled, so a null connection or result set is
     * not rejected otherwise. A null statement is allowed: close and getStatement both handle it.
     */
    ResultSetHandle(JdbcManagedConnection mc, StatementHandle stmt, ResultSet rs) {
        assert (mc != null && rs != null);
        this.mc = mc;
        this.stmt = stmt;
        this.rs = rs;
    }

    /**
     * Clears the local flag only. The driver result set, connection and statement are left as they
     * are, so a reset handle works only as long as the driver result set itself is still open.
     */
    void reset() {
        closed = false;
    }

    /**
     * Idempotent: a second call returns at once without notifying the statement again. Setting the
     * flag before the statement is asked means any call back into close during that request also
     * returns at once.
     */
    public void close() throws SQLException {
        if( closed ) {
            return;
        }
        closed = true;

        // With no statement handle the driver result set is closed directly. Otherwise the
        // statement handle is told first, and rs.close runs only when resultSetClosed(this)
        // returns false. When it returns true, closing the driver result set is left to the
        // statement side.
        if( stmt == null || !stmt.resultSetClosed(this) ) {
            rs.close();
        }
    }


    /**
     * Unlike close, this neither consults the statement nor lets a driver failure escape. Any
     * SQLException from rs.close is discarded so the handle is always marked closed and detached.
     */
    void invalidate() {
        try {
            rs.close();
        } catch( SQLException ex ) {
        }

        // The flag is set even when rs.close failed. Every guarded method then throws in
        // checkState before it can dereference mc, which is null from the next line on.
        closed = true;
        mc = null;
        stmt = null;
    }

    /**
     * Gives callers the raw driver object, bypassing checkState and every charset conversion. It
     * still returns the driver object after close or invalidate, because rs is never cleared.
     */
    public final ResultSet getActualResultSet() {
        return this.rs;
    }

    /**
     * Called first by almost every public method. getStatement, isClosed, isWrapperFor and unwrap
     * skip it, so they still answer on a closed handle.
     */
    protected void checkState()
            throws SQLException {
        if( closed ) {
            throw new SQLException("ResultSet closed");
        }
    }
    /**
     * Moved by the cursor methods: next and last add one, previous subtracts one, first resets it
     * to zero. absolute, relative, beforeFirst and afterLast leave it alone.
     */
    private int fetchRowCount = 0;

    /**
     * The counter is raised before the driver is called, so it counts calls rather than rows.
     * Iterating three rows takes four next calls, the last returning false, which leaves the
     * counter at 4.
     */
    public boolean next()
            throws SQLException {
        checkState();
        fetchRowCount ++;
        return rs.next();
    }

    public boolean wasNull()
            throws SQLException {
        checkState();
        return rs.wasNull();
    }

    public String getString(int columnIndex)
            throws SQLException {
        checkState();
        String x = rs.getString(columnIndex);
        // the driver hands back Latin-1 decoded text; re-decode it with the configured charset
        String fixup = mc.getCharsetFixup();
        // A SQL NULL comes back as a null String and is returned untouched. When the connection
        // reports no charset name, the driver's text is returned as is.
        if (x != null && fixup != null) {
            try {
                // Latin-1 maps each char 0 to 255 to one byte, so this recovers the raw bytes and
                // re-decodes them. With fixup "UTF-8", the two chars U+00C3 U+00A9 become bytes C3
                // A9 and decode to "é". A char above 255 has no Latin-1 byte and getBytes replaces
                // it with '?', which is then lost.
                x = new String(x.getBytes("8859_1"), fixup);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        // If the charset name is not supported, the exception is swallowed and the caller gets the
        // driver's string unchanged, with no sign that conversion was skipped.
        return x;
    }

    public boolean getBoolean(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getBoolean(columnIndex);
    }

    public byte getByte(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getByte(columnIndex);
    }

    public short getShort(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getShort(columnIndex);
    }

    public int getInt(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getInt(columnIndex);
    }

    public long getLong(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getLong(columnIndex);
    }

    public float getFloat(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getDouble(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        checkState();
        return rs.getBigDecimal(columnIndex, scale);
    }

    /**
     * Raw bytes pass straight through; only String values get the charset conversion.
     */
    public byte[] getBytes(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getBytes(columnIndex);
    }

    public java.sql.Date getDate(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getDate(columnIndex);
    }

    public java.sql.Time getTime(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getTime(columnIndex);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getTimestamp(columnIndex);
    }

    public java.io.InputStream getAsciiStream(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getAsciiStream(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getUnicodeStream(columnIndex);
    }

    public java.io.InputStream getBinaryStream(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getBinaryStream(columnIndex);
    }

    /**
     * Same conversion as the index form. The column is resolved by the driver, and the charset
     * name is asked of the connection on each call.
     */
    public String getString(String columnName)
            throws SQLException {
        checkState();
        String x = rs.getString(columnName);
        String fixup = mc.getCharsetFixup();
        if (x != null && fixup != null) {
            try {
                x = new String(x.getBytes("8859_1"), fixup);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return x;
    }

    public boolean getBoolean(String columnName)
            throws SQLException {
        checkState();
        return rs.getBoolean(columnName);
    }

    public byte getByte(String columnName)
            throws SQLException {
        checkState();
        return rs.getByte(columnName);
    }

    public short getShort(String columnName)
            throws SQLException {
        checkState();
        return rs.getShort(columnName);
    }

    public int getInt(String columnName)
            throws SQLException {
        checkState();
        return rs.getInt(columnName);
    }

    public long getLong(String columnName)
            throws SQLException {
        checkState();
        return rs.getLong(columnName);
    }

    public float getFloat(String columnName)
            throws SQLException {
        checkState();
        return rs.getFloat(columnName);
    }

    public double getDouble(String columnName)
            throws SQLException {
        checkState();
        return rs.getDouble(columnName);
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        checkState();
        return rs.getBigDecimal(columnName, scale);
    }

    public byte[] getBytes(String columnName)
            throws SQLException {
        checkState();
        return rs.getBytes(columnName);
    }

    public java.sql.Date getDate(String columnName)
            throws SQLException {
        checkState();
        return rs.getDate(columnName);
    }

    public java.sql.Time getTime(String columnName)
            throws SQLException {
        checkState();
        return rs.getTime(columnName);
    }

    public java.sql.Timestamp getTimestamp(String columnName)
            throws SQLException {
        checkState();
        return rs.getTimestamp(columnName);
    }

    public java.io.InputStream getAsciiStream(String columnName)
            throws SQLException {
        checkState();
        return rs.getAsciiStream(columnName);
    }

    public java.io.InputStream getUnicodeStream(String columnName)
            throws SQLException {
        checkState();
        return rs.getUnicodeStream(columnName);
    }

    public java.io.InputStream getBinaryStream(String columnName)
            throws SQLException {
        checkState();
        return rs.getBinaryStream(columnName);
    }

    /**
     * Warnings are only reachable while the handle is open; after close, checkState throws instead
     * of returning the driver's warnings.
     */
    public SQLWarning getWarnings()
            throws SQLException {
        checkState();
        return rs.getWarnings();
    }

    public void clearWarnings()
            throws SQLException {
        checkState();
        rs.clearWarnings();
    }

    public String getCursorName()
            throws SQLException {
        checkState();
        return rs.getCursorName();
    }

    /**
     * Metadata comes straight from the driver and is not wrapped, so objects obtained from it do
     * not see this handle's closed state.
     */
    public java.sql.ResultSetMetaData getMetaData()
            throws SQLException {
        checkState();
        return rs.getMetaData();
    }

    /**
     * Only a value that is actually a String is re-decoded; numbers, dates, byte arrays and nulls
     * pass through unchanged. A String column therefore reads the same here as through getString.
     */
    public Object getObject(int columnIndex)
            throws SQLException {
        checkState();
        Object x = rs.getObject(columnIndex);
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes("8859_1"), fixup);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return x;
    }

    /**
     * Same String-only re-decoding as the index form, keyed by column name.
     */
    public Object getObject(String columnName)
            throws SQLException {
        checkState();
        Object x = rs.getObject(columnName);
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes("8859_1"), fixup);
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return x;
    }

    /**
     * Returned as the driver converts it, with no charset step, unlike the untyped getObject
     * overloads above.
     */
    public <T> T getObject(int columnIndex, Class<T> type)
            throws SQLException {
        checkState();
        return rs.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type)
            throws SQLException {
        checkState();
        return rs.getObject(columnLabel, type);
    }

    public int findColumn(String columnName)
            throws SQLException {
        checkState();
        return rs.findColumn(columnName);
    }

    /**
     * Readers and streams are handed out directly from the driver, with no charset handling.
     */
    public java.io.Reader getCharacterStream(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getCharacterStream(columnIndex);
    }

    public java.io.Reader getCharacterStream(String columnName)
            throws SQLException {
        checkState();
        return rs.getCharacterStream(columnName);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getBigDecimal(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(String columnName)
            throws SQLException {
        checkState();
        return rs.getBigDecimal(columnName);
    }

    public boolean isBeforeFirst()
            throws SQLException {
        checkState();
        return rs.isBeforeFirst();
    }

    public boolean isAfterLast()
            throws SQLException {
        checkState();
        return rs.isAfterLast();
    }

    public boolean isFirst()
            throws SQLException {
        checkState();
        return rs.isFirst();
    }

    public boolean isLast()
            throws SQLException {
        checkState();
        return rs.isLast();
    }

    public void beforeFirst()
            throws SQLException {
        checkState();
        rs.beforeFirst();
    }

    public void afterLast()
            throws SQLException {
        checkState();
        rs.afterLast();
    }

    /**
     * Resets the counter to zero before delegating, whatever the driver's answer turns out to be.
     */
    public boolean first()
            throws SQLException {
        checkState();
        fetchRowCount = 0;
        return rs.first();
    }

    /**
     * Adds exactly one even though the cursor may jump over many rows. After first then last on a
     * 10-row result, the counter is 1.
     */
    public boolean last()
            throws SQLException {
        checkState();
        fetchRowCount ++;
        return rs.last();
    }

    public int getRow()
            throws SQLException {
        checkState();
        return rs.getRow();
    }

    /**
     * Neither absolute nor relative moves the counter, so after them it no longer tracks the
     * cursor position.
     */
    public boolean absolute(int row)
            throws SQLException {
        checkState();
        return rs.absolute(row);
    }

    public boolean relative(int rows)
            throws SQLException {
        checkState();
        return rs.relative(rows);
    }

    /**
     * Subtracts one before delegating and can go below zero. first then previous leaves -1; next,
     * next, previous leaves 1.
     */
    public boolean previous()
            throws SQLException {
        checkState();
        fetchRowCount --;
        return rs.previous();
    }

    public void setFetchDirection(int direction)
            throws SQLException {
        checkState();
        rs.setFetchDirection(direction);
    }

    public int getFetchDirection()
            throws SQLException {
        checkState();
        return rs.getFetchDirection();
    }

    public void setFetchSize(int rows)
            throws SQLException {
        checkState();
        rs.setFetchSize(rows);
    }

    public int getFetchSize()
            throws SQLException {
        checkState();
        return rs.getFetchSize();
    }

    public int getType()
            throws SQLException {
        checkState();
        return rs.getType();
    }

    public int getConcurrency()
            throws SQLException {
        checkState();
        return rs.getConcurrency();
    }

    public boolean rowUpdated()
            throws SQLException {
        checkState();
        return rs.rowUpdated();
    }

    public boolean rowInserted()
            throws SQLException {
        checkState();
        return rs.rowInserted();
    }

    public boolean rowDeleted()
            throws SQLException {
        checkState();
        return rs.rowDeleted();
    }

    public void updateNull(int columnIndex)
            throws SQLException {
        checkState();
        rs.updateNull(columnIndex);
    }

    public void updateBoolean(int columnIndex, boolean x)
            throws SQLException {
        checkState();
        rs.updateBoolean(columnIndex, x);
    }

    public void updateByte(int columnIndex, byte x)
            throws SQLException {
        checkState();
        rs.updateByte(columnIndex, x);
    }

    public void updateShort(int columnIndex, short x)
            throws SQLException {
        checkState();
        rs.updateShort(columnIndex, x);
    }

    public void updateInt(int columnIndex, int x)
            throws SQLException {
        checkState();
        rs.updateInt(columnIndex, x);
    }

    public void updateLong(int columnIndex, long x)
            throws SQLException {
        checkState();
        rs.updateLong(columnIndex, x);
    }

    public void updateFloat(int columnIndex, float x)
            throws SQLException {
        checkState();
        rs.updateFloat(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x)
            throws SQLException {
        checkState();
        rs.updateDouble(columnIndex, x);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x)
            throws SQLException {
        checkState();
        rs.updateBigDecimal(columnIndex, x);
    }

    /**
     * This is the inverse of the read conversion: the value is encoded with the charset, and the
     * bytes are read back as Latin-1 chars. With fixup "UTF-8", "é" becomes bytes C3 A9 and then
     * the two-char string U+00C3 U+00A9, which getString would turn back into "é". A null value or
     * a missing charset name skips the step.
     */
    public void updateString(int columnIndex, String x)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x != null && fixup != null) {
            try {
                // A character the charset cannot encode becomes that charset's replacement byte
                // before the Latin-1 step, so it does not survive a round trip.
                x = new String(x.getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateString(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte x[])
            throws SQLException {
        checkState();
        rs.updateBytes(columnIndex, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x)
            throws SQLException {
        checkState();
        rs.updateDate(columnIndex, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x)
            throws SQLException {
        checkState();
        rs.updateTime(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x)
            throws SQLException {
        checkState();
        rs.updateTimestamp(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x, length);
    }

    /**
     * Only a String argument is re-encoded. Other objects and the scale go to the driver
     * unchanged.
     */
    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateObject(columnIndex, x, scale);
    }

    /**
     * Same String-only re-encoding as the scale overload, so writing a String through updateObject
     * matches updateString.
     */
    public void updateObject(int columnIndex, Object x)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateObject(columnIndex, x);
    }

    public void updateNull(String columnName)
            throws SQLException {
        checkState();
        rs.updateNull(columnName);
    }

    public void updateBoolean(String columnName, boolean x)
            throws SQLException {
        checkState();
        rs.updateBoolean(columnName, x);
    }

    public void updateByte(String columnName, byte x)
            throws SQLException {
        checkState();
        rs.updateByte(columnName, x);
    }

    public void updateShort(String columnName, short x)
            throws SQLException {
        checkState();
        rs.updateShort(columnName, x);
    }

    public void updateInt(String columnName, int x)
            throws SQLException {
        checkState();
        rs.updateInt(columnName, x);
    }

    public void updateLong(String columnName, long x)
            throws SQLException {
        checkState();
        rs.updateLong(columnName, x);
    }

    public void updateFloat(String columnName, float x)
            throws SQLException {
        checkState();
        rs.updateFloat(columnName, x);
    }

    public void updateDouble(String columnName, double x)
            throws SQLException {
        checkState();
        rs.updateDouble(columnName, x);
    }

    public void updateBigDecimal(String columnName, java.math.BigDecimal x)
            throws SQLException {
        checkState();
        rs.updateBigDecimal(columnName, x);
    }

    /**
     * Name-keyed twin of updateString(int, String), with the same encode-then-Latin-1 step and the
     * same swallowing of an unsupported charset.
     */
    public void updateString(String columnName, String x)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x != null && fixup != null) {
            try {
                x = new String(x.getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateString(columnName, x);
    }

    public void updateBytes(String columnName, byte x[])
            throws SQLException {
        checkState();
        rs.updateBytes(columnName, x);
    }

    public void updateDate(String columnName, java.sql.Date x)
            throws SQLException {
        checkState();
        rs.updateDate(columnName, x);
    }

    public void updateTime(String columnName, java.sql.Time x)
            throws SQLException {
        checkState();
        rs.updateTime(columnName, x);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x)
            throws SQLException {
        checkState();
        rs.updateTimestamp(columnName, x);
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, int length)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnName, x, length);
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x, int length)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnName, x, length);
    }

    public void updateCharacterStream(String columnName, java.io.Reader x, int length)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnName, x, length);
    }

    /**
     * Re-encodes a String argument exactly like the other updateObject overloads before passing it
     * and the scale to the driver.
     */
    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateObject(columnName, x, scale);
    }

    public void updateObject(String columnName, Object x)
            throws SQLException {
        checkState();
        String fixup = mc.getCharsetFixup();
        if (x instanceof String && fixup != null) {
            try {
                x = new String(((String) x).getBytes(fixup), "8859_1");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        rs.updateObject(columnName, x);
    }

    /**
     * Row-level operations delegate without any extra bookkeeping; the counter is not touched
     * here.
     */
    public void insertRow()
            throws SQLException {
        checkState();
        rs.insertRow();
    }

    public void updateRow()
            throws SQLException {
        checkState();
        rs.updateRow();
    }

    public void deleteRow()
            throws SQLException {
        checkState();
        rs.deleteRow();
    }

    public void refreshRow()
            throws SQLException {
        checkState();
        rs.refreshRow();
    }

    public void cancelRowUpdates()
            throws SQLException {
        checkState();
        rs.cancelRowUpdates();
    }

    public void moveToInsertRow()
            throws SQLException {
        checkState();
        rs.moveToInsertRow();
    }

    public void moveToCurrentRow()
            throws SQLException {
        checkState();
        rs.moveToCurrentRow();
    }

    /**
     * Not guarded by checkState, so it still answers after close. It returns the statement handle,
     * not the driver's statement; the result is null when none was given or after invalidate.
     */
    public java.sql.Statement getStatement()
            throws SQLException {
        return stmt;
    }

    public Object getObject(int i, java.util.Map<String, Class<?>> map)
            throws SQLException {
        checkState();
        return rs.getObject(i, map);
    }

    public java.sql.Ref getRef(int i)
            throws SQLException {
        checkState();
        return rs.getRef(i);
    }

    public java.sql.Blob getBlob(int i)
            throws SQLException {
        checkState();
        return rs.getBlob(i);
    }

    public java.sql.Clob getClob(int i)
            throws SQLException {
        checkState();
        return rs.getClob(i);
    }

    public java.sql.Array getArray(int i)
            throws SQLException {
        checkState();
        return rs.getArray(i);
    }

    public Object getObject(String colName, java.util.Map<String, Class<?>> map)
            throws SQLException {
        checkState();
        return rs.getObject(colName, map);
    }

    public java.sql.Ref getRef(String colName)
            throws SQLException {
        checkState();
        return rs.getRef(colName);
    }

    public java.sql.Blob getBlob(String colName)
            throws SQLException {
        checkState();
        return rs.getBlob(colName);
    }

    public java.sql.Clob getClob(String colName)
            throws SQLException {
        checkState();
        return rs.getClob(colName);
    }

    public java.sql.Array getArray(String colName)
            throws SQLException {
        checkState();
        return rs.getArray(colName);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnName, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getDate(columnName, cal);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(String columnName, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getTime(columnName, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal)
            throws SQLException {
        checkState();
        return rs.getTimestamp(columnName, cal);
    }

    public java.net.URL getURL(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getURL(columnIndex);
    }

    public java.net.URL getURL(String columnName)
            throws SQLException {
        checkState();
        return rs.getURL(columnName);
    }

    public void updateRef(int columnIndex, java.sql.Ref x)
            throws SQLException {
        checkState();
        rs.updateRef(columnIndex, x);
    }

    public void updateRef(String columnName, java.sql.Ref x)
            throws SQLException {
        checkState();
        rs.updateRef(columnName, x);
    }

    public void updateBlob(int columnIndex, java.sql.Blob x)
            throws SQLException {
        checkState();
        rs.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnName, java.sql.Blob x)
            throws SQLException {
        checkState();
        rs.updateBlob(columnName, x);
    }

    public void updateClob(int columnIndex, java.sql.Clob x)
            throws SQLException {
        checkState();
        rs.updateClob(columnIndex, x);
    }

    public void updateClob(String columnName, java.sql.Clob x)
            throws SQLException {
        checkState();
        rs.updateClob(columnName, x);
    }

    public void updateArray(int columnIndex, java.sql.Array x)
            throws SQLException {
        checkState();
        rs.updateArray(columnIndex, x);
    }

    public void updateArray(String columnName, java.sql.Array x)
            throws SQLException {
        checkState();
        rs.updateArray(columnName, x);
    }

    public int getHoldability()
            throws SQLException {
        checkState();
        return rs.getHoldability();
    }

    /**
     * National-character readers come straight from the driver, with no charset handling.
     */
    public java.io.Reader getNCharacterStream(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getNCharacterStream(columnIndex);
    }

    public java.io.Reader getNCharacterStream(String columnLabel)
            throws SQLException {
        checkState();
        return rs.getNCharacterStream(columnLabel);
    }

    public java.sql.NClob getNClob(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getNClob(columnIndex);
    }

    public java.sql.NClob getNClob(String columnLabel)
            throws SQLException {
        checkState();
        return rs.getNClob(columnLabel);
    }

    /**
     * getNString returns the driver's string without the Latin-1 re-decoding that getString
     * applies.
     */
    public String getNString(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getNString(columnIndex);
    }

    public String getNString(String columnLabel)
            throws SQLException {
        checkState();
        return rs.getNString(columnLabel);
    }

    public java.sql.RowId getRowId(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getRowId(columnIndex);
    }

    public java.sql.RowId getRowId(String columnLabel)
            throws SQLException {
        checkState();
        return rs.getRowId(columnLabel);
    }

    public java.sql.SQLXML getSQLXML(int columnIndex)
            throws SQLException {
        checkState();
        return rs.getSQLXML(columnIndex);
    }

    public java.sql.SQLXML getSQLXML(String columnLabel)
            throws SQLException {
        checkState();
        return rs.getSQLXML(columnLabel);
    }

    /**
     * Reports the driver's own state, not the closed flag, and works even after close. When close
     * left the driver result set to the statement handle, the answer depends on what the statement
     * handle did with it.
     */
    public boolean isClosed()
            throws SQLException {
        return rs.isClosed();
    }

    /**
     * The stream and reader update overloads from here on all delegate unchanged once checkState
     * passes.
     */
    public void updateAsciiStream(int columnIndex, java.io.InputStream x)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnLabel, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length)
            throws SQLException {
        checkState();
        rs.updateAsciiStream(columnLabel, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length)
            throws SQLException {
        checkState();
        rs.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream)
            throws SQLException {
        checkState();
        rs.updateBlob(columnIndex, inputStream);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream)
            throws SQLException {
        checkState();
        rs.updateBlob(columnLabel, inputStream);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length)
            throws SQLException {
        checkState();
        rs.updateBlob(columnIndex, inputStream, length);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length)
            throws SQLException {
        checkState();
        rs.updateBlob(columnLabel, inputStream, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnLabel, reader);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateClob(int columnIndex, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateClob(columnIndex, reader);
    }

    public void updateClob(String columnLabel, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateClob(columnLabel, reader);
    }

    public void updateClob(int columnIndex, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateClob(columnIndex, reader, length);
    }

    public void updateClob(String columnLabel, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateClob(columnLabel, reader, length);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x)
            throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnLabel, reader);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length)
            throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateNClob(int columnIndex, java.sql.NClob nClob)
            throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, nClob);
    }

    public void updateNClob(String columnLabel, java.sql.NClob nClob)
            throws SQLException {
        checkState();
        rs.updateNClob(columnLabel, nClob);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, reader);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader)
            throws SQLException {
        checkState();
        rs.updateNClob(columnLabel, reader);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateNClob(columnIndex, reader, length);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader, long length)
            throws SQLException {
        checkState();
        rs.updateNClob(columnLabel, reader, length);
    }

    /**
     * updateNString writes the caller's string as is, without the re-encoding that updateString
     * applies.
     */
    public void updateNString(int columnIndex, String nString)
            throws SQLException {
        checkState();
        rs.updateNString(columnIndex, nString);
    }

    public void updateNString(String columnLabel, String nString)
            throws SQLException {
        checkState();
        rs.updateNString(columnLabel, nString);
    }

    public void updateRowId(int columnIndex, java.sql.RowId x)
            throws SQLException {
        checkState();
        rs.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, java.sql.RowId x)
            throws SQLException {
        checkState();
        rs.updateRowId(columnLabel, x);
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject)
            throws SQLException {
        checkState();
        rs.updateSQLXML(columnIndex, xmlObject);
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject)
            throws SQLException {
        checkState();
        rs.updateSQLXML(columnLabel, xmlObject);
    }

    /**
     * The handle is tested before the driver. Any interface this class implements, including
     * ResultSet itself, answers true without asking the driver.
     */
    public boolean isWrapperFor(Class<?> iface)
            throws SQLException {
        boolean result;
        if (iface.isInstance(this)) {
            result = true;
        } else {
            result = rs.isWrapperFor(iface);
        }
        return result;
    }

    /**
     * Because this class implements ResultSet, unwrap(ResultSet.class) returns this handle rather
     * than the driver's object; use getActualResultSet to reach that. Only interfaces the handle
     * does not implement are passed to the driver's unwrap, which raises its own SQLException if
     * it cannot supply one.
     */
    public <T extends Object> T unwrap(Class<T> iface)
            throws SQLException {
        T result;
        if (iface.isInstance(this)) {
            result = iface.cast(this);
        } else {
            result = rs.unwrap(iface);
        }
        return result;
    }
}
